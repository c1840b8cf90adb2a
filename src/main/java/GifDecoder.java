import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Decodes a GIF87a or GIF89a stream into one Image per frame. Each frame is the whole logical
 * screen as it looks after that frame is drawn; pixels never drawn stay fully transparent.
 */
public final class GifDecoder
{
    private static final int STATUS_OK = 0;
    private static final int STATUS_READ_ERROR = 1;
    private static final int STATUS_FORMAT_ERROR = 2;
    private static final int MAX_CODES = 4096;

    private InputStream in;
    private Vector frames = new Vector();
    private int width, height;
    private int[] canvas, globalTable, saved;

    // graphic control values for the next image, and the previous image's disposal and rectangle
    private int transIndex;
    private int disposal;
    private int lastDisposal;
    private int[] lastRect;

    // LZW tables and the sub-block bit reader; blockLen is -1 once the terminator was read
    private short[] prefix = new short[MAX_CODES];
    private byte[] suffix = new byte[MAX_CODES];
    private byte[] stack = new byte[MAX_CODES + 1];
    private byte[] block = new byte[256];
    private int blockLen, blockPos, bitBuf, bitCount;

    /**
     * Reads the whole stream. Returns 0 when the trailer was reached, 1 on a read error such as
     * a truncated stream, and 2 on a format error; frames decoded before an error are kept.
     */
    public int read(InputStream is)
    {
        in = is;
        frames = new Vector();
        globalTable = null;
        saved = null;
        transIndex = -1;
        disposal = 0;
        lastDisposal = 0;
        try
        {
            readHeader();
            while(true)
            {
                int code = readByte();
                if(code == 0x2C)
                {
                    readImage();
                }
                else if(code == 0x21)
                {
                    readExtension();
                }
                else
                {
                    return code == 0x3B ? STATUS_OK : STATUS_FORMAT_ERROR;
                }
            }
        }
        catch(IOException e){return STATUS_READ_ERROR;}
        catch(RuntimeException e){return STATUS_FORMAT_ERROR;}
        catch(OutOfMemoryError e){return STATUS_FORMAT_ERROR;}
    }

    /**
     * The number of frames fully decoded.
     */
    public int frameCount()
    {
        return frames.size();
    }

    /**
     * The frame at index, or null when there is none.
     */
    public Image frame(int index)
    {
        return index >= 0 && index < frames.size() ? (Image)frames.elementAt(index) : null;
    }

    private int readByte() throws IOException
    {
        int b = in.read();
        if(b < 0)
        {
            throw new IOException("EOF");
        }
        return b;
    }

    private int readShort() throws IOException
    {
        return readByte() | (readByte() << 8);
    }

    private void readFully(byte[] buf, int len) throws IOException
    {
        for(int n = 0; n < len; )
        {
            int r = in.read(buf, n, len - n);
            if(r < 0)
            {
                throw new IOException("EOF");
            }
            n += r;
        }
    }

    private void readHeader() throws IOException
    {
        readFully(block, 6);
        String signature = new String(block, 0, 6);
        if(!signature.equals("GIF87a") && !signature.equals("GIF89a"))
        {
            throw new IllegalArgumentException("signature");
        }
        width = readShort();
        height = readShort();
        int packed = readByte();
        readShort(); // background colour and aspect ratio: the background is always transparent
        canvas = new int[width * height];
        if((packed & 0x80) != 0)
        {
            globalTable = readColourTable(packed & 7);
        }
    }

    /**
     * Reads 2 << size RGB entries as opaque ARGB; the rest of the 256 entries are opaque black.
     */
    private int[] readColourTable(int size) throws IOException
    {
        int n = 2 << size;
        byte[] rgb = new byte[n * 3];
        readFully(rgb, rgb.length);
        int[] table = new int[256];
        for(int i=0, j=0; i<256; i++, j+=3)
        {
            table[i] = 0xFF000000;
            if(i < n)
            {
                table[i] |= ((rgb[j] & 0xFF) << 16) | ((rgb[j+1] & 0xFF) << 8) | (rgb[j+2] & 0xFF);
            }
        }
        return table;
    }

    private void readExtension() throws IOException
    {
        if(readByte() == 0xF9)
        {
            int len = readByte();
            readFully(block, len);
            if(len >= 4)
            {
                disposal = (block[0] >> 2) & 7;
                transIndex = (block[0] & 1) != 0 ? block[3] & 0xFF : -1;
            }
        }
        skipBlocks();
    }

    private void skipBlocks() throws IOException
    {
        for(int len = readByte(); len > 0; len = readByte())
        {
            readFully(block, len);
        }
    }

    private void readImage() throws IOException
    {
        int ix = readShort();
        int iy = readShort();
        int iw = readShort();
        int ih = readShort();
        int packed = readByte();
        int[] table = (packed & 0x80) != 0 ? readColourTable(packed & 7) : globalTable;
        if(table == null)
        {
            throw new IllegalArgumentException("no colour table");
        }
        byte[] pixels = new byte[iw * ih];
        int count = decodePixels(pixels);
        if(blockLen >= 0)
        {
            skipBlocks();
        }

        // dispose of the previous frame, and keep the canvas if this frame is to be undone later
        if(lastDisposal == 2)
        {
            for(int y=lastRect[1]; y<lastRect[1]+lastRect[3] && y<height; y++)
            {
                for(int x=lastRect[0]; x<lastRect[0]+lastRect[2] && x<width; x++)
                {
                    canvas[y*width + x] = 0;
                }
            }
        }
        else if(lastDisposal == 3 && saved != null)
        {
            System.arraycopy(saved, 0, canvas, 0, canvas.length);
        }
        if(disposal == 3)
        {
            saved = saved == null ? new int[canvas.length] : saved;
            System.arraycopy(canvas, 0, saved, 0, canvas.length);
        }

        // interlaced rows come as 0, 8, 16.. then 4, 12.. then 2, 6, 10.. then 1, 3, 5..
        boolean interlaced = (packed & 0x40) != 0;
        int pass = 0;
        int step = interlaced ? 8 : 1;
        int row = 0;
        for(int i=0; i<ih && i*iw < count; i++)
        {
            for(int col=0; iy+row < height && col<iw && ix+col < width && i*iw+col < count; col++)
            {
                int index = pixels[i*iw + col] & 0xFF;
                if(index != transIndex)
                {
                    canvas[(iy+row)*width + ix + col] = table[index];
                }
            }
            row += step;
            while(interlaced && row >= ih && pass < 3)
            {
                pass++;
                row = 8 >> pass;
                step = 16 >> pass;
            }
        }
        frames.addElement(Image.createRGBImage(canvas, width, height, true));

        lastDisposal = disposal;
        lastRect = new int[] {ix, iy, iw, ih};
        disposal = 0;
        transIndex = -1;
    }

    /**
     * LZW-decodes the image data sub-blocks into pixels and returns the number of pixels decoded.
     */
    private int decodePixels(byte[] pixels) throws IOException
    {
        int minSize = readByte();
        if(minSize < 1 || minSize > 11)
        {
            throw new IllegalArgumentException("code size");
        }
        blockLen = blockPos = bitBuf = bitCount = 0;
        int clear = 1 << minSize;
        int codeSize = minSize + 1;
        int next = clear + 2;
        int old = -1;
        int first = 0;
        int n = 0;
        while(n < pixels.length)
        {
            int code = readCode(codeSize);
            if(code < 0 || code == clear + 1)
            {
                break;
            }
            if(code == clear)
            {
                codeSize = minSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            if(code > next || (code == next && (old < 0 || next == MAX_CODES)))
            {
                throw new IllegalArgumentException("bad code");
            }
            // push the code's string in reverse; code == next means old's string plus its first
            int top = 0;
            int c = code;
            if(code == next)
            {
                stack[top++] = (byte)first;
                c = old;
            }
            while(c >= clear)
            {
                stack[top++] = suffix[c];
                c = prefix[c];
            }
            first = c;
            stack[top++] = (byte)c;
            // once the table is full, codes stay at 12 bits until the encoder sends a clear
            if(old >= 0 && next < MAX_CODES)
            {
                prefix[next] = (short)old;
                suffix[next] = (byte)first;
                next++;
                if(next == (1 << codeSize) && codeSize < 12)
                {
                    codeSize++;
                }
            }
            old = code;
            while(top > 0 && n < pixels.length)
            {
                pixels[n++] = stack[--top];
            }
        }
        return n;
    }

    /**
     * The next code of size bits, least significant bit first, or -1 when the data has ended.
     */
    private int readCode(int size) throws IOException
    {
        while(bitCount < size)
        {
            if(blockPos == blockLen)
            {
                blockLen = readByte();
                readFully(block, blockLen);
                blockPos = 0;
                blockLen = blockLen == 0 ? -1 : blockLen;
            }
            if(blockLen < 0)
            {
                return -1;
            }
            bitBuf |= (block[blockPos++] & 0xFF) << bitCount;
            bitCount += 8;
        }
        int code = bitBuf & ((1 << size) - 1);
        bitBuf >>>= size;
        bitCount -= size;
        return code;
    }
}

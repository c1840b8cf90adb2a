/*
 * Fetches an advertising banner over HTTP and keeps a trial-use record in the device record store.
 * selectAd calls loadAd, which builds an AdBanner from a click URL and the images that loadImages
 * downloads; GIFs are decoded frame by frame and other types become one image. checkTrial,
 * saveTrial and initTrial share one record store that holds a single text record of the form
 * id:code-count. saveTrial rewrites that record by deleting and recreating the store, and the
 * readers act only when exactly one record exists. Failures in the loaders and trial methods are
 * caught and appended to a shared log buffer.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class AdManager
{
    /**
     * Shared diagnostic text; caught exceptions and several status values end up here, one
     * newline-terminated entry per appendLog call.
     */
    private static StringBuffer log = new StringBuffer();
    
    private static void appendLog(String msg)
    {
        log.append(msg + "\n");
    }

    private static AdBanner loadAd()
    {
        AdBanner ad = null;

        String clickUrl = "http://click.buzzcity.net/click.php?partnerid=YOUR_PARTNER_ID";
        String imageUrl = "http://ads.buzzcity.net/show.php?partnerid=YOUR_PARTNER_ID";

        // Any exception while downloading or building the banner is logged and leaves ad null, so
        // callers get null instead of an exception.
        try
        {
           Image[] images = loadImages(imageUrl);
           ad = new AdBanner(clickUrl, images);
        }
        catch(Exception e){appendLog(e.toString());}

        return ad;
    }

    /**
     * Returns loadAd's banner, or null when the download or image decoding failed.
     */
    public static AdBanner selectAd(String country, int adSelect)
    {
        AdBanner ad = null;

        adSelect = 0;

        appendLog("adSelect = " + adSelect);

        ad = loadAd();

        return ad;
    }
    
    /**
     * Maps each character after the first two to one decimal digit: its code divided by 10, plus
     * its code modulo 8, keeping the last digit. For 'A' (65) this gives 6 + 1 = 7; for 'Z' (90)
     * it gives 9 + 2 = 11, hence 1. An id shorter than two characters makes substring throw.
     */
    public static String toDigits(String id)
    {
        // skip the two-letter prefix
        char[] digits = id.substring(2).toCharArray();
        
        int[] d = new int[digits.length];

        String code = "";

        for(int i=0; i<digits.length; i++)
        {
            d[i] = (int)digits[i]/10 + (int)digits[i]%8;

            // Subtracting d/10*10 keeps the units digit, since d is never negative for char codes.
            code = code + String.valueOf(d[i] - (d[i]/10*10));
        }
        
        return code;
    }

    /**
     * Shared generator for the eight random letters of a new id.
     */
    private static Random random = new Random();

    /**
     * Returns the stored id, "TRIAL" or "OK", depending on the record. With the hash-mark code and
     * countTrial true, each call below 50 adds one use and returns TRIAL; at 50 or more, or when
     * countTrial is false, the stored id comes back. A record with any other code, a first run, or
     * any exception leaves "OK".
     */
    public static String checkTrial(boolean countTrial)
    {
        String id = "OK";

        try
        {
            // The record must fit in 100 bytes; a longer one makes getRecord throw, which ends in
            // the catch with "OK".
            byte[] rbbuf = new byte[100];
            RecordStore rs = RecordStore.openRecordStore("StreamingVideo", true);

            // One record is expected because saveTrial recreates the store with one; zero records,
            // as on first run, or several records take the else branch.
            if(rs.getNumRecords() == 1)
            {
                int rblen = rs.getRecord(1, rbbuf, 0);
                String line = new String(rbbuf, 0, rblen);
                // The record layout is id:code-count, split at the first ':' and the first '-', so
                // the id may contain neither. Example: a count of 49 with countTrial true is saved
                // as 50 and returns TRIAL; the next call sees 50 and returns the id.
                int dot = line.indexOf(":");
                int stroke = line.indexOf("-");

                String storedId = line.substring(0, dot);
                String code = line.substring(dot+1, stroke);
                int count = Integer.parseInt(line.substring(stroke+1));

                // Closed before saveTrial runs, because saveTrial deletes the store and a store
                // must be closed to be deleted.
                rs.closeRecordStore();
                rs = null;

                if(code.equals("########"))
                {
                    if(count >= 50)
                    {
                        id = storedId;
                    }
                    else if(countTrial)
                    {
                        count ++;
                        saveTrial(storedId, code, count);
                        id = "TRIAL";
                    }
                    else
                    {
                        id = storedId;
                    }
                }
             }
             else
             {
                // Builds the alphabet A to Z from character codes 65 upward.
                char[] chars = new char[26];
                for(int i=0; i<chars.length; i++)
                {
                    chars[i] = (char)(65 + i);
                }

                char[] code = new char[8];
                for(int i=0; i<code.length; i++)
                {
                    // Negative values are flipped so that r%26 indexes the alphabet; each letter
                    // is drawn independently.
                    int r = random.nextInt();
                    if(r < 0){r = -r;}
                    code[i] = chars[r%26];
                }

                // New ids are SV followed by eight letters, which toDigits strips back to those
                // eight.
                String newId = "SV" + new String(code);

                rs.closeRecordStore();
                rs = null;

                // first run: store a fresh id with the trial counter at one
                saveTrial(newId, "########", 1);

                toDigits(newId);
             }
        }
        catch(java.lang.Exception ex)
        {
            appendLog(ex.toString());
        }

        appendLog(id);

        return id;
    }

    /**
     * Replaces the whole store with one record of the form id:code-count. Deleting first leaves
     * getNumRecords() at 1 afterwards, which checkTrial and initTrial test for. A failed delete,
     * such as when the store does not yet exist, is only logged, and the new record is added
     * anyway.
     */
    public static void saveTrial(String id, String code, int count)
    {
        try
        {
            String storeName = "StreamingVideo";
            String[] rsnames = null;

            // listRecordStores returns null when this suite owns no stores, so the delete is tried
            // only when some store exists.
            rsnames = RecordStore.listRecordStores();

            if (rsnames != null)
            {
                try
                {
                    RecordStore.deleteRecordStore(storeName);
                }
                catch(Exception e)
                {
                    appendLog(e.toString());
                }
            }

            RecordStore rs = RecordStore.openRecordStore("StreamingVideo", true);

            // For example, id SVABCDEFGH with the hash-mark code and count 3 gives
            // SVABCDEFGH:########-3; bytes use the platform default encoding, as does the reader.
            String line = id + ":" + code + "-" + count;
            byte[] rbbuf = line.getBytes();

            rs.addRecord(rbbuf, 0, rbbuf.length);

            rs.closeRecordStore();
        }
        catch(java.lang.Exception ex)
        {
            appendLog(ex.toString());
        }
    }

    /**
     * Resets the use counter to 0 for a record carrying the hash-mark code, keeping its id and
     * code. Other codes, a missing record or a parse failure change nothing.
     */
    public static void initTrial()
    {
        try
        {
            byte[] rbbuf = new byte[100];
            RecordStore rs = RecordStore.openRecordStore("StreamingVideo", true);

            if(rs.getNumRecords() == 1)
            {
                int rblen = rs.getRecord(1, rbbuf, 0);
                String line = new String(rbbuf, 0, rblen);

                int dot = line.indexOf(":");
                int stroke = line.indexOf("-");

                String id = line.substring(0, dot);
                String code = line.substring(dot+1, stroke);

                int count = Integer.parseInt(line.substring(stroke+1));

                // Closed first so that saveTrial can delete the store.
                rs.closeRecordStore();
                rs = null;

                if(code.equals("########"))
                {
                    saveTrial(id, code, 0);
                }
            }
        }
        catch(java.lang.Exception ex)
        {
            appendLog(ex.toString());
        }
    }
    
    // internal loader
    private static Image[] loadImages(String destination) throws Exception
    {
        // Downloads one image resource. The response must be 200 or 302, and the content type
        // chooses between GIF decoding and a single Image. The body is read to the announced
        // length or, when none is known, up to 40960 bytes until end of stream. The finally block
        // closes the stream and the connection, and any exception propagates to loadAd.
        HttpConnection hc = null;

        int rc;

        int length = 0;
        int n = 0;
        byte[] buf = null;
        Image[] images = null;
        DataInputStream is = null;

        boolean readMore = true;
        byte b = 0;
        
        String type = null;
        String ext = null;

        try
        {
            hc = (HttpConnection) Connector.open(destination);

            rc = hc.getResponseCode();
            // Only 200 and 302 pass; any other code throws before the body is read.
            if (rc != HttpConnection.HTTP_OK && rc != HttpConnection.HTTP_MOVED_TEMP)
            {
                throw new IOException("HTTP Response Code = " + rc);
            }

            length = (int)hc.getLength();

            type = hc.getType();

            appendLog("loadImage status=" + rc + " type=" + type + " len=" + length);

            // Unknown types fall back to the JPEG extension, so they take the single-image path
            // below.
            if(type.equals("image/png"))
            {
                ext = ".png";
            }
            else if(type.equals("image/jpeg"))
            {
                ext = ".jpg";
            }
            else if(type.equals("image/gif"))
            {
                ext = ".gif";
            }
            else
            {
                ext = ".jpg";
            }

            is = hc.openDataInputStream();

            // Without a content length, available() gives the bytes readable right now; this may
            // be 0, which selects the read-to-end branch.
            if(length <= 0)
            {
                length = is.available();
            }

            if(length > 0)
            {
                // GIFs are handed whole to GifDecoder, so length only decides that this branch
                // runs; one Image slot is filled per reported frame, by index.
                if(ext.equals(".gif"))
                {
                    appendLog("GifDecoder");
                    GifDecoder decoder = new GifDecoder();

                    if(is == null)
                    {
                        appendLog("is is null");
                    }
                    int status = decoder.read(is);

                    int frameCount = decoder.frameCount();
                    appendLog("status=" + status + " frameCount=" + frameCount);

                    images = new Image[frameCount];

                    for(int frame = 0; frame<frameCount; frame++)
                    {
                        images[frame] = decoder.frame(frame);
                    }
                }
                else
                {
                    // Other types read exactly length bytes before decoding; createImage throws if
                    // the bytes are not a supported image.
                    buf = readBytes(is, length);
                    images = new Image[1];
                    images[0] = Image.createImage(buf, 0, buf.length);
                }
            }
            else
            {
                // length unknown, read until the end of the stream
                b = 0;
                n = 0;
                readMore = true;
                // Bytes beyond 40960 are not read, so a larger image is decoded from a truncated
                // buffer.
                buf = new byte[40960]; // 40k

                // readByte reports the end with EOFException, which stops the loop; n is then the
                // byte count, so a 1500-byte body leaves n at 1500.
                while(readMore && n < buf.length)
                {
                    try
                    {
                        b = is.readByte();
                        buf[n++] = b;
                    }
                    catch (EOFException eofe)
                    {
                        readMore = false;
                    }
                }
                
                appendLog("count=" + n);

                images = new Image[1];
                images[0] = Image.createImage(buf, 0, n);
            }
        }
        finally
        {
            // The stream is closed before the connection, and both are closed even when decoding
            // throws.
            if (is != null){is.close();}
            if (hc != null){hc.close();}
        }

        return images;
    }

    // reads the announced number of bytes as they arrive
    private static byte[] readBytes(DataInputStream is, int length) throws IOException
    {
        // Reads in chunks of at most 1024 bytes and never asks for more than remains: with full
        // reads, length 2500 takes 1024, 1024, then 452. read may return fewer bytes, so the loop
        // runs until remaining reaches 0; end of stream before then throws EOFException.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int remaining = length;

        while(remaining > 0)
        {
            int read = is.read(chunk, 0, Math.min(chunk.length, remaining));
            if(read < 0)
            {
                throw new EOFException();
            }
            out.write(chunk, 0, read);
            remaining -= read;
        }

        return out.toByteArray();
    }
}

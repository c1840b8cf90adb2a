/*
 * Builds a two-frame GIF in memory with ImageIO's GIF writer and checks that GifDecoder draws each
 * frame over the one before it, honours the transparent index and interlaced row order, and keeps
 * the frames decoded before a truncated stream breaks off. twoFrames gives the bytes, frame sets
 * each frame's position, interlacing, disposal and transparency, and pixel reads single ARGB
 * values back from the decoded Images.
 */
import static javax.microedition.lcdui.Phone.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The banner's GIF frames, as AdManager reads them. */
public class GifDecoderTest {

    /**
     * Opaque ARGB, matching the 0xFF alpha that readColourTable gives every colour table entry.
     */
    static final int RED = 0xffff0000, GREEN = 0xff00ff00, BLUE = 0xff0000ff;

    // index 0 is transparent in the second frame
    private static final IndexColorModel COLOURS = new IndexColorModel(2, 4,
            new byte[] {0, (byte) 255, 0, 0}, new byte[] {0, 0, (byte) 255, 0}, new byte[] {0, 0, 0, (byte) 255});

    /**
     * An 8x8 screen: frame 0 all red; frame 1 a 4x5 interlaced image at (2,2) whose rows are
     * red, green, blue, green, blue, with its top left pixel transparent.
     */
    static byte[] twoFrames() throws Exception {
        // Two bits per pixel index the four COLOURS; index 1 is red and fills the whole 8x8 frame.
        BufferedImage red = new BufferedImage(8, 8, BufferedImage.TYPE_BYTE_BINARY, COLOURS);
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                red.getRaster().setSample(x, y, 0, 1);
            }
        }
        BufferedImage rows = new BufferedImage(4, 5, BufferedImage.TYPE_BYTE_BINARY, COLOURS);
        // Indices 1, 2, 3, 2, 3 are red, green, blue, green, blue; index 0 is set only at the
        // image's top left pixel.
        int[] rowColour = {1, 2, 3, 2, 3};
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 4; x++) {
                rows.getRaster().setSample(x, y, 0, x == 0 && y == 0 ? 0 : rowColour[y]);
            }
        }
        // Frames written as one sequence come out as a single GIF, each with its own image
        // descriptor and graphic control extension.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageOutputStream out = ImageIO.createImageOutputStream(bytes);
        writer.setOutput(out);
        writer.prepareWriteSequence(null);
        writer.writeToSequence(frame(writer, red, 0, 0, false), null);
        writer.writeToSequence(frame(writer, rows, 2, 2, true), null);
        writer.endWriteSequence();
        out.close();
        return bytes.toByteArray();
    }

    /**
     * Edits the writer's native metadata tree; doNotDispose keeps frame 0 under frame 1, and index
     * 0 is marked transparent only in the second frame.
     */
    private static IIOImage frame(ImageWriter writer, BufferedImage image, int x, int y, boolean second) throws Exception {
        IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), null);
        String format = meta.getNativeMetadataFormatName();
        IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
        IIOMetadataNode place = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
        place.setAttribute("imageLeftPosition", String.valueOf(x));
        place.setAttribute("imageTopPosition", String.valueOf(y));
        place.setAttribute("interlaceFlag", second ? "TRUE" : "FALSE");
        IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
        control.setAttribute("disposalMethod", "doNotDispose");
        control.setAttribute("transparentColorFlag", second ? "TRUE" : "FALSE");
        control.setAttribute("transparentColorIndex", "0");
        // Without writing the edited tree back, the writer's default metadata would be used.
        meta.setFromTree(format, root);
        return new IIOImage(image, null, meta);
    }

    /**
     * Reads the one ARGB pixel at (x, y) through getRGB with a scan length of 1.
     */
    static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }

    @BeforeClass
    public static void startThePhone() throws Exception {
        start(true);
    }

    @Test
    public void decodesEachFrameOverThePreviousOne() throws Exception {
        GifDecoder decoder = new GifDecoder();
        // Status 0 means the trailer was reached without a read or format error.
        assertEquals(0, decoder.read(new ByteArrayInputStream(twoFrames())));
        assertEquals(2, decoder.frameCount());
        Image first = decoder.frame(0), second = decoder.frame(1);
        // Each decoded frame covers the whole 8x8 logical screen, not the 4x5 image.
        assertEquals(8, second.getWidth());
        assertEquals(8, second.getHeight());
        assertEquals(RED, pixel(first, 3, 3));
        // the transparent pixel leaves the first frame's red, and the interlaced rows land in order
        int[] column = new int[8];
        for (int y = 0; y < 8; y++) {
            column[y] = pixel(second, 3, y);
        }
        // Column 3 is image column 1; with ih 5, the interlaced data arrives as rows 0, 4, 2, 1,
        // 3, and they must land at y 2 to 6 as red, green, blue, green, blue, while y 0, 1 and 7
        // lie outside the image and keep frame 0's red.
        assertEquals(Arrays.toString(new int[] {RED, RED, RED, GREEN, BLUE, GREEN, BLUE, RED}), Arrays.toString(column));
        // (2,2) is the image's transparent top left pixel, so frame 0's red shows through.
        assertEquals(RED, pixel(second, 2, 2));
        // x 6 is past the image's columns 2 to 5, so it stays red.
        assertEquals(RED, pixel(second, 6, 3));
    }

    @Test
    public void aTruncatedStreamKeepsTheFramesBeforeTheBreak() throws Exception {
        byte[] gif = twoFrames();
        GifDecoder decoder = new GifDecoder();
        // Cutting the last six bytes removes the trailer and the end of the second frame's data;
        // the test requires only a non-zero status, that the second frame is not added, and that
        // the first frame's red is kept.
        int status = decoder.read(new ByteArrayInputStream(Arrays.copyOf(gif, gif.length - 6)));
        assertTrue(status != 0);
        assertEquals(1, decoder.frameCount());
        assertEquals(RED, pixel(decoder.frame(0), 0, 0));
    }
}

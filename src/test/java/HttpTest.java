/*
 * Runs the [Trailer] and [Video] menus against a local HTTP server and checks three things:
 * chunked 3GP files play from the first chunk to the last, Rewind on an HTTP stream brings up an
 * alert without stopping playback, and a title with no file ends in the INFO form with the 404
 * text. serveTwoVideos writes the files once for the class. Each test then starts the MIDlet
 * afresh through Phone.menu and works it with press, choose and waitFor.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/** [Trailer] and [Video] streamed over HTTP from the stand-in server (the streaming issue's jobs). */
public class HttpTest {

    @BeforeClass
    public static void serveTwoVideos() throws Exception {
        File www = Files.createTempDirectory("www").toFile();
        // Sixteen chunks of 200 ms, the 16 parts the trailer test expects; the player reports each
        // chunk's length in microseconds, so 200 ms reads as 200000.
        int[] munich = new int[16];
        Arrays.fill(munich, 200);
        writeChunks(new File(www, "3gp/Trailer/Munich_.3gp"), munich);
        // One chunk more than the trailer, so this title is checked with a part count of 17.
        int[] cinee = new int[17];
        Arrays.fill(cinee, 200);
        writeChunks(new File(www, "3gp/Video/cineevideo_.3gp"), cinee);
        // Chunks of 1000 ms leave time to press Rewind and get the alert while chunk 1 is still
        // playing.
        int[] slow = new int[16];
        Arrays.fill(slow, 1000);
        writeChunks(new File(www, "3gp/Trailer/TheDarkKnight_.3gp"), slow);
        serve(www);
    }

    /**
     * Reads the screen's private info field and takes its second space-separated word without KB;
     * e.g. "x 12KB" gives 12. It throws if there is no second word or it is not a number.
     */
    static int kilobytes(Displayable screen) throws Exception {
        String info = (String) get(screen, "info");
        return Integer.parseInt(info.split(" ")[1].replace("KB", ""));
    }

    /**
     * Waits 3 s for part 1 and 15 s for the last part, since 16 chunks of 200 ms need at least 3.2
     * s plus loading. The KB count must grow between those screens. After 600 ms, longer than one
     * chunk, the last player must sit at its full 200000 µs with its screen still current, so
     * nothing came after the final chunk.
     */
    static void playsToTheLastChunk(String option, int rows, String title, int parts) throws Exception {
        List list = (List) menu(option);
        assertEquals(rows, list.size());
        choose(title);
        waitFor("Play Video");
        press("Play");
        Displayable first = DemoTest.part("1/" + parts, 3000);
        Displayable last = DemoTest.part(parts + "/" + parts, 15000);
        assertTrue(kilobytes(last) > kilobytes(first));
        Thread.sleep(600);
        assertEquals(200000, DemoTest.player(last).getMediaTime());
        assertTrue(current() == last);
    }

    @Test
    public void aTrailerStreamsToItsLastChunk() throws Exception {
        playsToTheLastChunk("[Trailer]", 9, "Munich", 16);
    }

    @Test
    public void aVideoStreamsToItsLastChunk() throws Exception {
        playsToTheLastChunk("[Video]", 2, "cineevideo", 17);
    }

    @Test
    public void rewindOnHttpSaysItIsNotSupported() throws Exception {
        menu("[Trailer]");
        choose("TheDarkKnight");
        waitFor("Play Video");
        press("Play");
        DemoTest.part("1/16", 3000);
        // 300 ms into a 1000 ms chunk, so Rewind is pressed while chunk 1 is still playing.
        Thread.sleep(300);
        press("Rewind");
        Alert alert = (Alert) waitFor("Alert");
        assertEquals("Backward is not support for http!", alert.getString());
        // dismissed after the chunk has ended, the stream goes on with the next chunks
        Thread.sleep(1000);
        press("OK");
        DemoTest.part("2/16", 3000);
        DemoTest.part("3/16", 3000);
    }

    @Test
    public void aTitleTheServerLacksEndsInTheInfoForm() throws Exception {
        menu("[Trailer]");
        choose("XMan3");
        Form info = (Form) waitFor("INFO");
        Thread.sleep(300);
        assertTrue(current() == info);
        assertEquals("java.lang.Exception: HTTP Response Code = 404 when loading http://www.streamhost.example/3gp/Trailer/XMan3_.3gp",
                ((StringItem) info.get(0)).getText());
    }
}

/*
 * Drives the phone from the splash screen into the memory card browser, walks from the roots down
 * to a chunked file written beforehand, plays it, rewinds partway, and then backs out one level
 * per Back until the starting screen returns. It uses part and player from DemoTest to find each
 * chunk's screen and its player.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Card: the memory card browser and a chunked file played from it (the card issue's jobs). */
public class CardTest {

    /**
     * Joins every entry of the List, each followed by a space, and trims the last space, so one
     * root gives "root1/"; the displayable must be a List or the cast fails.
     */
    static String rows(Displayable list) {
        String text = "";
        for (int i = 0; i < ((List) list).size(); i++) {
            text += ((List) list).getString(i) + " ";
        }
        return text.trim();
    }

    @Test
    public void browsesTheCardPlaysRewindsAndGoesBackUp() throws Exception {
        // Three chunks; the first and last are given 400, and both are later expected to report
        // 400000 microseconds.
        writeChunks(new File(HOME, ".microemulator/filesystem/root1/videos/clip_.3gp"), new int[] {400, 2500, 400});
        start(true);
        waitFor("SplashCanvas");
        keyPressed(Canvas.KEY_NUM5);
        waitFor("WARNING");
        press("Card");
        assertEquals("root1/", rows(waitFor("Card")));
        choose("root1/");
        assertEquals("videos/", rows(waitFor("file:///root1/")));
        choose("videos/");
        assertEquals("clip_.3gp", rows(waitFor("file:///root1/videos/")));
        choose("clip_.3gp");
        waitFor("Play Video");
        press("Play");
        Displayable first = DemoTest.part("1/3", 2000);
        DemoTest.part("2/3", 2000);
        Thread.sleep(500);
        // Rewind is pressed after part 2 is shown, and it must bring up a new screen for part 1,
        // not the first one again.
        press("Rewind");
        Displayable again = DemoTest.part("1/3", 2000);
        assertTrue(again != first);
        assertEquals(400000, DemoTest.player(again).getDuration());
        assertEquals(400000, DemoTest.player(DemoTest.part("3/3", 5000)).getDuration());

        press("Back");
        waitFor("file:///root1/videos/");
        press("Back");
        waitFor("file:///root1/");
        press("Back");
        waitFor("Card");
        press("Back");
        waitFor("WARNING");
    }
}

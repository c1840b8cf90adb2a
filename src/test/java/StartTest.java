/*
 * Checks the MIDlet's start: the trial record in the StreamingVideo store, the splash with its
 * intro and station players, the WARNING screen and the Options menu. Tests start the MIDlet
 * through Phone.start and read its private static fields with Phone.get.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Start, splash and the menu (the build issue's jobs). */
public class StartTest {

    /**
     * Record 1 of the StreamingVideo store as text. Opening with false throws if the store has not
     * been created.
     */
    static String trialRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("StreamingVideo", false);
        String line = new String(store.getRecord(1));
        store.closeRecordStore();
        return line;
    }

    /**
     * Reads a static field through the emulator's class loader, which holds the MIDlet's classes.
     */
    static Player player(String name) throws Exception {
        return (Player) get(midletClass("StreamingVideo"), name);
    }

    @Test
    public void firstStartShowsTheSplashAndEachStartCountsOneUse() throws Exception {
        start(true);
        waitFor("SplashCanvas");
        String line = trialRecord();
        // The record is SV, eight capital letters, a colon, eight # and the use count; a fresh
        // start sets the count to 1.
        assertTrue(line, line.matches("SV[A-Z]{8}:########-1"));
        assertEquals(Player.STARTED, player("introPlayer").getState());
        assertEquals(Player.PREFETCHED, player("stationPlayer").getState());

        // A start that keeps the stores keeps the ID and raises the count from 1 to 2.
        start(false);
        waitFor("SplashCanvas");
        assertEquals(line.replace("-1", "-2"), trialRecord());
    }

    @Test
    public void aKeyLeavesTheSplashForTheWarningAndWebShowsTheOptions() throws Exception {
        start(true);
        waitFor("SplashCanvas");
        keyPressed(Canvas.KEY_NUM5);
        waitFor("WARNING", 1000);
        assertEquals(Player.CLOSED, player("introPlayer").getState());

        press("Web");
        List options = (List) waitFor("Options");
        assertEquals(4, options.size());
        assertEquals("[Demo] [MyVideo] [Trailer] [Video]",
                options.getString(0) + " " + options.getString(1) + " " + options.getString(2) + " " + options.getString(3));
        press("Exit");
        assertTrue(ended());
    }

    @Test
    public void theSplashOpensTheWarningAfterThreeSecondsAndExitEnds() throws Exception {
        start(true);
        waitFor("SplashCanvas");
        // At 2.5 s the splash must still show, and the warning must come within the next 2 s.
        Thread.sleep(2500);
        assertEquals("SplashCanvas", current().getClass().getSimpleName());
        waitFor("WARNING", 2000);
        assertEquals(Player.CLOSED, player("introPlayer").getState());
        press("Exit");
        assertTrue(ended());
    }
}

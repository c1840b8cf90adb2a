/*
 * Plays the bundled demo clips and checks the info form, the timing of each chunk hand-over, and
 * the player screen's Stop, Play, Next, Rewind, Log and Back commands. part polls the current
 * screen until a player screen for the given part shows, and player reads that screen's private
 * player by field name. playsToTheLastChunk runs once in each player mode.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;

import org.junit.Test;

/** [Demo]: the bundled chunks on the player screen (the playback issue's jobs). */
public class DemoTest {

    /** Waits for the player screen whose status line ends with the part, such as "2/3". */
    static Displayable part(String part, long millis) throws Exception {
        // Checks every 20 ms until the deadline; the leading space in " " + part keeps "1/3" from
        // matching a status line ending "11/3". On timeout, the error names the title then shown.
        long until = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < until) {
            Displayable d = current();
            if (d.getClass().getSimpleName().equals("PlayerScreen") && ((String) get(d, "info")).endsWith(" " + part)) {
                return d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no player screen at " + part + ", shows " + current().getTitle());
    }

    static Player player(Displayable screen) throws Exception {
        return (Player) get(screen, "player");
    }

    /**
     * The mode text is also the expected end of the info header; "single player" sets
     * StreamingVideo's singlePlayer to true before a clip is chosen.
     */
    static void playsToTheLastChunk(String mode) throws Exception {
        menu("[Demo]");
        if (mode.equals("single player")) {
            set(midletClass("StreamingVideo"), "singlePlayer", Boolean.TRUE);
        }
        choose("demo1");
        Form info = (Form) waitFor("Play Video");
        String text = ((StringItem) info.get(0)).getText();
        // The form lists the name, the duration, the size, the parts as "1:3", and then the mode.
        assertTrue(text, text.startsWith("demo1\n00:00:16\n298KB\n1:3\n" + mode));

        press("Play");
        // Play must be gone from the form once pressed.
        assertNull("Play is pressed once", command(info, "Play"));
        Displayable first = part("1/3", 2000);
        long started = System.currentTimeMillis();
        assertEquals(Player.STARTED, player(first).getState());
        // After 2.1 s, update's "m:ss" format gives, for example, 2 s as "0:02"; 0:02 to 0:04
        // allows for the half-second poll.
        Thread.sleep(2100);
        String played = (String) get(first, "playedTime");
        assertTrue(played, played.matches("0:0[234]"));
        part("2/3", 7000);
        // Part 2 must not show before 4.9 s, or part 3 before 9.9 s, so no hand-over comes early.
        assertTrue(System.currentTimeMillis() - started >= 4900);
        Displayable last = part("3/3", 7000);
        assertTrue(System.currentTimeMillis() - started >= 9900);
        // Once the last chunk has ended, its player is back at PREFETCHED with a media time of
        // 6000000 microseconds, and no new screen replaces it.
        Thread.sleep(6500);
        assertEquals(Player.PREFETCHED, player(last).getState());
        assertEquals(6000000, player(last).getMediaTime());
        assertTrue(current() == last);
    }

    @Test
    public void demo1PlaysEachChunkInTurnWithTwoSlots() throws Exception {
        playsToTheLastChunk("dual player");
    }

    @Test
    public void demo1PlaysEachChunkInTurnWithOneSlot() throws Exception {
        playsToTheLastChunk("single player");
    }

    @Test
    public void thePlayerScreenPausesSkipsRewindsLogsAndGoesBack() throws Exception {
        menu("[Demo]");
        choose("demo2");
        waitFor("Play Video");
        press("Play");
        Displayable first = part("1/3", 2000);

        // Stop leaves the player PREFETCHED with its media time frozen across 300 ms; Play starts
        // it again.
        press("Stop");
        Thread.sleep(300);
        assertEquals(Player.PREFETCHED, player(first).getState());
        long paused = player(first).getMediaTime();
        Thread.sleep(300);
        assertEquals(paused, player(first).getMediaTime());
        press("Play");
        Thread.sleep(300);
        assertEquals(Player.STARTED, player(first).getState());

        press("Next");
        Displayable second = part("2/3", 2000);
        assertEquals(12000000, player(second).getDuration());

        // while the second slot plays, Rewind goes back to the first chunk and plays it
        Thread.sleep(300);
        // Rewind while part 2 plays brings a new part 1 screen that is already STARTED.
        press("Rewind");
        Displayable again = part("1/3", 2000);
        assertTrue(again != first);
        assertEquals(11000000, player(again).getDuration());
        assertEquals(Player.STARTED, player(again).getState());

        // The log form must hold demo2's first chunk entry; Ok returns to the demo menu.
        press("Log");
        Form log = (Form) waitFor("INFO");
        assertTrue(((StringItem) log.get(0)).getText().contains("demo2-1: "));
        press("Ok");
        waitFor("[Demo]");

        choose("demo1");
        waitFor("Play Video");
        press("Play");
        Displayable playing = part("1/3", 2000);
        Thread.sleep(300);
        // Back from a playing chunk must close its player, not just leave the screen.
        press("Back");
        waitFor("[Demo]");
        assertEquals(Player.CLOSED, player(playing).getState());
    }
}

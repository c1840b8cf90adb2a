/*
 * Tests the [MyVideo] edit form. With no stores it shows a title chosen by month. Go streams the
 * typed name and part count from a local server, each shown chunk rewrites the MySetting store,
 * and reopening the form restores the part that was playing. Clips with 300 ms and 1500 ms chunks
 * are written once. Form items are reached by index: 1 is the name, 2 the base URL, 5 the part
 * count and 6 the start part.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** [MyVideo]: the edit form, this month's pick and the saved progress (the MyVideo issue's jobs). */
public class MyVideoTest {

    @BeforeClass
    public static void serveTwoClips() throws Exception {
        File www = Files.createTempDirectory("www").toFile();
        writeChunks(new File(www, "3gp/clip_.3gp"), new int[] {300, 300, 300});
        writeChunks(new File(www, "3gp/long_.3gp"), new int[] {1500, 1500, 1500, 1500});
        serve(www);
    }

    /**
     * Joins the strings of items 1 onward with spaces and leaves item 0 out. Every later item must
     * be a TextField, or the cast throws.
     */
    static String fields(Form form) {
        String text = "";
        for (int i = 1; i < form.size(); i++) {
            text += ((TextField) form.get(i)).getString() + " ";
        }
        return text.trim();
    }

    /**
     * Fields 3 and 4 keep whatever the form already shows.
     */
    static void fill(Form form, String name, String parts, String start) {
        ((TextField) form.get(1)).setString(name);
        ((TextField) form.get(2)).setString("http://www.streamhost.example/3gp/");
        ((TextField) form.get(5)).setString(parts);
        ((TextField) form.get(6)).setString(start);
    }

    /** Waits for record store MySetting to hold these six values. */
    static void saved(String expected) throws Exception {
        // Polls up to 50 times, 20 ms apart (about 1 s). Each pass reopens the store and joins
        // records 1 to n as text in id order. Any exception counts as not yet saved, and the final
        // assert reports the last text seen.
        String text = null;
        for (int i = 0; i < 50 && !expected.equals(text); i++) {
            Thread.sleep(20);
            try {
                RecordStore store = RecordStore.openRecordStore("MySetting", false);
                text = "";
                for (int id = 1; id <= store.getNumRecords(); id++) {
                    text += new String(store.getRecord(id)) + " ";
                }
                store.closeRecordStore();
                text = text.trim();
            } catch (Exception beingRewritten) {
                text = null;
            }
        }
        assertEquals(expected, text);
    }

    @Test
    public void withNothingSavedTheFormShowsThisMonthsPick() throws Exception {
        Form form = (Form) menu("[MyVideo]", "My3GPVideo");
        String[] picks = {"AmericanPie5", "NationalTreasure2", "SpiderMan3", "TheBankJob", "SexIsZero", "TheDayAfterTomorrow"};
        // Calendar.MONTH runs 0 to 11, so % 6 picks the same title in months n and n+6; e.g. MONTH
        // 7 gives index 1, NationalTreasure2.
        String pick = picks[Calendar.getInstance().get(Calendar.MONTH) % 6];
        // The regex drops everything from the first space followed by two digits and a colon, so
        // only the name and the URL are compared.
        assertEquals(pick + " http://www.streamhost.example/3gp/", fields(form).replaceAll(" \\d\\d:.*", ""));
        ((TextField) form.get(1)).setString("mine");
        press("Default");
        Thread.sleep(300);
        assertEquals(pick, ((TextField) ((Form) waitFor("My3GPVideo")).get(1)).getString());
        press("Back");
        waitFor("Options");
    }

    @Test
    public void goPlaysTheFieldsAndSavesEachChunkShown() throws Exception {
        Form form = (Form) menu("[MyVideo]", "My3GPVideo");
        fill(form, "clip", "3", "1");
        press("Go");
        waitFor("Play Video");
        press("Play");
        DemoTest.part("1/3", 2000);
        // Fields 3 and 4 are taken from the form as they stand and assumed to hold no spaces. The
        // expected record is the name, URL, those two values and the part count 3, followed by the
        // saved part.
        String edited = "clip http://www.streamhost.example/3gp/ " + fields(form).split(" ")[2] + " " + fields(form).split(" ")[3] + " 3";
        // The saved part is 1 after chunk 1 and 2 after chunk 2. After chunk 3, the last of 3, it
        // is back to 1.
        saved(edited + " 1");
        DemoTest.part("2/3", 2000);
        saved(edited + " 2");
        DemoTest.part("3/3", 2000);
        saved(edited + " 1");
    }

    @Test
    public void leavingDuringPlaybackResumesWhereItStopped() throws Exception {
        fill((Form) menu("[MyVideo]", "My3GPVideo"), "long", "4", "1");
        press("Go");
        waitFor("Play Video");
        press("Play");
        DemoTest.part("2/4", 4000);
        // Chunks last 1.5 s, so chunk 2 is still playing when Back is pressed 300 ms after its
        // screen shows.
        Thread.sleep(300);
        press("Back");
        waitFor("My3GPVideo");
        press("Back");
        waitFor("Options");
        choose("[MyVideo]");
        Form form = (Form) waitFor("My3GPVideo");
        assertEquals("long", ((TextField) form.get(1)).getString());
        // The start field reopens at 2, the part that was playing.
        assertEquals("2", ((TextField) form.get(6)).getString());
        press("Go");
        waitFor("Play Video");
        press("Play");
        // Playback resumes at part 2, and that chunk's player reports 1500000 µs, the 1500 ms
        // written for it.
        assertEquals(1500000, DemoTest.player(DemoTest.part("2/4", 2000)).getDuration());
    }

    @Test
    public void totalPartsOtherThanTheFilesEndInTheInfoForm() throws Exception {
        Form form = (Form) menu("[MyVideo]", "My3GPVideo");
        ((TextField) form.get(1)).setString("demo1");
        ((TextField) form.get(2)).setString("LocalFile");
        ((TextField) form.get(5)).setString("4");
        // Four parts are typed for demo1, and the message shows the mismatch as 4 != 3.
        press("Go");
        Form info = (Form) waitFor("INFO");
        assertEquals("java.lang.Exception: Error: 4 != 3", ((StringItem) info.get(0)).getText());
    }
}

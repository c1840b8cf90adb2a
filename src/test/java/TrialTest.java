/*
 * Tests the screen shown once the trial has run out. A record of 50 uses makes the next start open
 * the Activation form. The form refuses short or wrong codes and shows a GIF or PNG banner served
 * as show.php. Activating the banner resets the use count, asks the device to open the ad's click
 * URL and ends the MIDlet. The emulator's messages are gathered through a MessageListener so that
 * URL can be checked.
 */
import static javax.microedition.lcdui.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The trial's end: the Activation form, its codes and the ad banner (the build and banner issues' jobs). */
public class TrialTest {

    /**
     * Folder the server serves; each activation call replaces show.php in it.
     */
    static File www;
    /**
     * Texts of all emulator messages, added by the listener set up in serveTheAds and never
     * cleared.
     */
    static final Vector<String> messages = new Vector<String>();

    @BeforeClass
    public static void serveTheAds() throws Exception {
        www = Files.createTempDirectory("ads").toFile();
        serve(www);
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                messages.add(text);
            }
        });
    }

    /** A start with 50 uses counted; the banner is show.php, or none when banner is null. */
    static Form activation(byte[] banner) throws Exception {
        File show = new File(www, "show.php");
        // Deleted first, so a null banner leaves the server answering 404 for it.
        show.delete();
        if (banner != null) {
            Files.write(show.toPath(), banner);
        }
        start(true);
        waitFor("SplashCanvas");
        // The ID before the colon is saved again through the MIDlet's own AdManager.saveTrial with
        // 50 uses. The next start keeps the stores and opens Activation instead of the splash.
        String id = StartTest.trialRecord().split(":")[0];
        call("AdManager", "saveTrial", new Class[] {String.class, String.class, int.class}, new Object[] {id, "########", 50});
        start(false);
        Form form = (Form) waitFor("Activation");
        assertEquals("PID: " + id + "\n", ((StringItem) form.get(form.size() - 2)).getText());
        return form;
    }

    static String alertAfterActivate(Form form, String code) throws Exception {
        ((TextField) form.get(form.size() - 3)).setString(code);
        press("Activate");
        return ((Alert) waitFor("Activation Code")).getString();
    }

    @Test
    public void shortAndWrongCodesAreRefusedAndExitEnds() throws Exception {
        Form form = activation(null);
        // With no banner the form holds only three items.
        assertEquals(3, form.size());
        // After each refused code the Activation form must come back before the next code is
        // typed.
        assertEquals("Activation Code should be 8 digits", alertAfterActivate(form, "12345"));
        waitFor("Activation", 4000);
        assertEquals("Invalid activation code", alertAfterActivate(form, "00000000"));
        waitFor("Activation", 3000);
        press("Exit");
        assertTrue(ended());
    }

    @Test
    public void theGifBannerLinksToTheAdResetsTheTrialAndExits() throws Exception {
        Form form = activation(GifDecoderTest.twoFrames());
        ImageItem banner = (ImageItem) form.get(0);
        // twoFrames is 8 pixels wide and RED at (3, 4), so the banner is that decoded GIF.
        assertEquals(8, banner.getImage().getWidth());
        assertEquals(GifDecoderTest.RED, GifDecoderTest.pixel(banner.getImage(), 3, 4));
        String id = StartTest.trialRecord().split(":")[0];

        activate(banner);
        assertTrue(ended());
        // Activating sets the count to 0, and the next start counts it up to 1 again.
        assertEquals(id + ":########-0", StartTest.trialRecord());
        // Leaves the listener 200 ms to receive the platform request text.
        Thread.sleep(200);
        assertTrue(messages.toString(), messages.contains(
                "MIDlet requests that the device handle the following URL: http://click.buzzcity.net/click.php?partnerid=YOUR_PARTNER_ID"));

        start(false);
        waitFor("SplashCanvas");
        assertEquals(id + ":########-1", StartTest.trialRecord());
    }

    @Test
    public void aPngBannerShowsToo() throws Exception {
        // A blank 30 by 10 PNG; the server types it by its signature bytes, and a width of 30
        // shows it was decoded.
        BufferedImage png = new BufferedImage(30, 10, BufferedImage.TYPE_INT_RGB);
        File file = File.createTempFile("banner", ".png");
        ImageIO.write(png, "png", file);
        Form form = activation(Files.readAllBytes(file.toPath()));
        assertEquals(30, ((ImageItem) form.get(0)).getImage().getWidth());
    }
}

package javax.microedition.lcdui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.sun.net.httpserver.HttpServer;

/**
 * Test helper: starts StreamingVideo in headless MicroEmulator, as PROJECT.md says, and works its
 * screens as a user would, through the emulator's display. It sits in this package to reach
 * Displayable's commands and listener.
 */
public final class Phone {

    /** The user's home for this test JVM: record stores and memory card roots live under it. */
    public static final File HOME;

    static {
        try {
            HOME = Files.createTempDirectory("phone").toFile();
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("user.home", HOME.getPath());
        System.setProperty("java.awt.headless", "true");
    }

    private Phone() {
    }

    /** Starts the MIDlet; a fresh start forgets every record store first. */
    public static void start(boolean fresh) throws IOException {
        if (fresh) {
            deleteTree(new File(HOME, ".microemulator/suite-null"));
        }
        Headless.main(new String[] {"--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem", "StreamingVideo"});
    }

    /** From a fresh start: past the splash, Web, then this row of the Options list. */
    public static Displayable menu(String option) throws Exception {
        return menu(option, option);
    }

    public static Displayable menu(String option, String screen) throws Exception {
        start(true);
        waitFor("SplashCanvas");
        keyPressed(Canvas.KEY_NUM5);
        waitFor("WARNING");
        press("Web");
        waitFor("Options");
        choose(option);
        return waitFor(screen);
    }

    public static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /** Waits for a screen whose title, or class name, is the given name. */
    public static Displayable waitFor(String name, long millis) throws InterruptedException {
        long until = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < until) {
            Displayable d = current();
            if (d != null && (name.equals(d.getTitle()) || name.equals(d.getClass().getSimpleName()))) {
                return d;
            }
            Thread.sleep(20);
        }
        Displayable d = current();
        fail("waited for " + name + ", shows " + (d == null ? null : d.getClass().getSimpleName() + " " + d.getTitle()));
        return null;
    }

    public static Displayable waitFor(String name) throws InterruptedException {
        return waitFor(name, 5000);
    }

    /** Presses the current screen's command with this label, on the display's event thread. */
    public static void press(String label) throws InterruptedException {
        Displayable d = current();
        Command c = command(d, label);
        if (c == null) {
            fail("no command " + label + " on " + d.getTitle());
        }
        run(d, c);
    }

    /** The screen's command with this label, or null. */
    public static Command command(Displayable d, String label) {
        for (int i = 0; i < d.getCommands().size(); i++) {
            Command c = (Command) d.getCommands().elementAt(i);
            if (c.getLabel().equals(label)) {
                return c;
            }
        }
        return null;
    }

    /** Selects the row of the current list that has this text, as the select key does. */
    public static void choose(String row) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                list.setSelectedIndex(i, true);
                Field select = List.class.getDeclaredField("selCommand");
                select.setAccessible(true);
                run(list, (Command) select.get(list));
                return;
            }
        }
        fail("no row " + row + " in " + list.getTitle());
    }

    /** Selects an item that has a default command, as the select key does on it. */
    public static void activate(final Item item) throws InterruptedException {
        serially(new Runnable() {
            public void run() {
                item.commandListener.commandAction(item.defaultCommand, item);
            }
        });
    }

    public static void keyPressed(final int code) throws InterruptedException {
        serially(new Runnable() {
            public void run() {
                MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
            }
        });
    }

    private static void run(final Displayable d, final Command c) throws InterruptedException {
        serially(new Runnable() {
            public void run() {
                d.getCommandListener().commandAction(c, d);
            }
        });
    }

    private static void serially(final Runnable r) throws InterruptedException {
        final Object done = new Object();
        final boolean[] ran = new boolean[1];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } finally {
                    synchronized (done) {
                        ran[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            long until = System.currentTimeMillis() + 10000;
            while (!ran[0] && System.currentTimeMillis() < until) {
                done.wait(100);
            }
        }
        assertTrue("the event thread ran it", ran[0]);
    }

    /** The MIDlet has ended when the emulator's launcher has taken its place. */
    public static boolean ended() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m == null || !m.getClass().getName().equals("StreamingVideo")) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** A class of the running MIDlet, as the emulator's class loader holds it. */
    public static Class midletClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    public static Object get(Object target, String field) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(target instanceof Class ? null : target);
    }

    public static void set(Class c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a static method of the running MIDlet's class. */
    public static Object call(String className, String method, Class[] types, Object[] args) throws Exception {
        Method m = midletClass(className).getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    /** The stand-in server on a free port, reached through the proxy settings as the README says. */
    public static HttpServer serve(File folder) throws Exception {
        HttpServer server = (HttpServer) Class.forName("StandInServer").getMethod("start", int.class, File.class)
                .invoke(null, 0, folder);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return server;
    }

    /** Writes a chunked video: a skipped int, the count, then each blank 3GP chunk behind its length. */
    public static void writeChunks(File file, int[] millis) throws IOException {
        file.getParentFile().mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        out.writeInt(0);
        out.writeInt(millis.length);
        for (int i = 0; i < millis.length; i++) {
            byte[] chunk = blank3gp(millis[i]);
            out.writeInt(chunk.length);
            out.write(chunk);
        }
        out.close();
    }

    /** ftyp, moov holding an mvhd of timescale 1000 and the duration, then 1.5 KB of free space. */
    private static byte[] blank3gp(int millis) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(20);
        out.writeBytes("ftyp3gp4");
        out.writeInt(0x200);
        out.writeBytes("3gp4");
        out.writeInt(8 + 108);
        out.writeBytes("moov");
        out.writeInt(108);
        out.writeBytes("mvhd");
        out.write(new byte[12]);
        out.writeInt(1000);
        out.writeInt(millis);
        out.write(new byte[80]);
        out.writeInt(1500);
        out.writeBytes("free");
        out.write(new byte[1492]);
        return bytes.toByteArray();
    }

    public static void deleteTree(File dir) throws IOException {
        if (dir.exists()) {
            try (Stream<java.nio.file.Path> paths = Files.walk(dir.toPath())) {
                paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
    }
}

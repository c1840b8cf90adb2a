/*
 * Stand-in for the phone's video decoder and renderer, which are a device and not rebuilt. It reads
 * a whole 3GP chunk, takes its length from the mvhd box (timescale, duration), and keeps the Player
 * states, the media time and the listeners: END_OF_MEDIA comes when that time has played. Its
 * VideoControl draws nothing.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.media.control.VideoControl;

final class StandInVideoPlayer implements Player, VideoControl {

    private final long duration;
    private final Vector listeners = new Vector();
    private final Timer timer = new Timer(true);
    private int state = UNREALIZED;
    private long mediaTime;
    private long startedAt;
    private TimerTask end;

    StandInVideoPlayer(InputStream stream) throws IOException, MediaException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = stream.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        duration = movieDuration(out.toByteArray());
    }

    /** The duration in microseconds from moov/mvhd, version 0 (32-bit) or 1 (64-bit times). */
    static long movieDuration(byte[] b) throws MediaException {
        int limit = b.length;
        for (int at = 0; at + 8 <= limit;) {
            int size = (int) bytes(b, at, 4);
            String type = new String(b, at + 4, 4);
            if (type.equals("moov")) {
                limit = Math.min(limit, at + size);
                at += 8;
            } else if (type.equals("mvhd") && at + 32 <= limit) {
                boolean wide = b[at + 8] == 1;
                int scaleAt = at + (wide ? 28 : 20);
                long scale = bytes(b, scaleAt, 4);
                long units = bytes(b, scaleAt + 4, wide ? 8 : 4);
                if (scale > 0) {
                    return units * 1000000L / scale;
                }
                break;
            } else if (size >= 8) {
                at += size;
            } else {
                break;
            }
        }
        throw new MediaException("Not a 3GP file with a movie header");
    }

    private static long bytes(byte[] b, int at, int count) {
        long value = 0;
        for (int i = 0; i < count; i++) {
            value = (value << 8) | (b[at + i] & 0xff);
        }
        return value;
    }

    public synchronized void realize() throws MediaException {
        checkOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        if (mediaTime >= duration) {
            mediaTime = 0;
        }
        state = STARTED;
        startedAt = System.currentTimeMillis();
        end = new TimerTask() {
            public void run() {
                reachEnd(this);
            }
        };
        timer.schedule(end, (duration - mediaTime) / 1000);
        send(PlayerListener.STARTED, new Long(mediaTime));
    }

    public synchronized void stop() throws MediaException {
        checkOpen();
        if (state == STARTED) {
            mediaTime = getMediaTime();
            end.cancel();
            state = PREFETCHED;
            send(PlayerListener.STOPPED, new Long(mediaTime));
        }
    }

    private void reachEnd(TimerTask task) {
        Vector targets;
        synchronized (this) {
            if (task != end || state != STARTED) {
                return;
            }
            mediaTime = duration;
            state = PREFETCHED;
            targets = (Vector) listeners.clone();
        }
        // On the timer's thread, after the state changed, as a phone does it: a listener may start
        // this player again.
        for (int i = 0; i < targets.size(); i++) {
            ((PlayerListener) targets.elementAt(i)).playerUpdate(this, PlayerListener.END_OF_MEDIA, new Long(duration));
        }
    }

    public synchronized void deallocate() {
        if (state == STARTED) {
            try {
                stop();
            } catch (MediaException e) {
                // open, so stop does not throw
            }
        }
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state != CLOSED) {
            deallocate();
            state = CLOSED;
            send(PlayerListener.CLOSED, null);
            timer.schedule(new TimerTask() {
                public void run() {
                    timer.cancel();
                }
            }, 0);
        }
    }

    /**
     * Only a closed player is refused here. MMAPI's setMediaTime also throws IllegalStateException
     * on an UNREALIZED player, which this stub seeks without realizing.
     */
    public synchronized long setMediaTime(long now) throws MediaException {
        checkOpen();
        boolean playing = state == STARTED;
        stop();
        mediaTime = Math.max(0, Math.min(now, duration));
        if (playing) {
            start();
        }
        return mediaTime;
    }

    public synchronized long getMediaTime() {
        if (state == STARTED) {
            return Math.min(duration, mediaTime + (System.currentTimeMillis() - startedAt) * 1000);
        }
        return mediaTime;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Gives the chunk's length even after close, where MMAPI throws IllegalStateException.
     */
    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return "video/3gpp";
    }

    /** Each chunk plays once: nothing in the MIDlet loops video. */
    public void setLoopCount(int count) {
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control getControl(String type) {
        return type.endsWith("VideoControl") ? this : null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    /**
     * Returns null for every mode in this stub. In MMAPI, USE_GUI_PRIMITIVE gives a GUI object
     * such as an Item.
     */
    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    /**
     * Showing or hiding changes nothing here, unlike a real VideoControl.
     */
    public void setVisible(boolean visible) {
    }

    private void checkOpen() {
        if (state == CLOSED) {
            throw new IllegalStateException("Player is closed");
        }
    }

    /** Events other than END_OF_MEDIA go out in order on the timer's thread. */
    private void send(final String event, final Object data) {
        final Vector targets = (Vector) listeners.clone();
        timer.schedule(new TimerTask() {
            public void run() {
                for (int i = 0; i < targets.size(); i++) {
                    ((PlayerListener) targets.elementAt(i)).playerUpdate(StandInVideoPlayer.this, event, data);
                }
            }
        }, 0);
    }
}

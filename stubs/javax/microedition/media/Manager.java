/*
 * Stand-in for the phone's media system: MMAPI's Manager. MicroEmulator's own Manager supports no
 * content type and has no video, so this one comes first on the classpath and shadows it. It holds
 * only the members the MIDlet calls. audio/midi goes to the emulator's MIDI player; video/3gpp to
 * StandInVideoPlayer, which keeps time but decodes and draws no picture.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import org.microemu.MIDletBridge;

public final class Manager {

    private static final String MIDI = "audio/midi";
    private static final String VIDEO = "video/3gpp";

    public static String[] getSupportedContentTypes(String protocol) {
        return new String[] {MIDI, VIDEO};
    }

    public static String[] getSupportedProtocols(String contentType) {
        return new String[] {"http", "file"};
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (MIDI.equals(type)) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            player.open(stream, type);
            MIDletBridge.addMediaPlayer(player);
            return player;
        }
        if (VIDEO.equals(type)) {
            return new StandInVideoPlayer(stream);
        }
        throw new MediaException("Unsupported content type " + type);
    }
}

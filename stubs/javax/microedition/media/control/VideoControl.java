/*
 * Stand-in for MMAPI's VideoControl, which MicroEmulator lacks: only the members that PlayerScreen
 * calls. StandInVideoPlayer implements it and draws nothing.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface VideoControl extends Control {

    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setVisible(boolean visible);
}

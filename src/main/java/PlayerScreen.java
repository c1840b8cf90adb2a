import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;

/**
 * Shows one chunk: its video drawn directly on this canvas, the status line and the played time.
 * The screen listens to its player and polls only while it is shown, because a player can be shown
 * again on a new screen and one END_OF_MEDIA must move playback on once.
 */
public final class PlayerScreen extends Canvas implements CommandListener, PlayerListener{
    private Displayable previous;
    private Player player;
    private VideoPlayer videoPlayer;
    private String info;
    private String playedTime = "";
    // The timer of the next poll; null while the screen is hidden.
    private Timer timer;
    // Set by each PollTask run.
    private boolean polling = false;
    // Set once the screen has been hidden, so a later showNotify is a return to it.
    private boolean hidden = false;
    private int pollInterval = 500;

    private Command backCommand = new Command("Back", Command.BACK, 1);
    private Command stopCommand = new Command("Stop", Command.ITEM, 1);
    private Command playCommand = new Command("Play", Command.ITEM, 1);
    private Command rewindCommand = new Command("Rewind", Command.ITEM, 2);
    private Command nextCommand = new Command("Next", Command.ITEM, 2);
    private Command logCommand = new Command("Log", Command.ITEM, 3);

    public PlayerScreen(Displayable prevScreen, Player p, VideoPlayer owner, String infoText){
        previous = prevScreen;
        player = p;
        videoPlayer = owner;
        info = infoText;

        addCommand(backCommand);
        addCommand(stopCommand);
        addCommand(playCommand);
        addCommand(rewindCommand);
        addCommand(nextCommand);
        addCommand(logCommand);
        setCommandListener(this);
    }

    /**
     * Makes the video visible on this canvas, starts the chunk and starts polling.
     */
    public final void show(){
        try{
            VideoControl videoControl = (VideoControl)player.getControl("VideoControl");
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            videoControl.setVisible(true);
            player.start();
        }catch(Exception ex){
            playedTime = ex.toString();
        }
        startPolling();
    }

    public final void commandAction(Command cmd, Displayable disp){
        if(cmd == backCommand){
            videoPlayer.releasePlayers();
            StreamingVideo.display.setCurrent(previous);
        }else if(cmd == stopCommand){
            videoPlayer.stopPlayer();
        }else if(cmd == playCommand){
            videoPlayer.startPlayer();
        }else if(cmd == rewindCommand){
            videoPlayer.rewind();
        }else if(cmd == nextCommand){
            videoPlayer.playNext();
        }else if(cmd == logCommand){
            videoPlayer.showLog(info);
        }
    }

    /**
     * At the end of the chunk, VideoPlayer moves on to the next one.
     */
    public final void playerUpdate(Player p, String event, Object eventData){
        if(PlayerListener.END_OF_MEDIA.equals(event)){
            stopPolling();
            videoPlayer.onFinishedPlaying();
        }
    }

    // Back from an alert, the screen listens and polls again; a chunk that ended meanwhile moves on.
    // The first showNotify can come before show() starts the player, so it never moves on.
    protected final void showNotify(){
        startPolling();
        if(hidden && player.getState() == Player.PREFETCHED && player.getMediaTime() == player.getDuration()){
            playerUpdate(player, PlayerListener.END_OF_MEDIA, null);
        }
    }

    protected final void hideNotify(){
        hidden = true;
        stopPolling();
    }

    /**
     * The listener comes and goes with the polling, so both run only while the screen is shown.
     */
    private synchronized void startPolling(){
        if(timer == null){
            player.addPlayerListener(this);
            timer = new Timer();
            timer.schedule(new PollTask(this), pollInterval);
        }
    }

    private synchronized void stopPolling(){
        if(timer != null){
            player.removePlayerListener(this);
            timer.cancel();
            timer = null;
        }
        polling = false;
    }

    /**
     * The played time of the chunk, "mm:ss".
     */
    private void update(){
        int seconds = (int)(player.getMediaTime() / 1000000);
        playedTime = (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
        repaint();
    }

    protected final void paint(Graphics g){
        int w = getWidth();
        int h = getHeight();
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, w, h);
        g.setColor(255, 255, 255);
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawString(info, 0, h, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(playedTime, w, h, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Static accessors let PollTask reach private state.
     */
    static void setPolling(PlayerScreen screen, boolean value)
    {
        screen.polling = value;
    }

    static void poll(PlayerScreen screen)
    {
        screen.update();
    }

    /**
     * PollTask schedules the next poll on this timer. Each poll gets a new one, because the
     * emulator's MIDP timer never runs a task scheduled from its own thread. Once the screen is
     * hidden, a cancelled timer ends the polling.
     */
    static Timer getTimer(PlayerScreen screen)
    {
        synchronized(screen)
        {
            Timer next = new Timer();
            if(screen.timer == null)
            {
                next.cancel();
            }
            else
            {
                screen.timer.cancel();
                screen.timer = next;
            }
            return next;
        }
    }

    static int getPollInterval(PlayerScreen screen)
    {
        return screen.pollInterval;
    }
}

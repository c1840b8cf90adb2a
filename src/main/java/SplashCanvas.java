/*
 * Full-screen splash that paints a logo and version text on white and schedules a RefreshTask
 * three seconds after each showing. Any key or pointer press leaves at once through openMenu,
 * which cancels the timer, stops and closes the intro player, and builds a VideoMenu with the size
 * from the last paint.
 */
import java.io.IOException;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas
{
    private Image splashImg = null;
    private Timer timer = new Timer();
    /**
     * Size from the most recent paint, passed to VideoMenu; both stay 0 until the first paint.
     */
    private int W, H;
    
    public SplashCanvas(Display display)
    {
        setFullScreenMode(true);
    }
    
    protected final void keyPressed(int keyCode)
    {
        openMenu();
    }

    protected final void paint(Graphics g)
    {
        try
        {
            W = getWidth();
            H = getHeight();

            g.setColor(255, 255, 255);
            g.fillRect(0, 0, W, H);
            
            // A missing resource throws IOException here, so the rest of the drawing is silently
            // skipped.
            splashImg = Image.createImage("/logo.png");
            g.drawImage(splashImg, getWidth()/2, getHeight()/2, Graphics.HCENTER | Graphics.VCENTER);

            g.setFont( Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL ) );

            g.setColor(128, 128, 128);

            g.drawString("StreamingVideo V1.4", getWidth()/2, getHeight()/2 - 40, Graphics.TOP | Graphics.HCENTER);
            g.drawString("www.streamhost.example", getWidth()/2, getHeight(), Graphics.BOTTOM | Graphics.HCENTER);
        }
        catch(IOException ioe){}
    }

    protected final void pointerPressed(int x, int y)
    {
        openMenu();
    }

    protected final void showNotify()
    {
        // Each time the canvas becomes visible, a new task goes onto the shared timer for three
        // seconds later.
        timer.schedule(new RefreshTask(this), 3000L);
    }

    private void openMenu()
    {
        // Cancelling drops any pending task, so the timer does not open the menu a second time
        // after a key press.
        timer.cancel();

        try
        {
            // Failures here, such as a null or already closed intro player, are ignored so that
            // the menu still opens.
            StreamingVideo.introPlayer.stop();
            StreamingVideo.introPlayer.close();
        }
        catch(Exception ex){}
        
        new VideoMenu(W, H);
    }

    // lets the splash timer task leave the splash screen
    static void showMenu(SplashCanvas splash)
    {
        splash.openMenu();
    }
}

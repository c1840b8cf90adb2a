import java.util.TimerTask;

/**
 * Forwards each timer tick to SplashCanvas.showMenu for its screen.
 */
final class RefreshTask extends TimerTask {
    private final SplashCanvas screen;
    
    RefreshTask(SplashCanvas sc) {
        screen = sc;
    }
    
    public final void run() {
        SplashCanvas.showMenu(screen);
    }
}

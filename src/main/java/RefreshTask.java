import java.util.TimerTask;

/**
 * Forwards each timer tick to SplashCanvas.onTimeout for its screen.
 */
final class RefreshTask extends TimerTask {
    private final SplashCanvas screen;
    
    private RefreshTask(SplashCanvas sc) {
        screen = sc;
    }
    
    public final void run() {
        SplashCanvas.onTimeout(screen);
    }
}

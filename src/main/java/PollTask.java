/*
 * Repeating poll step for a PlayerScreen: marks it polling, runs one poll, then schedules a new
 * copy of itself after the screen's interval.
 */
import java.util.TimerTask;

final class PollTask extends TimerTask 
{
    private final PlayerScreen poller;

    PollTask(PlayerScreen poller) 
    {
        this.poller = poller;
    }

    public final void run() 
    {
        PlayerScreen.setPolling(poller, true);

        PlayerScreen.poll(poller); 
        
        // reschedule itself so the screen keeps being polled
        PlayerScreen.getTimer(poller).schedule(new PollTask(poller), PlayerScreen.getPollInterval(poller));
    }
}

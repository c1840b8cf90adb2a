/**
 * Worker run on its own thread that reads one chunk of a VideoPlayer's stream and hands it on.
 * Once the step counter passes the total (e.g. 11 of 10), it marks the player stopped. Otherwise
 * it reads the chunk with loaded cleared. On its first pass it starts playback through
 * advanceStep. Later passes in dual mode only prefetch the idle slot, ready for the next swap. Any
 * Exception or OutOfMemoryError goes to the player's error screen.
 */
final class PlaybackTask
  implements Runnable
{
  private final VideoPlayer owner;

  PlaybackTask(VideoPlayer player)
  {
    owner = player;
  }

  public final void run()
  {
    if (VideoPlayer.getCurrentStep(owner) > VideoPlayer.getTotalSteps(owner))
    {
      VideoPlayer.markStopped(owner, true);
      return;
    }
    try
    {
      VideoPlayer.setLoaded(owner, false);

      VideoPlayer.readDataFor(owner);

      VideoPlayer.setLoaded(owner, true);

      VideoPlayer.incrementStep(owner);

      if (VideoPlayer.isEndReached(owner))
      {
        if (!VideoPlayer.isSinglePlayer(owner))
        {
          int i = (VideoPlayer.getCurrentPlayer(owner) + 1) % 2;
          VideoPlayer.prefetchFor(owner, i);
        }
      }
      else
      {
        VideoPlayer.markEndReached(owner, true);
        if (VideoPlayer.isSinglePlayer(owner))
        {
          VideoPlayer.advanceStep(owner);
          return;
        }
        VideoPlayer.prefetchFor(owner, 0);
        VideoPlayer.advanceStep(owner);
      }
    }
    catch (Exception ex)
    {
      VideoPlayer.reportError(owner, ex);
    }
    catch (OutOfMemoryError ex)
    {
      VideoPlayer.reportError(owner, new Exception("OutOfMemoryError"));
    }
  }
}

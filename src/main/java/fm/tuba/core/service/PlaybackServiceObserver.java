package fm.tuba.core.service;

/**
 * Receives playback lifecycle events; playbackUpdate reports duration, position, downloaded amount
 * and waveform samples.
 */
public interface PlaybackServiceObserver {
    public void playbackStarted();
    public void playbackCompleted();
    public void playbackError(String message);
    public void playbackUpdate(int duration, int position, int downloaded, short[] waveform);
    public void playbackPaused();
    public void playbackPausedByWiFiLoss();
    public void playlistChanged();
}

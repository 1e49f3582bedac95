package fm.tuba.core.service;

/**
 * Receives playback lifecycle events; playbackUpdate reports progress, load percentage and
 * waveform samples.
 */
public interface PlaybackServiceObserver {
    public void playbackStarted();
    public void playbackCompleted();
    public void playbackError(String message);
    public void playbackUpdate(int elapsed, int full, int percentLoaded, short[] waveform);
    public void playbackPaused();
    public void playbackPausedByWiFiLoss();
    public void playlistChanged();
}

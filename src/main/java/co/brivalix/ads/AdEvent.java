/*
 * Carries a snapshot of video playback to the trackers, with the progress and seconds derived from
 * it.
 */
package co.brivalix.ads;

/**
 * The playback state handed to the VAST trackers: the video's URL, position and duration (ms).
 */
public class AdEvent {
    public String url;
    public int position;
    public int duration;

    /**
     * The played fraction, 0 to 1; 0 while the duration is unknown.
     */
    public float getProgress() {
        return duration > 0 ? (float) position / duration : 0;
    }

    public float getElapsedSeconds() {
        // Milliseconds to seconds, for example 1500 gives 1.5.
        return position / 1000.f;
    }
}

/*
 * Plays an ad's linear creative through an Android MediaPlayer that renders into a shared video
 * surface as a scene object. load reads the media URL, sets the stereo and 360 flags from its
 * dot-separated parts, and starts asynchronous preparation. waitForPlayback then blocks until two
 * latches open: one for prepared and one for buffered past a threshold. play restarts from zero
 * with sound. Each update copies the position into the shared playback state, reports it to the
 * VAST tracker and detects stalls, which are published through bufferingStarted, bufferingStopped
 * and stallTimeout.
 */
package co.brivalix.ads;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import co.brivalix.sdk.BrivalixSDK;
import co.brivalix.sdk.graphics.video.VideoResources;
import co.brivalix.sdk.render.RenderObject;
import co.brivalix.sdk.render.Theater;
import co.brivalix.util.EventSignal;
import co.brivalix.util.Stopwatch;
import co.brivalix.vast.VASTException;
import co.brivalix.vast.VastAdTracker;
import co.brivalix.vast.creatives.Creative;
import co.brivalix.vast.creatives.LinearCreative;
import co.brivalix.vast.elements.Button;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

public class AdVideoPlayer extends RenderObject implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
    private static final String DEBUG_VIDEO_PATH = "/data/brivalix/debug.mp4";
    /**
     * Number of consecutive updates with an unchanged position that are tolerated. The 16th such
     * update starts buffering.
     */
    private static final int BUFFER_THRESHOLD = 15;
    public EventSignal bufferingStarted;
    public EventSignal bufferingStopped;
    public EventSignal stallTimeout;
    private VastAdTracker vastAd;
    private AdEvent playbackState;
    private Creative creative;
    private Button skipButton;
    private MediaPlayer mediaPlayer;
    private MediaPlayer.OnCompletionListener completionListener;
    private CountDownLatch preparedLatch;
    private CountDownLatch bufferedLatch;
    private int position;
    /**
     * Default used until load replaces it with the configured preload threshold.
     */
    private int minBufferPercent = 25;
    private boolean started;
    private float progress;
    private int stallFrames = 0;
    private float stallTime = 0;
    private boolean buffering;
    private boolean completed;
    private boolean stereo;
    private boolean is360Video;
    private boolean prepared;
    private int duration;
    private float bufferPercent;
    /**
     * Compared with the position so that resting at the very end is not counted as a stall.
     */
    private long preparedDuration;
    private String videoUrl;

    public AdVideoPlayer() {
        super();
        started = false;
        progress = 0;
        buffering = false;
        completed = false;
        prepared = false;
        bufferingStarted = new EventSignal();
        bufferingStopped = new EventSignal();
        stallTimeout = new EventSignal();
    }

    /**
     * stallTime only accumulates once buffering has been declared. With a 10 s limit, stallTimeout
     * fires on every stalled update after 10 s of buffering. Any update whose position moves
     * resets stallFrames. stallTime is reset only when buffering was on.
     */
    private void updateBuffering(float deltaTime, int lastPosition, int currentPosition) {
        if (lastPosition == currentPosition && currentPosition != preparedDuration) {
            stallFrames++;
            if (stallFrames > BUFFER_THRESHOLD) {
                if (!buffering) {
                    buffering = true;
                    BrivalixSDK.Log.info("Buffering started");
                    bufferingStarted.fire();
                }
                stallTime += deltaTime;
                if (stallTime > BrivalixSDK.GetCurrentConfiguration().getMaxBufferingTime()) {
                    stallTimeout.fire();
                }
            }
        } else {
            stallFrames = 0;
            if (buffering) {
                buffering = false;
                stallTime = 0;
                BrivalixSDK.Log.info("Buffering stopped");
                bufferingStopped.fire();
            }
        }
    }

    private boolean checkStereoTag(String videoSource) {
        boolean stereo = false;
        String[] levels = videoSource.split("\\.");

        for (String component : levels) {
            if (component.equals("stereo"))
                stereo = true;
        }
        return stereo;
    }

    /**
     * Same whole-part matching as the stereo check, for a part equal to "360".
     */
    private boolean check360Tag(String videoSource) {
        boolean is360 = false;
        String[] levels = videoSource.split("\\.");

        for (String component : levels) {
            if (component.equals("360"))
                is360 = true;
        }
        return is360;
    }

    @Override
    public void update(float deltaTime) {
        // Active only between play and completion. lastPosition is read before the shared state is
        // overwritten. progress is a float division, for example 7500 / 30000 = 0.25, so a zero
        // duration gives infinity or NaN rather than an exception.
        if (started && !completed) {
            int lastPosition = playbackState.position;
            position = mediaPlayer.getCurrentPosition();
            playbackState.position = position;
            progress = (float) position / duration;
            onProgressTick();
            vastAd.trackAdViewed(playbackState);
            updateBuffering(deltaTime, lastPosition, position);
        }
    }

    public void setCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    @Override
    public void attach(Theater renderer) {
        // The surface is set when the renderer attaches this object, so load must already have
        // created the player.
        super.attach(renderer);
        mediaPlayer.setSurface(VideoResources.getSurface());
    }

    /**
     * Both latches are recreated for each load. The buffering listener is not installed here, and
     * the info listener is installed only in onPrepared. Any failure in setDataSource or
     * prepareAsync surfaces as a VASTException.
     */
    public void load(VastAdTracker ad, Context context) throws VASTException {
        minBufferPercent = BrivalixSDK.GetCurrentConfiguration().getAdPreloadThreshold();
        started = false;
        vastAd = ad;
        LinearCreative currentCreative = ad.getLinearCreative();
        if (currentCreative == null)
            throw new VASTException("No creative found", null);
        this.creative = currentCreative;
        preparedLatch = new CountDownLatch(1);
        bufferedLatch = new CountDownLatch(1);
        String videoSource = currentCreative.getMediaUrl();
        skipButton = (Button) ad.getCreativeByType(Button.SKIP_BUTTON);
        stereo = checkStereoTag(videoSource);
        is360Video = check360Tag(videoSource);
        playbackState = new AdEvent();
        playbackState.url = videoSource;
        playbackState.position = 0;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        BrivalixSDK.Log.info("Ad video URL:" + videoSource);
        try {
            mediaPlayer.setDataSource(videoSource);
            videoUrl = videoSource;
            // The stopwatch starts just before prepareAsync, so it times preparation from its
            // request.
            BrivalixSDK.Ads.GetCurrentTransactionDetails().videoLoadStopwatch = new Stopwatch();
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException e) {
            throw new VASTException("Invalid media file", e);
        } catch (SecurityException e) {
            throw new VASTException("Invalid media file", e);
        } catch (IllegalStateException e) {
            throw new VASTException("Invalid media file", e);
        } catch (IOException e) {
            throw new VASTException("Invalid media file", e);
        }
    }

    public float getBufferPercent() {
        return bufferPercent;
    }

    public boolean isBuffering() {
        return buffering;
    }

    public boolean isStereo() {
        return stereo;
    }

    public boolean is360() {
        return is360Video;
    }

    public boolean isCompleted() {
        return completed;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Nulling the player makes a second release a no-op.
     */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Only the first call acts. It pauses and seeks to 0 to undo the muted priming done in
     * waitForPlayback, then unmutes. duration is read after start.
     */
    public void play() {
        if (!started) {
            started = true;
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
            mediaPlayer.setVolume(1, 1);//Un-mute
            position = 0;
            playbackState.position = 0;
            mediaPlayer.start();
            duration = mediaPlayer.getDuration();
        }
    }

    /**
     * The skip button's offset, in seconds, takes precedence over the creative's own skip offset.
     * For example, 5.5 becomes 5500 ms, and the int cast truncates fractions. The value -1 means
     * not skippable, which is also the result before load sets a creative.
     */
    public int getSkipOffsetMs() {
        int offset = -1;
        if (creative instanceof LinearCreative) {
            if (skipButton != null)
                offset = (int) (skipButton.offset * 1000);
            else {
                LinearCreative linearCreative = (LinearCreative) creative;
                if (!linearCreative.hasSkipOffset)
                    offset = -1;
                else
                    offset = linearCreative.skipOffsetSeconds * 1000;
            }
        }
        return offset;
    }

    public float getProgress() {
        return progress;
    }

    /**
     * With an offset of 5000 ms, position 4999 gives false and 5000 gives true. Position only
     * advances inside update.
     */
    public boolean isSkippable() {
        int skipOffset = getSkipOffsetMs();
        if (skipOffset < 0)
            return false;
        return position >= skipOffset;
    }

    /**
     * Empty hooks that subclasses can override to react to progress and to playback stops.
     */
    public void onProgressTick() {
    }

    public void onPlaybackStopped() {
    }

    public void pausePlayback() {
        mediaPlayer.pause();
        onPlaybackStopped();
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        BrivalixSDK.Log.info("onBuffering:" + percent);
        // percent runs from 0 to 100, so 40 becomes 0.4. The latch opens only when percent is
        // strictly above the threshold: with 25, 25 waits and 26 releases. The field is copied to
        // a local because waitForPlayback nulls it after the wait.
        bufferPercent = (float) percent / 100.f;
        CountDownLatch latch = bufferedLatch;
        if (latch != null && percent > minBufferPercent)
            latch.countDown();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The mute and completed flag stop update from tracking further. Completion is reported to
        // the tracker before the optional listener.
        mediaPlayer.setVolume(0, 0);//Mute
        completed = true;
        vastAd.trackComplete(playbackState);
        if (completionListener != null)
            completionListener.onCompletion(mp);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Opens both latches so a blocked waitForPlayback returns, and its prepared check then
        // stops early. Returning true tells MediaPlayer the error was handled, so onCompletion is
        // not called for it.
        BrivalixSDK.Log.error("Error loading media file");
        prepared = false;
        preparedLatch.countDown();
        if (bufferedLatch != null)
            bufferedLatch.countDown();
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                // The muted priming in waitForPlayback is not the ad being shown.
                if (started) {
                    vastAd.trackAd(playbackState);
                    vastAd.trackStart(playbackState);
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The info listener is attached only now. The latch is counted down last so the waiting
        // thread sees prepared and the duration already set.
        preparedDuration = mediaPlayer.getDuration();
        playbackState.duration = (int) preparedDuration;
        prepared = true;
        mediaPlayer.setOnInfoListener(this);
        preparedLatch.countDown();
    }

    /**
     * Blocks the caller until the video is prepared and buffered. It starts playback muted, waits
     * until it is actually playing, then seeks and pauses until it stops, so buffering begins
     * without audible output. The buffering listener is attached only after that. A player that
     * failed to prepare returns at once, with isPrepared false. An interrupt ends the wait and
     * stays set on the thread.
     */
    public void waitForPlayback() {
        BrivalixSDK.Log.debug("LoadingDebug:Starting wait for prepare");
        try {
            preparedLatch.await();
            if (!prepared)
                return;
            BrivalixSDK.Log.debug("LoadingDebug:Prepared");
            mediaPlayer.setVolume(0, 0); //Mute the video.
            mediaPlayer.start();
            // Polls every millisecond until the muted start takes effect.
            while (!mediaPlayer.isPlaying()) {
                Thread.sleep(1);
            }
            // Repeats the pause until the player reports it has stopped. The seeks keep the
            // position at zero for the later play.
            while (mediaPlayer.isPlaying()) {
                mediaPlayer.seekTo(0);
                mediaPlayer.pause();
                mediaPlayer.seekTo(0);
            }
            mediaPlayer.setOnBufferingUpdateListener(this);
            BrivalixSDK.Log.debug("LoadingDebug:Starting wait for Buffered");
            bufferedLatch.await();
            BrivalixSDK.Log.debug("LoadingDebug:Buffered");
            // Clearing the latch lets later buffering updates and errors skip it.
            bufferedLatch = null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

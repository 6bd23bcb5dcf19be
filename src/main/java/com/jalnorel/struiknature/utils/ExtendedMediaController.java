/*
 * A controller view that owns its own buttons and seek bar and drives a MediaPlayerControl
 * supplied later through setMediaPlayer. Every action does nothing while no player is set. show
 * makes it visible and starts a self-reposting runnable that refreshes the bar and both times once
 * a second until the controller is hidden. An optional timeout posts the hide runnable. The seek
 * bar maps 0..max onto 0..duration in both directions.
 */
package com.jalnorel.struiknature.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.jalnorel.struiknature.R;

import java.util.Locale;

/**
 * A media controller that lives inside its anchor: play/pause, stop, repeat and a seek bar with
 * the current time and the duration.
 */
public class ExtendedMediaController extends FrameLayout {

    /**
     * Positions and durations are in milliseconds, as formatTime divides by 1000.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        void stop();

        void prepare();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        boolean isReady();

        boolean isRepeat();

        void toggleRepeat();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();
    }

    /**
     * Refresh period of updateProgress, in milliseconds.
     */
    private static final int PROGRESS_INTERVAL = 1000;

    private MediaPlayerControl player;
    private final ImageButton pausePlay;
    private final ToggleButton repeat;
    private final SeekBar progress;
    private final TextView currentTime;
    private final TextView endTime;
    /**
     * True between show and hide. updateProgress reposts itself only while it is set, and
     * setShowing also removes any pending run, so hiding ends the loop at once.
     */
    private boolean showing;

    private final Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            setProgress();
            if (showing)
                postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    /**
     * Kept as one instance so that removeCallbacks in show can cancel an earlier timeout by
     * identity.
     */
    private final Runnable hide = () -> setShowing(false);

    public ExtendedMediaController(Context context) {
        super(context);
        // attachToRoot true puts the layout's views under this FrameLayout, which lets the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.media_controller, this, true);
        pausePlay = findViewById(R.id.media_play_pause);
        repeat = findViewById(R.id.media_repeat);
        progress = findViewById(R.id.media_progress);
        currentTime = findViewById(R.id.media_time_current);
        endTime = findViewById(R.id.media_time);

        pausePlay.setOnClickListener(v -> doPauseResume());
        findViewById(R.id.media_stop).setOnClickListener(v -> {
            if (player != null)
                player.stop();
        });
        repeat.setOnClickListener(v -> {
            if (player != null)
                player.toggleRepeat();
            // The toggle checks itself on click. updateRepeat then resets it from the player, so
            // the mark follows isRepeat and stays off when there is no player.
            updateRepeat();
        });
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
                if (fromUser && player != null) {
                    // Only user drags seek. setProgress's own updates arrive with fromUser false,
                    // so they never loop back into seekTo. Example: duration 240000, max 1000,
                    // value 250 gives 60000 ms. The long cast keeps duration*value from
                    // overflowing int.
                    int position = (int) ((long) player.getDuration() * value / progress.getMax());
                    player.seekTo(position);
                    currentTime.setText(formatTime(position));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Starts with the bar and both times at zero and the play icon showing.
        stop();
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        // Both buttons are refreshed at once, since the new player may already be playing or
        // repeating.
        this.player = player;
        updatePausePlay();
        updateRepeat();
    }

    /**
     * Places the controller inside anchor, leaving any earlier parent.
     */
    public void setAnchorView(ViewGroup anchor) {
        // The controller must leave its old parent first, because addView throws for a view that
        // already has a parent.
        if (getParent() instanceof ViewGroup)
            ((ViewGroup) getParent()).removeView(this);
        anchor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        pausePlay.setEnabled(enabled);
        // The stop button is not kept in a field, so it is looked up again here.
        findViewById(R.id.media_stop).setEnabled(enabled);
        repeat.setEnabled(enabled);
        progress.setEnabled(enabled);
    }

    /**
     * Shows the controller for timeout milliseconds; 0 shows it until it is hidden.
     */
    public void show(int timeout) {
        setShowing(true);
        updatePausePlay();
        // Cancels the hide from any earlier show. Example: show(0) after show(3000) keeps the
        // controller up with no timeout.
        removeCallbacks(hide);
        if (timeout > 0)
            postDelayed(hide, timeout);
    }

    private void setShowing(boolean show) {
        showing = show;
        setVisibility(show ? VISIBLE : GONE);
        // Removing before posting keeps a single refresh loop running, even when show is called
        // repeatedly.
        removeCallbacks(updateProgress);
        if (show)
            post(updateProgress);
    }

    public void updatePausePlay() {
        // Shows the play icon when there is no player.
        boolean playing = player != null && player.isPlaying();
        pausePlay.setImageResource(playing ? R.drawable.ic_media_pause : R.drawable.ic_media_play);
    }

    private void updateRepeat() {
        repeat.setChecked(player != null && player.isRepeat());
    }

    /**
     * Resets the controller's own views; the player is left as it is.
     */
    public void stop() {
        progress.setProgress(0);
        currentTime.setText(formatTime(0));
        endTime.setText(formatTime(0));
        updatePausePlay();
    }

    public void doPauseResume() {
        if (player == null)
            return;
        if (player.isPlaying())
            player.pause();
        else
            player.start();
        // The icon is read back from the player after the call instead of being assumed.
        updatePausePlay();
    }

    private void setProgress() {
        if (player == null)
            return;
        int position = player.getCurrentPosition();
        int duration = player.getDuration();
        // Example: max 1000, position 30000, duration 120000 gives 250. A duration of 0 or less
        // gives 0 and avoids dividing by zero.
        progress.setProgress(duration > 0 ? (int) ((long) progress.getMax() * position / duration) : 0);
        currentTime.setText(formatTime(position));
        endTime.setText(formatTime(duration));
    }

    private static String formatTime(int millis) {
        // Example: 125999 ms is 125 s, which gives "2:05". Minutes are not folded into hours, so
        // 3600000 gives "60:00".
        int seconds = millis / 1000;
        return String.format(Locale.ENGLISH, "%d:%02d", seconds / 60, seconds % 60);
    }
}

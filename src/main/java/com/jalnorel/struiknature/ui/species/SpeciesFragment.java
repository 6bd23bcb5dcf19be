/*
 * Shows one species looked up by the barcode passed in arguments or saved state, and plays its
 * audio tracks. loadSpecies finds the Master row ID, builds a DataEntity, then fills the action
 * bar, image and track list. It also hands this fragment to an ExtendedMediaController as its
 * player control. The controller calls back through the MediaPlayerControl methods, while
 * MediaPlayer callbacks report prepare, completion and error. Shared flags (mediaBusy,
 * mediaStarted, isPrepared) plus the saved-state keys "ISBC", "MediaBusy", "CurrentMedia" and
 * "CurrentMediaPosition" carry playback across pauses and recreation.
 */
package com.jalnorel.struiknature.ui.species;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.jalnorel.struiknature.R;
import com.jalnorel.struiknature.data.DataEntity;
import com.jalnorel.struiknature.data.MediaEntity;
import com.jalnorel.struiknature.ui.adapters.TwoLineIconArrayAdapter;
import com.jalnorel.struiknature.utils.CustomWebViewClient;
import com.jalnorel.struiknature.utils.DataUtils;
import com.jalnorel.struiknature.utils.ExtendedMediaController;
import com.jalnorel.struiknature.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SpeciesFragment extends Fragment implements ExtendedMediaController.MediaPlayerControl, MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Tag for the log line written when loading a species fails.
     */
    private static String TAG = SpeciesFragment.class.getSimpleName();

    private DataEntity entity;
    private String barcode;

    /**
     * The track being played or last chosen, compared by ID against list entries to pick icons.
     */
    private MediaEntity currentMedia;
    private int currentMediaIndex;
    private List<MediaEntity> tracks;
    private TwoLineIconArrayAdapter<MediaEntity> tracksAdapter;
    private MediaPlayer player;
    /**
     * Held open while the player reads from it, and closed before a new one is opened, on
     * completion, on error and in release.
     */
    private AssetFileDescriptor fileDescriptor;
    /**
     * Playback offset in milliseconds restored from saved state; onPrepared seeks to it once and
     * then clears it.
     */
    private int mediaPosition;
    private ExtendedMediaController mediaController;
    /**
     * mediaBusy means audio should be playing and survives recreation; mediaStarted tells start()
     * whether a source is already set; isPrepared gates position and duration queries.
     */
    private boolean mediaBusy, mediaStarted, isRepeat, isPrepared;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getActivity() == null)
            return;

        // Saved state takes priority over arguments; both carry the barcode under the same "ISBC"
        // key.
        Bundle args = savedInstanceState == null ? getArguments() : savedInstanceState;
        if (args != null) {
            this.barcode = args.getString("ISBC");
        } else invalid();

        tracks = new ArrayList<>();
        // The player is released and set to null in onDestroy, so later callbacks check it for
        // null.
        player = new MediaPlayer();

        mediaController = new ExtendedMediaController(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);

        return inflater.inflate(R.layout.fragment_species, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        WebView webView = view.findViewById(R.id.advert);
        if (webView != null) {
            webView.setWebViewClient(new CustomWebViewClient(getActivity()));
            webView.getSettings().setUseWideViewPort(false);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadUrl("https://www.publisher.example/androidads.html");
        }

        // Load species
        loadSpecies(barcode);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This only pauses when a species is loaded and audio is active. mediaBusy stays set, so
        // onResume and a recreated fragment carry on with the track.
        if (entity != null && mediaBusy) {
            pause();
            mediaBusy = true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (entity != null && mediaBusy)
            start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        release();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putString("ISBC", this.barcode);
        outState.putBoolean("MediaBusy", mediaBusy);
        // Position is saved only while audio is busy; the index equals the track ID because
        // loadAudioTracks numbers tracks by list position.
        if (currentMedia != null && mediaBusy) {
            outState.putInt("CurrentMedia", tracks.indexOf(currentMedia));
            outState.putInt("CurrentMediaPosition", player.getCurrentPosition());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        // This runs after onViewCreated, so tracks has already been reloaded and the saved index
        // points into the same ordering; onPrepared applies the restored position.
        if (savedInstanceState != null) {
            mediaBusy = savedInstanceState.getBoolean("MediaBusy", false);
            if(savedInstanceState.containsKey("CurrentMedia") && tracks.size() > 0) {
                currentMedia = tracks.get(savedInstanceState.getInt("CurrentMedia"));
                currentMediaIndex = savedInstanceState.getInt("CurrentMedia");
            }
            if(savedInstanceState.containsKey("CurrentMediaPosition"))
                mediaPosition = savedInstanceState.getInt("CurrentMediaPosition");
        }
        super.onViewStateRestored(savedInstanceState);
    }

    /**
     * Any failure here, including a barcode with no matching row, ends in the invalid toast; the
     * cursor is closed in every case.
     */
    private void loadSpecies(String barcode) {
        if (TextUtils.isEmpty(barcode)) {
            invalid();
            return;
        }

        Cursor cursor = null;
        try {
            cursor = DataUtils
                    .getGlobalDatabaseHelper(getActivity())
                    .getDatabase()
                    .rawQuery("SELECT ID FROM [Master] WHERE BarcodeID = ?;", new String[]{barcode});
            if (cursor != null) {
                // If no row matches, reading column 0 throws and the catch below reports the
                // barcode as invalid.
                cursor.moveToFirst();
                entity = new DataEntity(getContext(), cursor.getInt(0), StringUtils.getArray(new String[]{"CommonName", "ScientificName", "CallType"}));
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(entity.getValue("CommonName"));
                ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(entity.getValue("ScientificName"));

                try {
                    ImageView imageView = getView().findViewById(R.id.image);
                    // Image resource at index 0; image errors are swallowed so the audio tracks
                    // still load.
                    byte[] imageBytes = entity.getResource("I", 0);
                    if (imageBytes != null)
                        imageView.setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
                } catch (Exception ignore) {}

                loadAudioTracks();

                mediaController.setMediaPlayer(this);
                mediaController.setAnchorView((ViewGroup) getView().findViewById(R.id.frame));
                // With no tracks the controller is shown but disabled.
                mediaController.setEnabled(tracks.size() > 0);
                mediaController.show(0);

                // The first track is prepared right away, while mediaStarted stays false until a
                // tap or start() sets it.
                if (tracks.size() > 0) {
                    currentMedia = tracks.get(0);
                    currentMediaIndex = 0;
                    startMedia(currentMedia);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            invalid();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Builds the adapter and click handler once per view; updateAudioTracks later refreshes the
     * same adapter in place.
     */
    private void loadAudioTracks() {
        if (getView() == null)
            return;
        tracks.clear();
        List<MediaEntity> mediaEntities = entity.getResources("A");
        // IDs are reset to list positions, so ID equality identifies a track and matches the saved
        // index.
        for (int i = 0; i < mediaEntities.size(); i++)
            mediaEntities.get(i).ID = i;
        tracks.addAll(mediaEntities);

        int[] icons = new int[tracks.size()];
        for (int i = 0; i < tracks.size(); i++) {
            // Only the current track shows a pause icon, and only while the player is actually
            // playing.
            if (isPlaying() && currentMedia != null && currentMedia.ID == tracks.get(i).ID)
                icons[i] = R.drawable.ic_media_pause;
            else
                icons[i] = R.drawable.ic_media_play;
        }

        boolean[] selected = new boolean[tracks.size()];
        // Selection relies on MediaEntity.equals against currentMedia, which is null before any
        // track is chosen.
        for (int i = 0; i < tracks.size(); i++)
            selected[i] = tracks.get(i).equals(currentMedia);

        tracksAdapter = new TwoLineIconArrayAdapter<>(getContext(), R.layout.twoline_icon_list_item, R.id.text1, R.id.text2, R.id.icon, tracks, icons, selected);
        ListView list = getView().findViewById(R.id.list);
        list.setAdapter(tracksAdapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            try {
                MediaEntity tappedEntity = tracks.get(position);
                // Tapping the current track does nothing; its pause and resume go through the
                // controller instead.
                if ((currentMedia != null) &&
                    (tappedEntity.ID == currentMedia.ID))
                    return;

                // Setting mediaStarted first makes later start() calls resume the player instead
                // of preparing again.
                mediaStarted = true;
                currentMediaIndex = position;
                startMedia(tappedEntity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Returns early before loadAudioTracks has created the adapter, which happens when stop() runs
     * during release before any view exists.
     */
    private void updateAudioTracks() {
        if (getView() == null || tracksAdapter == null)
            return;
        tracks.clear();
        List<MediaEntity> mediaEntities = entity.getResources("A");
        for (int i = 0; i < mediaEntities.size(); i++)
            mediaEntities.get(i).ID = i;
        tracks.addAll(mediaEntities);

        int[] icons = new int[tracks.size()];
        for (int i = 0; i < tracks.size(); i++) {
            if (isPlaying() && currentMedia != null && currentMedia.ID == tracks.get(i).ID)
                icons[i] = R.drawable.ic_media_pause;
            else
                icons[i] = R.drawable.ic_media_play;
        }

        boolean[] selected = new boolean[tracks.size()];
        for (int i = 0; i < tracks.size(); i++)
            selected[i] = tracks.get(i).equals(currentMedia);

        tracksAdapter.updateItems(tracks, icons, selected);
    }

    /**
     * Only informs the user; the fragment stays shown with whatever loaded.
     */
    private void invalid() {
        Toast toast = Toast.makeText(getContext(), "Could not find a species for that barcode", Toast.LENGTH_LONG);
        toast.show();
    }

    private void startMedia(MediaEntity media) {
        currentMedia = media;
        prepareMedia();
    }

    /**
     * Switches the player to currentMedia and prepares it asynchronously; playback begins from
     * onPrepared through the controller.
     */
    private void prepareMedia() {
        if ((entity == null) || (currentMedia == null))
            return;
        try {
            // reset returns the player to its idle state, which setDataSource requires; a failure
            // here is logged and preparation continues.
            try { player.reset(); } catch (Exception ex) { ex.printStackTrace(); }

            if (fileDescriptor != null)
                fileDescriptor.close();
            fileDescriptor = entity.getAssetFileDescriptor(currentMedia);
            // Each track is a slice of one asset, e.g. asset offset 1000, Start 200, Length 5000
            // reads bytes 1200 to 6199.
            player.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset() + currentMedia.Start, currentMedia.Length);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);

            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            // Warns when the music stream volume is 0 or 1, without blocking playback.
            if (audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) <= 1)
                Toast.makeText(getContext(), "Please turn your volume up", Toast.LENGTH_LONG).show();

            isPrepared = true;
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * stop clears flags and resets the player before release; nulling player makes later control
     * calls no-ops.
     */
    private void release() {
        try {
            if (player != null) {
                stop();
                player.release();
                player = null;
            }
            if (fileDescriptor != null)
                fileDescriptor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // MediaPlayer Specific

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public void prepare() {}

    @Override
    public boolean isRepeat() {
        return isRepeat;
    }

    @Override
    public void toggleRepeat() {
        if (player != null)
            player.setLooping(isRepeat = !isRepeat);
    }

    @Override
    public boolean isReady() {
        if (player == null)
            return false;

        return isPrepared;
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 until prepared, so the controller never queries an unprepared player.
        return ((player != null) && isPrepared) ? player.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        int duration = 0;
        // Any exception from getDuration is swallowed and reported as 0.
        if ((player != null) && isPrepared)
            try {
                duration = player.getDuration();
            } catch (Exception e) {}

        return duration;
    }

    @Override
    public boolean isPlaying() {
        return (player != null) && (player.isPlaying());
    }

    @Override
    public void pause() {
        // Clears mediaBusy, which is why onPause sets it back after calling this method.
        if (mediaController != null) {
            player.pause();
            mediaController.updatePausePlay();
            mediaBusy = false;
            updateAudioTracks();
        }
    }

    @Override
    public void seekTo(int pos) {
        if(player != null)
            player.seekTo(pos);
    }

    @Override
    public void start() {
        if (player != null) {
            // After a stop the source has been reset, so the current track is prepared again;
            // otherwise the paused player simply resumes.
            if (!mediaStarted) {
                mediaStarted = true;
                startMedia(currentMedia);
            } else {
                player.start();
                mediaController.updatePausePlay();
            }

            // Marks audio as busy, so onPause and onSaveInstanceState keep the track and its
            // position.
            mediaBusy = true;
            updateAudioTracks();
        }
    }

    @Override
    public void stop() {
        try {
            // Flags are cleared before touching the player, so a failure below still leaves
            // start() set to re-prepare.
            mediaStarted = false;
            mediaBusy = false;
            isPrepared = false;
            if (player != null) {
                player.stop();
                // reset leaves the player idle, ready for the next setDataSource in prepareMedia.
                player.reset();
            }
            if (mediaController != null)
                mediaController.stop();
            updateAudioTracks();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Volume and looping are reapplied here because reset clears them for each new source.
        player.setVolume(1, 1);
        player.setLooping(isRepeat);

        isPrepared = true;
        // Applies a position restored from saved state once; a value of 0 means start from the
        // beginning.
        if (mediaPosition > 0) {
            player.seekTo(mediaPosition);
            mediaPosition = 0;
        }

        mediaController.doPauseResume();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Closes the track's descriptor and stops, leaving the list icons back on play.
        try {
            if (fileDescriptor != null)
                fileDescriptor.close();
            stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        try {
            if (fileDescriptor != null)
                fileDescriptor.close();
            stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Returning false makes MediaPlayer also call onCompletion, which repeats the same
        // cleanup.
        return false;
    }
}

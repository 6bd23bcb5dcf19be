/*
 * Represents one record loaded by id, with its database fields, its list of media resources and a
 * player for its audio tracks. The constructor first checks that external storage is mounted and
 * finds the record's DataMapEntry. It then reads the ID and any requested columns from the Master
 * table into a string table and calls the subclass's openMediaRecord to fill the media list,
 * throwing if any step fails. Audio playback slices tracks out of the subclass's descriptor,
 * tracks the current track and pause state, and reports changes to an optional listener. The same
 * player is exposed through MediaController.MediaPlayerControl.
 */
package com.jalnorel.struiknature.data;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.widget.MediaController;

import com.jalnorel.struiknature.utils.DataUtils;
import com.jalnorel.struiknature.utils.MediaVector;
import com.jalnorel.struiknature.utils.OnAudioChangeListener;
import com.jalnorel.struiknature.utils.StringUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public abstract class BaseDataEntity implements MediaController.MediaPlayerControl {

    private Context mContext;
    /**
     * Filled by openMediaRecord; hasResource and getResources(type) search it by Type.
     */
    private MediaVector mResources = new MediaVector();

    private DataMapEntry mEntry;

    /**
     * Keyed by the requested field names; fields that were not requested give null from getValue.
     */
    private Hashtable<String, String> values;

    /**
     * One player per entity, released only in finalize.
     */
    private final MediaPlayer player = new MediaPlayer();
    public OnAudioChangeListener audioChangeListener;
    /**
     * Track number that playAudio() plays and that pause, resume and stop pass to the listener.
     */
    private int currentAudioIndex = 0;
    /**
     * Set only by pauseAudio, so that playAudio(n) on the same track resumes instead of reloading;
     * stop, completion and error clear it.
     */
    private boolean isPaused = false;

    private boolean repeatAudio = false;
    private boolean current = false;
    private int id;

    /**
     * Always builds a DataEntity.
     */
    public static BaseDataEntity Get(Context context, int id, List<String> fields) throws Exception {
        return new DataEntity(context, id, fields);
    }

    public BaseDataEntity(Context context, int id, List<String> fields) throws Exception {

        this.mContext = context;

        String extStorageState = Environment.getExternalStorageState();
        // Checked before anything is read, so no database or file access happens when storage is
        // not mounted.
        if (!extStorageState.equals(Environment.MEDIA_MOUNTED)) {
            throw new Exception("No SD card was found, the SD card has not been initialised or the " +
                    "SD card is attached in mass-storage mode and cannot be accessed. Please ensure " +
                    "the SD card is available, intialised and is not in mass-storage mode. Please " +
                    "restart the application.");
        }

        mEntry = DataUtils.getDataMap(context).find(id);

        values = new Hashtable<String, String>();

        if (fields != null) {
            // Column 0 is ID, so cursor column i belongs to fields.get(i - 1). For example, with
            // fields [Name, Family], column 1 maps to Name and column 2 to Family.
            Cursor c = DataUtils.getGlobalDatabaseHelper(context).getDatabase().
                    rawQuery("SELECT ID, " + StringUtils.join(fields, ",") +
                            " FROM Master WHERE ID = " + id, null);
            c.moveToFirst();
            this.id = c.getInt(0);
            for (int i = 1; i < c.getColumnCount(); i++) {
                String s = c.getString(i);
                // Null and empty values are stored as "(Unknown)", so getValue never returns null
                // for a requested field.
                if (s == null || s.equals(""))
                    s = "(Unknown)";
                values.put(fields.get(i - 1), s);
            }
            c.close();
        } else {
            Cursor c = DataUtils.getGlobalDatabaseHelper(context).getDatabase().
                    rawQuery("SELECT ID FROM Master WHERE ID = " + id, null);
            c.moveToFirst();
            this.id = c.getInt(0);
            c.close();
        }

        // openMediaRecord runs here, before any subclass constructor body, so subclass instance
        // fields are not yet assigned when it runs.
        if (!openMediaRecord())
            throw new Exception("Could not open the resource file for the selected item. " +
                    "The file is either missing or corrupt. Please ensure the file: '" +
                    DataUtils.getResourceLocation(context) + mEntry.getFile() + ".edf'" +
                    " exists. If the file exists it is probably corrupt - in which case," +
                    " please re-download and replace the file.");
    }

    protected abstract boolean openMediaRecord();

    @Override
    protected void finalize() throws Throwable {
        player.release();
        super.finalize();
    }

    protected Context getContext() {
        return mContext;
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    public DataMapEntry getEntry() {
        return mEntry;
    }

    public MediaVector getResources() {
        return mResources;
    }

    /**
     * Types are compared as given. DataEntity stores them in short form through convertType, so
     * callers pass "A", not "audio".
     */
    public boolean hasResource(String type) {
        if (mResources == null || mResources.size() == 0)
            return false;
        for (MediaEntity me : mResources) {
            if (me.Type.equalsIgnoreCase(type))
                return true;
        }
        return false;
    }

    public boolean isRepeatAudio() {
        return repeatAudio;
    }

    public void setRepeatAudio(boolean repeatAudio) {
        this.repeatAudio = repeatAudio;
        if (player != null) {
            // Applying the loop flag to the player at once affects the track that is already
            // playing; playAudio applies it again on prepare.
            player.setLooping(repeatAudio);
            if (audioChangeListener != null)
                audioChangeListener.onRepeatChanged(currentAudioIndex);
        }
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public int getId() {
        return id;
    }

    public String getValue(String key) {
        return values.get(key);
    }

    public void setOnAudioChangeListener(OnAudioChangeListener listener) {
        this.audioChangeListener = listener;
    }

    public List<MediaEntity> getResources(String type) {
        List<MediaEntity> data = new ArrayList<MediaEntity>();

        for (int i = 0; i < mResources.size(); i++) {
            if (mResources.get(i).Type.equalsIgnoreCase(type))
                data.add(mResources.get(i));
        }

        return data;
    }

    /**
     * Maps the four long names to one-letter codes regardless of case and returns anything else
     * unchanged. For example, "Audio" becomes "A", "A" stays "A" and "video" stays "video".
     */
    public static String convertType(String value) {
        if (value.equalsIgnoreCase("image")) {
            return "I";
        } else if (value.equalsIgnoreCase("map")) {
            return "M";
        } else if (value.equalsIgnoreCase("audio")) {
            return "A";
        } else if (value.equalsIgnoreCase("text")) {
            return "T";
        } else {
            return value;
        }
    }

    public abstract byte[] getResource(String type, int number) throws Exception;

    public void playAudio() throws Exception {
        playAudio(currentAudioIndex);
    }

    /**
     * Only selects the track; nothing starts or stops until playAudio() is called.
     */
    public void setCurrentAudio(int number) {
        currentAudioIndex = number;
    }

    public void playAudio(int number) throws Exception {

        final int track = number;

        // While paused on this track it resumes; another number loads that track instead.
        if (player != null && isPaused && number == currentAudioIndex) {
            if (audioChangeListener != null) {
                audioChangeListener.onResume(track);
            }
            player.start();

            return;
        }

        // The index is updated before stopAudio, so the onFinish that stopAudio sends carries the
        // new track number.
        try {
            currentAudioIndex = number;
            stopAudio();

            final MediaEntity me = mResources.findByTypeAndNumber("A", number);

            final AssetFileDescriptor afd  = getAssetFileDescriptor(me);

            if (afd == null)
                return;

            // The track is a slice of the descriptor's file. With a start offset of 1000, me.Start
            // of 200 and me.Length of 5000, the player reads bytes 1200 through 6199.
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset() + me.Start, me.Length);
            // The player holds its own copy of the descriptor from here on.
            afd.close();

            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer player) {
                    // Looping is applied at prepare time, so a repeat setting chosen before
                    // playback takes effect.
                    player.setLooping(repeatAudio);
                    player.start();
                    if (audioChangeListener != null) {
                        audioChangeListener.onStart(track);
                    }
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    try {

                        if (audioChangeListener != null) {
                            audioChangeListener.onFinish(track);
                        }

                        // Clearing the pause state and resetting the player means the next
                        // playAudio call reloads the track instead of resuming it.
                        isPaused = false;
                        afd.close();

                        stopAudio();

                    } catch (Exception e) {

                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer player, int what, int extra) {
                    try {
                        isPaused = false;
                        afd.close();
                        stopAudio();
                    } catch (Exception e) {

                    }
                    // Returning false makes MediaPlayer call the completion listener as well.
                    return false;
                }
            });



            // Synchronous prepare; any failure while loading lands in the catch below and leaves
            // the player reset from stopAudio.
            player.prepare();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void pauseAudio() {

        // Acts only while playing, so a pause on a stopped player leaves isPaused false and the
        // next playAudio reloads.
        if (player != null && (player.isPlaying())) {
            isPaused = true;
            if (audioChangeListener != null) {
                audioChangeListener.onPause(currentAudioIndex);
            }
            player.pause();
        }

    }

    public void resumeAudio() {
        if (player != null && !player.isPlaying()) {
            isPaused = false;
            if (audioChangeListener != null) {
                audioChangeListener.onResume(currentAudioIndex);
            }
            player.start();
        }
    }

    public void stopAudio() {
        if (player != null) {
            player.stop();
            // reset returns the player to its idle state, which setDataSource in playAudio
            // requires.
            player.reset();

            isPaused = false;
            if (audioChangeListener != null) {
                audioChangeListener.onFinish(currentAudioIndex);
            }
        }
    }

    @Override
    public void start() {

        try {
            // Plays currentAudioIndex through playAudio(), so it resumes when paused on that
            // track; exceptions are dropped because the interface method cannot throw.
            playAudio();
        }catch (Exception e){}
    }

    @Override
    public void pause() {
        pauseAudio();
    }

    @Override
    public int getDuration() {
        // Returns 0 whenever the player is not playing, including while paused.
        if(player!=null && player.isPlaying()) {
            return player.getDuration();
        }

        return 0;
    }

    @Override
    public int getCurrentPosition() {

        if(player!=null && player.isPlaying()) {
            return player.getCurrentPosition();
        }

        return 0;
    }

    @Override
    public void seekTo(int pos) {
        if(player!=null) {
            player.seekTo(pos);
        }
    }

    @Override
    public boolean isPlaying() {
        if(player!=null) {
            return player.isPlaying();
        }
        return false;
    }

    @Override
    public int getBufferPercentage() {
        // Data comes from a local descriptor, so no buffering is reported.
        return 0;
    }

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

    /**
     * The descriptor covers the file that holds the track; playAudio adds me.Start to its start
     * offset and limits reading to me.Length.
     */
    public abstract AssetFileDescriptor getAssetFileDescriptor(MediaEntity me) throws Exception;
}

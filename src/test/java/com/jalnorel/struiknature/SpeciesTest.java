/*
 * Robolectric tests of the species page, opened through navigation with a barcode under the "ISBC"
 * key. They check the names in the toolbar, the picture and the track list, then drive the
 * MediaPlayer through the play/pause, repeat and stop buttons, the track rows and the seek bar.
 * The page's views and its private player field are read directly. Each expected data source is
 * worked out by Host.sourceOf from the track's MediaEntity and the expansion file. Further cases
 * cover recreation, replacing the list and the toast for a barcode with no readable species.
 */
package com.jalnorel.struiknature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.jalnorel.struiknature.data.MediaEntity;
import com.jalnorel.struiknature.ui.adapters.TwoLineIconArrayAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SpeciesTest {

    private File expansionFile;
    private ActivityController<MainActivity> controller;

    @Before
    public void startWithSampleData() throws Exception {
        // Kept because track() needs the file to work out where each entry lies.
        expansionFile = Host.placeExpansionFile();
        Host.knowSourcesByOffset();
        controller = Host.start();
    }

    private void open(String barcode) {
        Bundle args = new Bundle();
        args.putString("ISBC", barcode);
        // The same argument key that the scanner passes, so the page is reached the same way as
        // from a scan.
        Navigation.findNavController(controller.get(), R.id.nav_host_fragment).navigate(R.id.nav_species, args);
        // Drains the main looper so that fragment creation and any work it queued have finished
        // before the test looks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment page() {
        // The primary navigation fragment is the page of the current destination.
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    private MediaPlayer player() {
        // Read again on every call, so after recreate it returns the new page's player.
        return ReflectionHelpers.getField(page(), "player");
    }

    /** Where track n of species B0001 (in 1.edf) lies in the expansion file. */
    private DataSource track(int n) throws Exception {
        ListView list = page().getView().findViewById(R.id.list);
        // Builds the expected source from the list's own item, so expected and played tracks
        // follow the same order.
        return Host.sourceOf(expansionFile, (MediaEntity) list.getItemAtPosition(n));
    }

    private View row(int n) {
        ListView list = page().getView().findViewById(R.id.list);
        // Asks the adapter for a fresh row with no convertView, so icons and colours reflect the
        // adapter's current state rather than an old on-screen view.
        return list.getAdapter().getView(n, null, list);
    }

    private int icon(int n) {
        // getCreatedFromResId gives the drawable's resource id, so rows can be compared with
        // R.drawable ids.
        return shadowOf(((ImageView) row(n).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pageShowsNamesPictureAndCallsAndPlaysTheFirst() throws Exception {
        open("B0001");
        assertEquals("Cape Robin-Chat", controller.get().getSupportActionBar().getTitle().toString());
        assertEquals("Cossypha caffra", controller.get().getSupportActionBar().getSubtitle().toString());
        BitmapDrawable picture = (BitmapDrawable) ((ImageView) page().getView().findViewById(R.id.image)).getDrawable();
        assertEquals(24, picture.getBitmap().getWidth());
        ListView list = page().getView().findViewById(R.id.list);
        assertEquals(2, list.getCount());
        assertEquals("Song", ((TextView) row(0).findViewById(R.id.text1)).getText().toString());
        assertEquals("Call", ((TextView) row(1).findViewById(R.id.text1)).getText().toString());
        assertTrue(((View) page().getView().findViewById(R.id.frame)).findViewById(R.id.media_play_pause).isEnabled());
        // Opening the page loads and starts the first track with no user action.
        assertEquals(track(0), shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
        // The playing row shows the pause icon and the other row the play icon.
        assertEquals(R.drawable.ic_media_pause, icon(0));
        assertEquals(R.drawable.ic_media_play, icon(1));
    }

    @Test
    public void controllerAndTrackListDrivePlayback() throws Exception {
        open("B0001");
        View frame = page().getView().findViewById(R.id.frame);
        frame.findViewById(R.id.media_play_pause).performClick();
        assertFalse(player().isPlaying());
        assertEquals(R.drawable.ic_media_play, icon(0));
        frame.findViewById(R.id.media_play_pause).performClick();
        assertTrue(player().isPlaying());
        // The row of the playing track is drawn in the accent colour.
        assertEquals(ContextCompat.getColor(controller.get(), R.color.colorAccent),
                ((TextView) row(0).findViewById(R.id.text1)).getCurrentTextColor());

        ListView list = page().getView().findViewById(R.id.list);
        // Position 1 and id 1 pick the second track; idling lets the player switch to it.
        list.performItemClick(row(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(track(1), shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
        assertEquals(R.drawable.ic_media_pause, icon(1));
        // Moves the looper clock, and with it the shadow player's position, 500 ms forward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        list.performItemClick(row(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the track that is already playing doesn't restart it, so the position stays at
        // 500 ms or more.
        assertTrue(player().getCurrentPosition() >= 500);

        frame.findViewById(R.id.media_repeat).performClick();
        assertTrue(player().isLooping());
        SeekBar seekBar = frame.findViewById(R.id.media_progress);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 750, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Progress 750, set as if by the user, lands the player at 3000 ms in this track.
        assertEquals(3000, player().getCurrentPosition());

        frame.findViewById(R.id.media_stop).performClick();
        // Stop returns the player to IDLE and resets the bar, the elapsed-time label and the row
        // icon.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player()).getState());
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", ((TextView) frame.findViewById(R.id.media_time_current)).getText().toString());
        assertEquals(R.drawable.ic_media_play, icon(1));
    }

    @Test
    public void rotationKeepsSpeciesTrackAndPosition() throws Exception {
        open("B0001");
        ListView list = page().getView().findViewById(R.id.list);
        list.performItemClick(row(1), 1, 1);
        // 1500 ms of playback of the second track before the activity is recreated.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Cape Robin-Chat", controller.get().getSupportActionBar().getTitle().toString());
        assertEquals(track(1), shadowOf(player()).getDataSource());
        assertTrue(player().isPlaying());
        // Track, playing state and position all carry through recreation.
        assertTrue(player().getCurrentPosition() >= 1500);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void trackListShowsAShorterUpdatedList() {
        open("B0001");
        ListView list = page().getView().findViewById(R.id.list);
        MediaEntity first = (MediaEntity) list.getItemAtPosition(0);
        ((TwoLineIconArrayAdapter<MediaEntity>) list.getAdapter()).updateItems(
                Collections.singletonList(first), new int[]{R.drawable.ic_media_play}, new boolean[]{false});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());
        assertEquals(first, list.getItemAtPosition(0));
    }

    @Test
    public void unknownBarcodeOrUnreadableRecordSaysSo() {
        open("Z9999");
        assertEquals("Could not find a species for that barcode", ShadowToast.getTextOfLatestToast());
        // Cleared so the second check can't pass on the first toast.
        ShadowToast.reset();
        // With external storage removed the record can't be read, and the page shows the same
        // toast as for an unknown barcode.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        open("B0001");
        assertEquals("Could not find a species for that barcode", ShadowToast.getTextOfLatestToast());
    }
}

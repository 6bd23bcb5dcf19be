/*
 * Drives the expansion download path under Robolectric. Each test starts MainActivity with the
 * card mounted and no expansion file, then captures its download request. It runs
 * GooglePlayDownloaderActivity from that intent and feeds the result code and intent back to
 * MainActivity by hand. A failure shows an error dialog whose OK closes the app. A file of the
 * right size is accepted and Home opens. Backing out closes the app with no dialog.
 */
package com.jalnorel.struiknature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private MainActivity main;
    private ShadowActivity.IntentForResult download;

    /**
     * Before each test, checks that MainActivity asked for the downloader with request code 9005
     * and the expected size and version extras.
     */
    @Before
    public void startWithoutExpansionFile() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = Host.start().get();
        download = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GooglePlayDownloaderActivity.class.getName(), download.intent.getComponent().getClassName());
        assertEquals(9005, download.requestCode);
        assertEquals(20257L, download.intent.getLongExtra("IDS", 0));
        assertEquals(1, download.intent.getIntExtra("IDV", 0));
    }

    /** Runs the download screen to its end and hands its result to MainActivity. */
    private int runDownloadScreen(boolean backOut) {
        GooglePlayDownloaderActivity screen =
                Robolectric.buildActivity(GooglePlayDownloaderActivity.class, download.intent).setup().get();
        if (backOut)
            screen.onBackPressed();
        // Idling runs any callbacks the screen posted before its result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        int result = shadowOf(screen).getResultCode();
        // receiveResult replays onActivityResult with the screen's code and intent, as the system
        // does once a started-for-result activity finishes.
        shadowOf(main).receiveResult(download.intent, result, shadowOf(screen).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void refusedDownloadShowsTheErrorAndOkClosesTheApp() {
        // With no file present the screen ends with 9006, and MainActivity turns that into the
        // error dialog.
        assertEquals(9006, runDownloadScreen(false));
        Dialog error = Host.dialog("Download Error");
        assertTrue(Host.message(error).contains("licence"));
        ((AlertDialog) error).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void fileInPlaceIsDeliveredOnlyAtItsSize() throws Exception {
        File file = Host.placeExpansionFile();
        // 100 zero bytes at the expected path are not the 20257 bytes requested, so delivery
        // fails.
        Files.write(file.toPath(), new byte[100]);
        assertEquals(9006, runDownloadScreen(false));

        Host.dialog("Download Error").dismiss();
        // Copying the sample again restores the right size. The 9008 that follows sets
        // XAP_Delivered and opens Home.
        Host.placeExpansionFile();
        assertEquals(9008, runDownloadScreen(false));
        assertTrue(main.getSharedPreferences(main.getPackageName(), Context.MODE_PRIVATE).getBoolean("XAP_Delivered", false));
        assertEquals("Home", main.getSupportActionBar().getTitle().toString());
        assertFalse(main.isFinishing());
    }

    @Test
    public void backingOutClosesTheApp() {
        // A cancel closes MainActivity without the error dialog.
        assertEquals(9007, runDownloadScreen(true));
        assertTrue(main.isFinishing());
        assertNull(Host.dialog("Download Error"));
    }
}

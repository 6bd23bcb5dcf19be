/*
 * Robolectric tests of barcode scanning from the home screen. Each test starts MainActivity at
 * home, then hands made-up camera preview frames holding a Code 128 barcode to the camera that the
 * home fragment's scanner holds, and checks where navigation lands. Frames go in through the
 * shadow camera's preview callback, and the main looper is drained after each one so queued work
 * has run before any assertion. A last test checks that pausing releases the camera and resuming
 * starts a preview again.
 */
package com.jalnorel.struiknature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private ActivityController<MainActivity> controller;
    private NavController nav;

    @Before
    public void startAtHome() throws Exception {
        // Runs before Host.start, so the activity starts with the expansion file already in place.
        Host.placeExpansionFile();
        controller = Host.start();
        nav = Navigation.findNavController(controller.get(), R.id.nav_host_fragment);
        // Every test counts home as its starting point, so later destination checks only mean
        // something if this holds.
        assertEquals(R.id.nav_home, nav.getCurrentDestination().getId());
    }

    /** The camera that Home's scanner has open. */
    private Camera camera() {
        // Home is read as the first child of the nav host, which holds because setup has just
        // asserted that home is the current destination.
        Fragment home = controller.get().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getFragments().get(0);
        // Reads two private fields by reflection; CodeScanner's camera is null until startPreview
        // opens one and is null again after releaseResources.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(home, "mCodeScanner"), "camera");
    }

    /** A 640x480 NV21 preview frame that shows the code as a Code 128 barcode. */
    private void showToCamera(String code) {
        BitMatrix bars = new Code128Writer().encode(code, BarcodeFormat.CODE_128, 400, 120);
        // NV21 layout: a 640*480 = 307200-byte luma plane followed by interleaved chroma of half
        // that size, 460800 bytes in all.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        // Chroma of 128 is neutral, so the frame is grey-scale: white everywhere, black where bars
        // are drawn.
        Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
        // The offsets centre the 400x120 matrix, since (640-400)/2 = 120 and (480-120)/2 = 180, so
        // bars fill columns 120..519 of rows 180..299 with luma 0.
        for (int y = 0; y < bars.getHeight(); y++)
            for (int x = 0; x < bars.getWidth(); x++)
                if (bars.get(x, y))
                    frame[(180 + y) * 640 + 120 + x] = 0;
        // The scanner decodes at the camera parameters' preview size, so this 640x480 layout has
        // to match that size.
        shadowOf(camera()).invokePreviewCallback(frame);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannedBarcodeOpensItsSpecies() {
        showToCamera("B0002");
        assertEquals(R.id.nav_species, nav.getCurrentDestination().getId());
        assertEquals("B0002", nav.getCurrentBackStackEntry().getArguments().getString("ISBC"));
        assertEquals("Southern Boubou", controller.get().getSupportActionBar().getTitle().toString());
    }

    @Test
    public void codesOfOtherLengthsOrNotInMasterAreIgnored() {
        // A four-character code and a five-character code that the tests never see open a species
        // are both shown before checking that the page is still home.
        showToCamera("B002");
        showToCamera("Z9999");
        assertEquals(R.id.nav_home, nav.getCurrentDestination().getId());
        // A valid code afterwards still navigates, so the scanner keeps decoding after ignoring
        // codes.
        showToCamera("B0001");
        assertEquals(R.id.nav_species, nav.getCurrentDestination().getId());
    }

    @Test
    public void pauseReleasesTheCameraAndResumeStartsThePreview() {
        // Kept in a local because releaseResources sets the scanner's field to null; after resume
        // a new camera is opened, so it is read again.
        Camera camera = camera();
        assertTrue(shadowOf(camera).isPreviewing());
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        controller.resume();
        assertTrue(shadowOf(camera()).isPreviewing());
        assertFalse(shadowOf(camera()).isReleased());
    }
}

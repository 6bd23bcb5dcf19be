package com.jalnorel.struiknature;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.jalnorel.struiknature.data.MediaEntity;
import com.jalnorel.struiknature.utils.DataUtils;

import org.apache.commons.compress.archivers.zip.ZipFile;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * The host's part of a start: the SD card is mounted, the sample expansion file lies where Google
 * Play puts it, and the person grants the permissions that the app asks for.
 */
public class Host {

    public static final String SAMPLE_EXPANSION = "stubs/main.1.com.jalnorel.struiknature.obb";

    public static File placeExpansionFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File target = new File(DataUtils.getResourceLocation(RuntimeEnvironment.getApplication()));
        target.getParentFile().mkdirs();
        Files.copy(Paths.get(SAMPLE_EXPANSION), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return target;
    }

    /**
     * Media players know each source by its offset in the file, and every source plays for 4 s.
     */
    public static void knowSourcesByOffset() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
    }

    /**
     * The source of a media entry of 1.edf in the expansion file.
     */
    public static DataSource sourceOf(File expansion, MediaEntity media) throws Exception {
        try (ZipFile zip = ZipFile.builder().setFile(expansion).get()) {
            return DataSource.toDataSource("offset " + (zip.getEntry("1.edf").getDataOffset() + media.Start));
        }
    }

    /**
     * Starts MainActivity and grants what it asks for.
     */
    public static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        grantRequestedPermissions(controller.get());
        return controller;
    }

    public static void grantRequestedPermissions(MainActivity activity) {
        var request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            Application app = RuntimeEnvironment.getApplication();
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            java.util.Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String title(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    public static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The showing dialog with that title, or null.
     */
    public static Dialog dialog(String title) {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && title.equals(title(dialog)))
                return dialog;
        return null;
    }
}

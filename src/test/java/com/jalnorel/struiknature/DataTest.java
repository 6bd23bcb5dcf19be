/*
 * Robolectric tests of the data layer against the sample expansion file and the bundled database.
 * They cover an entity reading its record, its media and its audio events, and the failures when
 * the expansion file or the card is missing. They also cover the database copy, recopy on a new
 * version, backup and stored check, and MainActivity refusing a package whose classes.dex does not
 * match. Most tests reach the database through DataUtils, whose caches key on the application.
 */
package com.jalnorel.struiknature;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.jalnorel.struiknature.data.BaseDataEntity;
import com.jalnorel.struiknature.data.DatabaseHelper;
import com.jalnorel.struiknature.utils.DataUtils;
import com.jalnorel.struiknature.utils.OnAudioChangeListener;
import com.jalnorel.struiknature.utils.StringUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DataTest {

    /**
     * Robolectric gives each test its own application, so DataUtils' caches, which compare
     * contexts, are rebuilt for every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Built directly, not through DataUtils' cache, so that one test can open the database at
     * several versions.
     */
    private DatabaseHelper helper(int version) {
        return new DatabaseHelper(app, DataUtils.DATABASE_NAME, DataUtils.DATABASE_NAME, version);
    }

    @Test
    public void entityReadsItsRecordAndMediaAndReportsItsAudio() throws Exception {
        File expansion = Host.placeExpansionFile();
        DataUtils.getGlobalDatabaseHelper(app).createDatabase();
        // Blanks CallType on record 1 so the entity's "(Unknown)" fallback can be checked below.
        DataUtils.getGlobalDatabaseHelper(app).getDatabase().execSQL("UPDATE Master SET CallType = '' WHERE ID = 1");
        // Must run before a player is created, so each data source is recorded as an offset string
        // that sourceOf can rebuild.
        Host.knowSourcesByOffset();

        BaseDataEntity entity = BaseDataEntity.Get(app, 1, StringUtils.getArray(new String[]{"CommonName", "CallType"}));
        assertEquals("Cape Robin-Chat", entity.getValue("CommonName"));
        assertEquals("(Unknown)", entity.getValue("CallType"));
        assertEquals(2, entity.getResources("A").size());
        assertTrue(entity.hasResource("I"));
        byte[] picture = entity.getResource("I", 0);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Arrays.copyOf(picture, 4));

        List<String> heard = new ArrayList<>();
        entity.setOnAudioChangeListener(new OnAudioChangeListener() {
            public void onStart(int track) { heard.add("start " + track); }
            public void onPause(int track) { heard.add("pause " + track); }
            public void onResume(int track) { heard.add("resume " + track); }
            public void onFinish(int track) { heard.add("finish " + track); }
            public void onRepeatChanged(int track) { heard.add("repeat " + track); }
        });
        // Track 1 is the second audio entry. Idling the main looper lets the player's posted
        // callbacks run.
        entity.playAudio(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(entity.isPlaying());
        // The source must be the data offset of 1.edf inside the zip plus the entry's Start, which
        // means the track plays straight out of the expansion file.
        assertEquals(Host.sourceOf(expansion, entity.getResources("A").get(1)), shadowOf(entity.getPlayer()).getDataSource());
        entity.pauseAudio();
        assertFalse(entity.isPlaying());
        entity.resumeAudio();
        entity.setRepeatAudio(true);
        assertTrue(entity.getPlayer().isLooping());
        entity.stopAudio();
        // The recorded order shows that playAudio reports a finish before its start, and that
        // stopAudio ends with a finish.
        assertEquals(List.of("finish 1", "start 1", "pause 1", "resume 1", "repeat 1", "finish 1"), heard);
    }

    @Test
    public void entityNeedsTheExpansionFileAndTheSdCard() throws Exception {
        // The card is mounted but no expansion file is placed yet, so the map lookup fails first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataUtils.getGlobalDatabaseHelper(app).createDatabase();
        assertEquals("Could not find the map resource file.", failureOf(1));
        Host.placeExpansionFile();
        // With the file now in place, removing the card moves the failure on to the SD card check.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(failureOf(1).startsWith("No SD card was found"));
    }

    /**
     * Returns the message of the exception thrown by BaseDataEntity.Get, with a null column list.
     * The test fails if nothing is thrown.
     */
    private String failureOf(int id) {
        try {
            BaseDataEntity.Get(app, id, null);
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("no failure");
        return null;
    }

    @Test
    public void databaseIsCopiedOnceRecopiedForANewVersionAndBackedUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DatabaseHelper first = helper(1);
        // The first creation copies the bundled database and records version 1.
        first.createDatabase();
        assertEquals(1, first.getDatabase().getVersion());
        // Deleting row 3 marks this copy. A recopy at the same version would bring the count back
        // to 3.
        first.getDatabase().execSQL("DELETE FROM Master WHERE ID = 3");
        first.close();
        DatabaseHelper same = helper(1);
        same.createDatabase();
        // 2 rows prove that reopening at version 1 kept the existing file.
        assertEquals(2, DatabaseUtils.queryNumEntries(same.getDatabase(), "Master"));
        same.close();

        DatabaseHelper upgraded = helper(2);
        upgraded.createDatabase();
        // Version 2 replaces the file with a fresh copy, 3 rows again, and records the new
        // version.
        assertEquals(3, DatabaseUtils.queryNumEntries(upgraded.getDatabase(), "Master"));
        assertEquals(2, upgraded.getDatabase().getVersion());

        upgraded.backupDatabase(app);
        File backup = new File(app.getExternalFilesDir(null), DataUtils.DATABASE_NAME);
        // The backup goes to the app's external files directory and must match the database file's
        // length.
        assertEquals(app.getDatabasePath(DataUtils.DATABASE_NAME).length(), backup.length());

        // The first column of Verify's first row holds the stored number. verifyDexCrc accepts it
        // and rejects the value one higher.
        long stored = DatabaseUtils.longForQuery(upgraded.getDatabase(), "SELECT * FROM Verify", null);
        assertTrue(upgraded.verifyDexCrc(stored));
        assertFalse(upgraded.verifyDexCrc(stored + 1));
    }

    @Test
    public void packageWhoseDexDiffersIsRefused() throws Exception {
        Host.placeExpansionFile();
        File apk = File.createTempFile("installed", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write("dex\n035\0 some code".getBytes());
        }
        // Pointing sourceDir at the temporary archive makes the app check it instead of the real
        // package.
        app.getApplicationInfo().sourceDir = apk.getPath();

        MainActivity activity = Host.start().get();
        Dialog alert = Host.dialog(app.getString(R.string.app_verify_alert_title));
        assertNotNull(alert);
        ((AlertDialog) alert).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming the verification alert finishes the activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        MainActivity again = Host.start().get();
        // Dismissing the alert instead also finishes the activity, so neither way out lets the app
        // continue.
        Host.dialog(app.getString(R.string.app_verify_alert_title)).dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.isFinishing());
    }
}

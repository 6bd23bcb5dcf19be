/*
 * Starts the app through a chain of checks and then sets up its navigation drawer and home screen.
 * onCreate builds a one-item list describing the expected expansion file from string resources.
 * initialiseStartup then advances one step per call: it requests missing permissions, otherwise
 * starts the download activity, otherwise initialises the application. Both the permission
 * callback and the download activity's result re-enter this chain. initialiseApplication opens the
 * database once, runs the classes.dex CRC check, wires the drawer to the NavController, shows the
 * what's-new dialog and starts the home fragment's scanner.
 */
package com.jalnorel.struiknature;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.NavDestination;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.XAPKFile;
import com.jalnorel.struiknature.ui.home.HomeFragment;
import com.jalnorel.struiknature.utils.DataUtils;
import com.jalnorel.struiknature.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MainActivity extends AppCompatActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback,
        NavController.OnDestinationChangedListener {

    private static String TAG = "MainActivity";
    public static final boolean IS_DEBUG = false;

    private AppBarConfiguration mAppBarConfiguration;
    /**
     * Because this is a constant true, verifyApplication runs on every call of
     * initialiseApplication.
     */
    private static final boolean isSecured = true;
    /**
     * Holds the single expansion file the app expects; it is built in verifyDownload and passed to
     * Helpers.expansionFilesDelivered.
     */
    private ArrayList<XAPKFile> _xapks;
    /**
     * Parsed from a string resource; if parsing fails it keeps its default of 0, and that 0 goes
     * to both the XAPKFile and the download activity.
     */
    private int _downloadVersion;
    /**
     * Guards the database step so repeat calls of initialiseApplication don't recreate it; it
     * stays false if initialiseDatabase throws, so the next call tries again.
     */
    private boolean appInitialised = false;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult does not compare
     * against it.
     */
    private static final int PERMISSION_REQUESTS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The toolbar exists by now, but the drawer and mAppBarConfiguration are only set up once
        // the chain reaches initialiseApplication.
        verifyDownload();

    }

    /**
     * Handles the result of the expansion download activity: 9007 closes the app,
     * 9006 reports a download error and 9008 marks the expansion files as delivered.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches on resultCode alone; the 9005 request code sent by startDownloadIntent is not
        // checked.
        switch (resultCode) {
            case 9007:

                // After finish(), isFinishing() returns true, so a 9007 result falls into the 9006
                // case but skips the dialog and reaches its break.
                finish();

                // fall through

            case 9006:

                if (!isFinishing()) {
                    // error handling
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Download Error")
                            .setMessage(data.getExtras().getString("IDRE"))
                            .setPositiveButton("OK", (dialog, id) -> finish())
                            .show();
                }
                break;
            case 9008:

                // Records delivery in the package-named preferences file before initialising, so
                // the flag is saved even if initialisation fails.
                getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE)
                        .edit().putBoolean("XAP_Delivered", true).apply();

                initialiseApplication();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////// Custom Methods

    private void verifyDownload() {

        try {
            // A missing or non-numeric resource is logged, and the version keeps its current
            // value.
            _downloadVersion = Integer.parseInt(getString(R.string.download_version));
        } catch (Exception e) {
            e.printStackTrace();
        }

        _xapks = new ArrayList<>();
        long size = Long.parseLong(getString(R.string.download_size));
        _xapks.add(new XAPKFile(true, _downloadVersion, size));

        initialiseStartup();

    }

    /**
     * Each call moves at most one step forward. For example, on a first launch without camera
     * access it requests permissions. Once the user grants them, onRequestPermissionsResult calls
     * back here, finds the expansion file absent and starts the downloader. The downloader's 9008
     * result then leads to initialiseApplication.
     */
    private void initialiseStartup() {
        if (!allPermissionsGranted(this)) {
            MainActivity.getRuntimePermissions(this);
        } else if (!Helpers.expansionFilesDelivered(this, _xapks)) {
            startDownloadIntent();
        } else {
            try {
                initialiseApplication();
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

    }

    private void startDownloadIntent() {
        Intent intent = new Intent(this, GooglePlayDownloaderActivity.class);
        // The size is read again from the resource rather than from _xapks; the IDS and IDV extras
        // carry the size and the version to the downloader.
        long size = Long.valueOf(getString(R.string.download_size));
        intent.putExtra("IDS", size);
        intent.putExtra("IDV", _downloadVersion);
        startActivityForResult(intent, 9005);
    }

    /**
     * Reached from initialiseStartup and from a 9008 download result; only the database step is
     * guarded, and everything after it repeats on each call.
     */
    void initialiseApplication() {
        if (!appInitialised) {
            try {
                initialiseDatabase();
                appInitialised = true;
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }

        // The integrity check runs even when the database step failed and was only logged.
        if (isSecured)
            verifyApplication();

        // Forces onCreateOptionsMenu to run again so the action bar menu is rebuilt.
        invalidateOptionsMenu();

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_home, R.id.nav_books, R.id.nav_apps, R.id.nav_contact)
                .setOpenableLayout(drawer)
                .build();
        // mAppBarConfiguration is assigned only here, so onSupportNavigateUp relies on this method
        // having run. The host fragment holds the controller from onCreate on, before its view.
        NavController navController = ((NavHostFragment) getSupportFragmentManager()
                .findFragmentById(R.id.nav_host_fragment)).getNavController();
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);
        navController.addOnDestinationChangedListener(this);

        showWhatsNew();

        // The first child of the nav host's fragment manager is the fragment of the current
        // destination; its scanner starts only when that fragment is the HomeFragment.
        if (getSupportFragmentManager() != null) {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
            if (f != null) {
                f = f.getChildFragmentManager().getFragments().get(0);
                if (f instanceof HomeFragment)
                    ((HomeFragment) f).initScanner();
            }
        }
    }

    /**
     * Shows the what's-new text once per version code. The saved code defaults to 0, so the dialog
     * always appears on a first run. With a saved 12 and a current 13, it stores 13 and shows the
     * dialog; on the next launch 13 > 13 is false. An empty whats_new string skips the whole
     * check, and any exception is dropped so the dialog never blocks startup.
     */
    private void showWhatsNew() {

        try {
            if (!TextUtils.isEmpty(getString(R.string.whats_new))) {
                int savedVersionCode = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE)
                        .getInt("showWhatsNew", 0);

                PackageManager pm = getPackageManager();
                PackageInfo pInfo = pm.getPackageInfo(getPackageName(), 0);

                int currentVersionCode = pInfo.versionCode;
                String currentVersionName = pInfo.versionName;

                if (currentVersionCode > savedVersionCode) {

                    // The new code is stored before the dialog shows, so closing or ignoring the
                    // dialog still counts as seen.
                    getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE)
                            .edit().putInt("showWhatsNew", currentVersionCode).apply();

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(String.format("New in v%s", currentVersionName))
                            .setMessage(R.string.whats_new)
                            .setPositiveButton("Close", null)
                            .show();

                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onDestinationChanged(NavController controller,
                                     NavDestination destination, Bundle arguments) {
        if (destination.getId() == R.id.nav_home) {
            Fragment f = getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
            if (f != null) {
                f = f.getChildFragmentManager().getFragments().get(0);
                boolean isHome = f instanceof HomeFragment;
            }
        } else {
            int i = destination.getId();
        }
    }

    /**
     * createDatabase runs before open on the shared helper; any exception propagates to
     * initialiseApplication, which logs it and leaves appInitialised false.
     */
    private void initialiseDatabase() throws Exception {
        DataUtils.getGlobalDatabaseHelper(this).createDatabase();
        DataUtils.getGlobalDatabaseHelper(this).open();
    }

    /**
     * Reads the installed APK's classes.dex entry fully into memory and computes its CRC32. It
     * then asks StringUtils.verifyDexCrc to compare the value with the dex_crc resource. On a
     * mismatch it shows a dialog that closes the activity. Exceptions while reading are only
     * logged, and then no dialog appears.
     */
    private void verifyApplication() {
        ApplicationInfo ai = getApplicationContext().getApplicationInfo();
        File apk = new File(ai.sourceDir);
        if (apk.exists()) {
            try {
                ZipFile zf = new ZipFile(apk);
                ZipEntry ze = zf.getEntry("classes.dex");
                InputStream is = zf.getInputStream(ze);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                int b = 0;
                byte[] buffer = new byte[1024];
                // read returns -1 at end of stream, which ends the loop; each pass copies only the
                // b bytes actually read.
                while ((b = is.read(buffer)) > 0) {
                    bos.write(buffer, 0, b);
                }
                CRC32 chk = new CRC32();
                chk.update(bos.toByteArray());
                bos.close();
                is.close();
                zf.close();
                if (!StringUtils.verifyDexCrc(getApplicationContext(), R.string.dex_crc, chk.getValue())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.app_verify_alert_title)
                            .setMessage(R.string.app_verify_alert_message)
                            .setPositiveButton("OK", (dialog, id) -> finish())
                            .setOnDismissListener(dialog -> finish())
                            .show();
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }

        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////// Permissions Methods
    private static String[] getRequiredPermissions() {
        try {
            return new String[] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            };
        } catch (Exception e) {
            return new String[] {};
        }
    }

    /**
     * Checks if all permissions are granted.
     */
    public static boolean allPermissionsGranted(AppCompatActivity activity) {
        // Stops at the first permission that is missing.
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(activity, permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests every required permission that has not been granted yet.
     */
    public static void getRuntimePermissions(AppCompatActivity activity) {
        List<String> allNeededPermissions = new ArrayList<>();
        for (String permission : getRequiredPermissions()) {
            if (!isPermissionGranted(activity, permission)) {
                allNeededPermissions.add(permission);
            }
        }

        // No request is made when nothing is missing, so the system dialog never appears with an
        // empty list.
        if (!allNeededPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(
                    activity, allNeededPermissions.toArray(new String[0]), PERMISSION_REQUESTS);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // The log line runs whatever the user chose; the decision below re-checks the live
        // permission state instead of reading grantResults. If any permission is still denied,
        // startup stops here until the next launch.
        Log.i(TAG, "Permission granted!");
        if (allPermissionsGranted(this)) {
            initialiseStartup();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private static boolean isPermissionGranted(AppCompatActivity activity, String permission) {
        // Every check logs its outcome, so getRuntimePermissions and allPermissionsGranted each
        // log every permission they test.
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            Log.i(TAG, "Permission granted: " + permission);
            return true;
        }
        Log.i(TAG, "Permission NOT granted: " + permission);
        return false;
    }
}

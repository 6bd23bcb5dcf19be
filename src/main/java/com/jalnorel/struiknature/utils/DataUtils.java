/*
 * Lazily builds and caches the app's database helper and expansion-file map in static fields. Each
 * getter is synchronized and rebuilds its object when called with an application context other
 * than the one it was built for. That happens when a new Application replaces the old one, as
 * between Robolectric tests. getResourceLocation derives the expansion path from the package name
 * and the download_version string.
 */
package com.jalnorel.struiknature.utils;

import android.content.Context;
import android.os.Environment;

import com.jalnorel.struiknature.R;
import com.jalnorel.struiknature.data.BaseDataMap;
import com.jalnorel.struiknature.data.DatabaseHelper;

import java.io.File;

/**
 * The app-wide database helper, the expansion file's map and the expansion file's place. Each is
 * kept for the application context it was made for.
 */
public class DataUtils {

    public static final String DATABASE_NAME = "struiknature.db";
    public static final int DATABASE_VERSION = 1;

    private static Context helperContext;
    private static DatabaseHelper databaseHelper;
    private static Context mapContext;
    private static BaseDataMap dataMap;

    public static synchronized DatabaseHelper getGlobalDatabaseHelper(Context context) {
        Context app = context.getApplicationContext();
        // Contexts are compared by identity, so only the same Application object reuses the cached
        // helper.
        if (databaseHelper == null || helperContext != app) {
            databaseHelper = new DatabaseHelper(app, DATABASE_NAME, DATABASE_NAME, DATABASE_VERSION);
            helperContext = app;
        }
        return databaseHelper;
    }

    public static synchronized BaseDataMap getDataMap(Context context) throws Exception {
        Context app = context.getApplicationContext();
        if (dataMap == null || mapContext != app) {
            // If BaseDataMap.Get throws, dataMap and mapContext keep their earlier values, so the
            // next call tries again.
            dataMap = BaseDataMap.Get(app);
            mapContext = app;
        }
        return dataMap;
    }

    /**
     * Google Play's place for the main expansion file:
     * external storage/Android/obb/package/main.version.package.obb
     */
    public static String getResourceLocation(Context context) {
        String pkg = context.getPackageName();
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg);
        // Example: package p with download_version "1" gives external
        // storage/Android/obb/p/main.1.p.obb.
        return new File(dir, "main." + context.getString(R.string.download_version) + "." + pkg + ".obb").getPath();
    }
}

/*
 * Manages a prebuilt SQLite database that ships in the app's assets. createDatabase tests whether
 * a file opens at the app's database path; if none does, it lets SQLiteOpenHelper create an empty
 * file, overwrites it with the asset copy and stamps the version. If the file exists but its
 * stored version is lower than the constructor's version, upgradeDatabase overwrites it with a
 * fresh asset copy. The helper keeps its own read-write handle in _database, opened lazily by
 * getDatabase or open, apart from the superclass's handle. onCreate and onUpgrade are empty, so
 * schema changes arrive only by copying the asset.
 */
package com.jalnorel.struiknature.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.jalnorel.struiknature.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String TAG = "DatabaseHelper";

    /**
     * Own read-write handle; may be null or closed, and open reopens it on demand.
     */
    private SQLiteDatabase _database;
    private final Context _context;
    private String _dbFile;
    private String _dbPath;

    private int _version;

    public DatabaseHelper(Context context, String dbFile, String dbName, int version) {
        super(context, dbName, null, version);
        _context = context;
        _dbFile = dbFile;
        // The dbName argument is the name given to the superclass. The field holds the absolute
        // path of that name inside the app's database directory.
        _dbPath = context.getDatabasePath(dbName).getPath();
        _version = version;
    }

    public SQLiteDatabase getDatabase() {
        if (_database == null || !_database.isOpen())
            open();

        return _database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public void createDatabase() throws Exception {

        boolean dbExists = databaseExists();

        if (!dbExists) {
            try {
                // if the database doesn't exist, create empty db
                this.getReadableDatabase().close();

                // Copy the database from assets
                copyDatabase();
                open();
                // Stamping the version lets the next createDatabase compare the stored version
                // against _version.
                _database.setVersion(_version);

            } catch (IOException e) {
                // Only an IOException from the copy becomes this Exception; an SQLException from
                // open passes through unchanged.
                throw new Exception("Could not create the application database.");
            }
        } else {
            open();
            // For example, a stored version 1 with 2 passed to the constructor replaces the whole
            // file with the asset copy, so rows written to the old file are lost.
            if (_database.getVersion() < _version) {
                upgradeDatabase();
            }
        }
    }

    private boolean databaseExists() {
        SQLiteDatabase checkDB = null;

        try {
            // Existence is tested by opening read-only, so any exception, such as a file that is
            // not a database, counts as absent.
            checkDB = SQLiteDatabase.openDatabase(_dbPath, null, SQLiteDatabase.OPEN_READONLY);
        } catch (Exception e) {
            /* SQLiteException: database doesn't exist yet. */
        }

        if (checkDB != null) {
            checkDB.close();
        }

        return checkDB != null;
    }

    /**
     * Copies this applications database from the assets directory to the working database directory. This is
     * required because databases can only be opened through the local filesystem.
     *
     * @throws IOException
     */
    private void copyDatabase() throws IOException {
        // FileOutputStream truncates any file already at the path, so the asset fully replaces it.
        OutputStream dbOut = new FileOutputStream(_dbPath);

        InputStream dbIn = _context.getAssets().open(_dbFile);

        byte[] buffer = new byte[8192];
        int length;

        // read returns -1 at the end of the asset, which ends the loop.
        while ((length = dbIn.read(buffer)) > 0) {
            dbOut.write(buffer, 0, length);
        }

        dbIn.close();
        dbOut.flush();
        dbOut.close();
    }

    public void backupDatabase(Context context) {
        File dbDst = context.getDatabasePath(_dbPath);

        // When no file is found nothing is copied; copy failures are only logged.
        if(dbDst.exists()) {
            try {
                FileUtils.copyFile(dbDst, new File(context.getExternalFilesDir(null), _dbFile));
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    public void open() throws SQLException {
        // Reuses a handle that is still open, so repeated calls open at most one connection.
        if (_database == null || !_database.isOpen())
            _database = SQLiteDatabase.openDatabase(_dbPath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    public boolean verifyDexCrc(long dexCrc) {
        SQLiteDatabase db = getDatabase();

        Cursor cursor = db.rawQuery("SELECT * FROM [Verify]", null);
        cursor.moveToFirst();
        // Compares the first column of the first row of Verify; if the table is empty the cursor
        // has no row and getLong throws.
        long dexVerify = cursor.getLong(0);
        cursor.close();

        return dexVerify == dexCrc;
    }

    private void upgradeDatabase() {
        try {
            open();
            // Closes both this handle and the superclass's handle before the file under them is
            // overwritten.
            close();
            copyDatabase();
            open();
            _database.setVersion(_version);
            // Left closed after stamping; the next getDatabase reopens it.
            close();
        } catch (IOException e) {
            Log.e("DB", e.getMessage(), e);
        }
    }

    @Override
    public synchronized void close() {
        if (_database != null)
            _database.close();

        // Also releases the handle opened by getReadableDatabase.
        super.close();
    }

    @Override
    protected void finalize() throws Throwable {
        if (_database != null)
            _database.close();

        super.finalize();
    }
}

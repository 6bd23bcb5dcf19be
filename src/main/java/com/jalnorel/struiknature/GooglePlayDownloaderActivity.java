/*
 * Runs one main expansion file through check-and-download and returns the outcome as an activity
 * result. onCreate builds a single XAPKFile from the caller's extras. If that file is already
 * delivered, the screen finishes at once. Otherwise it starts the download service with itself as
 * the client. Each later state callback either finishes on delivery or treats any state other than
 * downloading as failure. The back key cancels. Every exit in this class passes through
 * finishWith, so the caller gets a result code and an intent.
 */
package com.jalnorel.struiknature;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.vending.expansion.downloader.DownloaderService;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.XAPKFile;

import java.util.ArrayList;

/**
 * Gets the main expansion file (extras IDS size, IDV version) from Google Play's download service
 * and answers MainActivity: 9008 delivered, 9006 failed (message in IDRE), 9007 cancelled.
 */
public class GooglePlayDownloaderActivity extends AppCompatActivity implements DownloaderService.Client {

    /**
     * Holds only the main file. expansionFilesDelivered checks the whole list, and startDownload
     * is given entry 0.
     */
    private final ArrayList<XAPKFile> xapks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView status = new TextView(this);
        status.setText("Downloading the species data from Google Play…");
        setContentView(status);

        // Missing extras default to version 0 and size 0. The size takes part in the delivery
        // check, so a file at the right path but of another size is not counted as delivered.
        xapks.add(new XAPKFile(true, getIntent().getIntExtra("IDV", 0), getIntent().getLongExtra("IDS", 0)));
        if (Helpers.expansionFilesDelivered(this, xapks))
            finishWith(9008, null);
        else
            DownloaderService.startDownload(this, xapks.get(0), this);
    }

    @Override
    public void onDownloadStateChanged(int state, String message) {
        // Stops a second result once the screen is already finishing, for example a state callback
        // that arrives after a back press.
        if (isFinishing())
            return;
        // Delivery is checked before the state code, so a complete file wins whatever state is
        // reported. The service's message is passed on only for failures.
        if (Helpers.expansionFilesDelivered(this, xapks))
            finishWith(9008, null);
        else if (state != DownloaderService.STATE_DOWNLOADING)
            finishWith(9006, message);
    }

    @Override
    public void onBackPressed() {
        finishWith(9007, null);
    }

    private void finishWith(int resultCode, String message) {
        // For success and cancel the message is null, so IDRE is present but null.
        setResult(resultCode, new Intent().putExtra("IDRE", message));
        finish();
    }
}

// Stand-in for Google Play's expansion-file download service and its licence check. Google Play's
// licence server can't be reached here, so the check always refuses and no download succeeds: the
// client is told STATE_DOWNLOADING, then STATE_FAILED_UNLICENSED with the reason.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.impl.XAPKFile;

public class DownloaderService {

    public static final int STATE_DOWNLOADING = 4;
    public static final int STATE_FAILED_UNLICENSED = 15;

    public interface Client {
        void onDownloadStateChanged(int state, String message);
    }

    /**
     * Asks for xapk; the client hears of each state on the main thread.
     */
    public static void startDownload(Context context, XAPKFile xapk, Client client) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> client.onDownloadStateChanged(STATE_DOWNLOADING, null));
        main.post(() -> {
            if (!licensed(context))
                client.onDownloadStateChanged(STATE_FAILED_UNLICENSED,
                        "Download failed: Google Play could not confirm a licence for this app.");
        });
    }

    private static boolean licensed(Context context) {
        return false;
    }
}

// Stand-in for Helpers of Google Play's expansion-file downloader library: where Google Play puts
// an expansion file, and whether the expected files are there.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import com.google.android.vending.expansion.downloader.impl.XAPKFile;

import java.io.File;
import java.util.ArrayList;

public class Helpers {

    /**
     * external storage/Android/obb/package/(main|patch).version.package.obb
     */
    public static File getExpansionFile(Context context, XAPKFile xapk) {
        String pkg = context.getPackageName();
        String name = (xapk.isMain ? "main." : "patch.") + xapk.version + "." + pkg + ".obb";
        return new File(new File(Environment.getExternalStorageDirectory(), "Android/obb/" + pkg), name);
    }

    /**
     * True when every expected file is in its place with its expected size.
     */
    public static boolean expansionFilesDelivered(Context context, ArrayList<XAPKFile> xapks) {
        for (XAPKFile xapk : xapks) {
            File file = getExpansionFile(context, xapk);
            if (!file.isFile() || file.length() != xapk.size)
                return false;
        }
        return true;
    }
}

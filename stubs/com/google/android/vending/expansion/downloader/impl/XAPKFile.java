// Stand-in for XAPKFile of Google Play's expansion-file downloader library: one expected
// expansion file (main or patch, its version and its size in bytes).
package com.google.android.vending.expansion.downloader.impl;

public class XAPKFile {
    public final boolean isMain;
    public final int version;
    public final long size;

    public XAPKFile(boolean isMain, int version, long size) {
        this.isMain = isMain;
        this.version = version;
        this.size = size;
    }
}

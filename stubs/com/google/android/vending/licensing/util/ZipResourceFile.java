// Stand-in for ZipResourceFile of Google Play's expansion-file library: reads stored entries of an
// expansion zip in place. commons-compress finds each entry's data offset.
package com.google.android.vending.licensing.util;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ZipResourceFile {

    private final File file;

    public ZipResourceFile(String path) {
        file = new File(path);
    }

    private static ZipArchiveEntry entry(ZipFile zip, String name) throws IOException {
        ZipArchiveEntry entry = zip.getEntry(name);
        if (entry == null)
            throw new FileNotFoundException(name);
        return entry;
    }

    /**
     * The entry's data; closing the stream closes the archive.
     */
    public InputStream getInputStream(String name) throws IOException {
        ZipFile zip = ZipFile.builder().setFile(file).get();
        try {
            return new FilterInputStream(zip.getInputStream(entry(zip, name))) {
                @Override
                public void close() throws IOException {
                    super.close();
                    zip.close();
                }
            };
        } catch (IOException e) {
            zip.close();
            throw e;
        }
    }

    /**
     * A descriptor of exactly the bytes of a stored (uncompressed) entry within the archive.
     */
    public AssetFileDescriptor getAssetFileDescriptor(String name) throws IOException {
        try (ZipFile zip = ZipFile.builder().setFile(file).get()) {
            ZipArchiveEntry entry = entry(zip, name);
            if (entry.getMethod() != ZipArchiveEntry.STORED)
                throw new IOException(name + " is compressed");
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            return new AssetFileDescriptor(pfd, entry.getDataOffset(), entry.getCompressedSize());
        }
    }
}

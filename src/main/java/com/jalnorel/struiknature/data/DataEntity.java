/*
 * Reads an entity's media index and bytes from the zipped resource file at
 * DataUtils.getResourceLocation. The .edf file named by the map entry's file number holds, at the
 * entry's offset, a count followed by that many media records.
 */
package com.jalnorel.struiknature.data;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.google.android.vending.licensing.util.ZipResourceFile;
import com.jalnorel.struiknature.utils.DataUtils;
import com.jalnorel.struiknature.utils.StringUtils;

import java.io.DataInputStream;
import java.util.List;

public class DataEntity extends BaseDataEntity {

    private static String TAG = "DataEntity";
    public DataEntity(Context context, int id, List<String> fields) throws Exception {
        super(context, id, fields);
    }

    @Override
    protected boolean openMediaRecord() {
        try {
            ZipResourceFile zrf = new ZipResourceFile(DataUtils.getResourceLocation(getContext()));
            try (DataInputStream dis =
                    new DataInputStream(zrf.getInputStream(getEntry().getFile() + ".edf"))) {

                // Moves to this record's media list, which starts at the map entry's offset.
                dis.skipBytes(getEntry().getOffset());

                int count = dis.readInt();

                // Each record is a source string, a type string converted to its short code, then
                // two ints; the loop index becomes the entity's first argument.
                for (int i = 0; i < count; i++) {
                    String source = StringUtils.readResourceString(dis);
                    String type = StringUtils.readResourceString(dis);
                    type = convertType(type);
                    int num = dis.readInt();
                    int len = dis.readInt();
                    this.getResources().add(new MediaEntity(i, source, type, num, len));
                }
            }

            // Any exception falls through to false, which makes the base constructor throw.
            return true;
        } catch (Exception e) {
        }

        return false;
    }

    @Override
    public byte[] getResource(String type, int number) throws Exception {
        try {
            MediaEntity me = this.getResources().findByTypeAndNumber(type, number);
            if (me != null) {
                ZipResourceFile zrf = new ZipResourceFile(DataUtils.getResourceLocation(getContext()));
                try (DataInputStream dis =
                        new DataInputStream(zrf.getInputStream(getEntry().getFile() + ".edf"))) {

                    byte[] data = new byte[me.Length];

                    // me.Start is counted from the beginning of the .edf entry.
                    long skipped = dis.skip(me.Start);

                    if (skipped > 0)
                        dis.read(data, 0, me.Length);

                    return data;
                }
            }

            return null;
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }

        return null;
    }

    @Override
    public AssetFileDescriptor getAssetFileDescriptor(MediaEntity me) throws Exception {
        ZipResourceFile zrf = new ZipResourceFile(DataUtils.getResourceLocation(getContext()));
        // Covers the whole .edf entry and does not use me; playAudio narrows it to the track.
        return zrf.getAssetFileDescriptor(getEntry().getFile() + ".edf");
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}

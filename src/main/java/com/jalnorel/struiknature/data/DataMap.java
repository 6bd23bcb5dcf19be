/*
 * Loads the id-to-location index from Map.edf inside the resource file once, in the constructor,
 * and answers find from memory. A missing resource file makes the constructor throw.
 */
package com.jalnorel.struiknature.data;

import android.content.Context;

import com.google.android.vending.licensing.util.ZipResourceFile;
import com.jalnorel.struiknature.utils.DataUtils;

import java.io.DataInputStream;
import java.io.File;
import java.util.Hashtable;

public class DataMap extends BaseDataMap {

    private Hashtable<Integer, DataMapEntry> map;

    public DataMap(Context context) throws Exception {
        super(context);

        if (!initialise(context))
            throw new Exception("Could not find the map resource file.");
    }

    private boolean initialise(Context context) throws Exception {

        String file = DataUtils.getResourceLocation(context);
        File f = new File(file);
        if (!f.exists())
            return false;

        ZipResourceFile zrf = new ZipResourceFile(file);

        DataInputStream dis = new DataInputStream(zrf.getInputStream("Map.edf"));

        map = new Hashtable<Integer, DataMapEntry>();

        int count = dis.readInt();

        for(int i=0;i<count;i++) {
            // Map.edf holds a count and then that many triples of id, file number and offset; Java
            // evaluates arguments left to right, so they are read in that order. A repeated id
            // keeps its last entry.
            map.put(dis.readInt(), new DataMapEntry(dis.readInt(), dis.readInt()));
        }

        dis.close();

        return true;

    }

    @Override
    public DataMapEntry find(int id) {
        // Returns null for an id that is not in the map.
        return map.get(id);
    }

}

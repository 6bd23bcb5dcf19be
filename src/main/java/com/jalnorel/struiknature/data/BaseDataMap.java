/*
 * Abstract lookup from record id to DataMapEntry, whose Get always builds a DataMap.
 */
package com.jalnorel.struiknature.data;

import android.content.Context;

public abstract class BaseDataMap {

    public static BaseDataMap Get(Context context) throws Exception {
        return new DataMap(context);
    }

    BaseDataMap(Context context) {
    }

    abstract DataMapEntry find(int id);
}

package com.jalnorel.struiknature.utils;

import com.jalnorel.struiknature.data.MediaEntity;

import java.util.ArrayList;

/**
 * The media entries of one record, in .edf order.
 */
public class MediaVector extends ArrayList<MediaEntity> {

    /**
     * The number-th entry (from 0) of the given type, or null.
     */
    public MediaEntity findByTypeAndNumber(String type, int number) {
        for (MediaEntity me : this) {
            if (me.Type.equalsIgnoreCase(type) && number-- == 0)
                return me;
        }
        return null;
    }
}

package com.jalnorel.struiknature.utils;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringUtils {

    public static String join(List<String> values, String separator) {
        return String.join(separator, values);
    }

    public static List<String> getArray(String[] values) {
        return new ArrayList<>(Arrays.asList(values));
    }

    /**
     * One string of an .edf record, in DataInputStream's own UTF format.
     */
    public static String readResourceString(DataInputStream dis) throws IOException {
        return dis.readUTF();
    }

    /**
     * True when crc equals the number held in the string resource resId.
     */
    public static boolean verifyDexCrc(Context context, int resId, long crc) {
        try {
            return Long.parseLong(context.getString(resId).trim()) == crc;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}

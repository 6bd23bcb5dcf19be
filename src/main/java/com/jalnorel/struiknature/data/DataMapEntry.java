/*
 * Immutable pair of the .edf file number and the byte offset of a record's media list within it.
 */
package com.jalnorel.struiknature.data;

public class DataMapEntry {

    private int _file;
    private int _offset;

    public DataMapEntry(int file, int offset) {
        this._file = file;
        this._offset = offset;
    }

    public int getFile() {
        return _file;
    }

    public int getOffset() {
        return _offset;
    }

}

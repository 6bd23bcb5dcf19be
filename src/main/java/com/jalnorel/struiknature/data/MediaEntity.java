/*
 * Holder for one media row's ID, name, type, start and length; toString returns only the name, so
 * an ArrayAdapter shows the name as the label.
 */
package com.jalnorel.struiknature.data;

public class MediaEntity {

    public int ID;
    public String Name;
    public String Type;
    public int Start;
    public int Length;

    public MediaEntity(int id, String name, String type, int start, int length) {
        this.ID = id;
        this.Name = name;
        this.Type = type;
        this.Start = start;
        this.Length = length;
    }

    @Override
    public String toString() {
        return Name;
    }
}

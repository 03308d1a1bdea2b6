/*
 * Stand-in for org.sqlite.database.sqlite.SQLiteCursor: an android.database.Cursor with the
 * by-name getters the app calls. A missing or NULL column reads as the given default.
 */
package org.sqlite.database.sqlite;

import android.database.Cursor;
import android.database.CursorWrapper;

public class SQLiteCursor extends CursorWrapper {
    SQLiteCursor(Cursor cursor) {
        super(cursor);
    }

    public String getString(int column, String defaultValue) {
        return column < 0 || isNull(column) ? defaultValue : getString(column);
    }

    public String getString(String column, String defaultValue) {
        return getString(getColumnIndex(column), defaultValue);
    }

    public double getDouble(String column) {
        return getDouble(getColumnIndexOrThrow(column));
    }

    public int getInt(String column) {
        return getInt(getColumnIndexOrThrow(column));
    }

    public long getLong(String column) {
        return getLong(getColumnIndexOrThrow(column));
    }
}

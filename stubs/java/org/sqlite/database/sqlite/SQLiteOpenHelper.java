/*
 * Stand-in for org.sqlite.database.sqlite.SQLiteOpenHelper, handing on to
 * android.database.sqlite.SQLiteOpenHelper.
 */
package org.sqlite.database.sqlite;

import android.content.Context;

/**
 * Hands each call on to an anonymous android SQLiteOpenHelper, wrapping every database it passes
 * in.
 */
public abstract class SQLiteOpenHelper {
    private final android.database.sqlite.SQLiteOpenHelper helper;

    public SQLiteOpenHelper(Context context, String name, android.database.sqlite.SQLiteDatabase.CursorFactory factory, int version) {
        helper = new android.database.sqlite.SQLiteOpenHelper(context, name, factory, version) {
            @Override
            public void onCreate(android.database.sqlite.SQLiteDatabase db) {
                SQLiteOpenHelper.this.onCreate(new SQLiteDatabase(db));
            }

            @Override
            public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
                SQLiteOpenHelper.this.onUpgrade(new SQLiteDatabase(db), oldVersion, newVersion);
            }
        };
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public SQLiteDatabase getWritableDatabase() {
        return SQLiteDatabase.call(() -> new SQLiteDatabase(helper.getWritableDatabase()));
    }

    public void close() {
        helper.close();
    }
}

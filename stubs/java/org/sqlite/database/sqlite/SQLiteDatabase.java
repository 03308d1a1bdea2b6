/*
 * Stand-in for org.sqlite.database.sqlite.SQLiteDatabase: the called members only, each handed on
 * to android.database.sqlite.SQLiteDatabase, with its exceptions turned into this package's.
 */
package org.sqlite.database.sqlite;

import android.content.ContentValues;

import java.util.function.Supplier;

/**
 * Wraps an android.database.sqlite database, turning its SQLException into SQLiteException through
 * call.
 */
public class SQLiteDatabase {
    public static final int CONFLICT_NONE = android.database.sqlite.SQLiteDatabase.CONFLICT_NONE;
    public static final int CONFLICT_IGNORE = android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE;
    public static final int CONFLICT_REPLACE = android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE;

    /** A scalar SQL function of text arguments. */
    public interface CustomFunction {
        String callback(String[] args);
    }

    private final android.database.sqlite.SQLiteDatabase db;

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    static <T> T call(Supplier<T> action) {
        try {
            return action.get();
        } catch (android.database.SQLException e) {
            throw new SQLiteException(e.getMessage());
        }
    }

    /**
     * nArgs is ignored here: the function is registered with one argument and gets a one-element
     * array, unlike the real bindings, which register it for nArgs arguments.
     */
    public void addCustomFunction(String name, int nArgs, CustomFunction function) {
        call(() -> {
            db.setCustomScalarFunction(name, value -> function.callback(new String[]{value}));
            return null;
        });
    }

    public SQLiteCursor rawQuery(String sql, String[] args) {
        return call(() -> new SQLiteCursor(db.rawQuery(sql, args)));
    }

    public SQLiteCursor query(String table, String[] columns, String selection, String[] args,
                              String groupBy, String having, String orderBy) {
        return query(table, columns, selection, args, groupBy, having, orderBy, null);
    }

    public SQLiteCursor query(String table, String[] columns, String selection, String[] args,
                              String groupBy, String having, String orderBy, String limit) {
        return call(() -> new SQLiteCursor(db.query(table, columns, selection, args, groupBy, having, orderBy, limit)));
    }

    public void execSQL(String sql) {
        call(() -> {
            db.execSQL(sql);
            return null;
        });
    }

    public void execSQL(String sql, Object[] args) {
        call(() -> {
            db.execSQL(sql, args);
            return null;
        });
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return call(() -> db.insert(table, nullColumnHack, values));
    }

    public long insertWithOnConflict(String table, String nullColumnHack, ContentValues values, int conflict) {
        return call(() -> db.insertWithOnConflict(table, nullColumnHack, values, conflict));
    }

    public int update(String table, ContentValues values, String where, String[] args) {
        return call(() -> db.update(table, values, where, args));
    }

    public int delete(String table, String where, String[] args) {
        return call(() -> db.delete(table, where, args));
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public boolean inTransaction() {
        return db.inTransaction();
    }
}

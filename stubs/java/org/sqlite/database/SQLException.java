/*
 * Stand-in for org.sqlite.database (the SQLite Android bindings), whose Java half needs an
 * Android-only native library. These classes hand every call on to android.database.sqlite.
 */
package org.sqlite.database;

public class SQLException extends RuntimeException {
    public SQLException(String message) {
        super(message);
    }
}

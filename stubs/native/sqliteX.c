/*
 * Stand-in for the native library "sqliteX" that PurchaseDatabase loads. The Java half of
 * org.sqlite.database (stubs/java/org/sqlite/database) hands every call on to
 * android.database.sqlite, so this library only has to load: it holds no code.
 */

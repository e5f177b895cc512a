/*
 * Stand-in for the ActiveAndroid library (com.activeandroid), which no package registry serves.
 * Not its code: written from the app's own calls (kz.alnenia.models, MyApplication) to do the
 * same work over android.database.sqlite.
 *
 * Holds the database the models are stored in, and the transactions the models open.
 * Transactions nest: an outer one commits only if every inner one was marked successful.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {

    private static final String DATABASE_NAME = "activeandroid.db";

    private static SQLiteDatabase sDatabase;

    private ActiveAndroid() {
    }

    /**
     * Opens (creating if needed) the app's database. Any database opened before is closed and
     * the record of created tables forgotten, so each new Application starts from its own file.
     */
    public static synchronized void initialize(Context context) {
        if (sDatabase != null && sDatabase.isOpen()) {
            sDatabase.close();
        }
        Schema.reset();
        sDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
    }

    /** The open database (used by Model and the queries of this stand-in). */
    public static synchronized SQLiteDatabase getDatabase() {
        if (sDatabase == null || !sDatabase.isOpen()) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) has not been called");
        }
        return sDatabase;
    }

    public static void beginTransaction() {
        getDatabase().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        getDatabase().setTransactionSuccessful();
    }

    public static void endTransaction() {
        getDatabase().endTransaction();
    }
}

/*
 * Stand-in for the ActiveAndroid library (com.activeandroid), which no package registry serves.
 * Not its code: written from the app's own calls (kz.alnenia.models and their callers).
 *
 * Base of the stored models: each row has an Id (the INTEGER PRIMARY KEY), null until saved.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public abstract class Model {

    private static final String TAG = "ActiveAndroid.Model";

    /** Row id; set by save() and by the queries, or by a subclass restoring itself (Parcel). */
    protected Long mId;

    public Long getId() {
        return mId;
    }

    /** Inserts the row (setting the id) or, once saved, updates it. */
    public void save() {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        String table = Schema.getTableName(getClass());
        ContentValues values = Schema.toValues(this);

        if (mId != null) {
            if (db.update(table, values, Schema.ID + " = ?", new String[] { mId.toString() }) > 0) {
                return;
            }
            // The row is gone (e.g. its table was cleared): insert it again under the same id
            values.put(Schema.ID, mId);
        }

        long id = db.insert(table, Schema.ID, values);
        if (id == -1) {
            Log.e(TAG, "Could not save a row of " + table);
        } else {
            mId = id;
        }
    }

    /** Deletes the row of this model, if it was saved. */
    public void delete() {
        if (mId == null) {
            return;
        }
        ActiveAndroid.getDatabase().delete(Schema.getTableName(getClass()), Schema.ID + " = ?",
                new String[] { mId.toString() });
    }
}

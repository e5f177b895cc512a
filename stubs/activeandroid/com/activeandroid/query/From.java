/*
 * Stand-in for the ActiveAndroid library (com.activeandroid), which no package registry serves.
 * Not its code: written from the app's own calls (kz.alnenia.models).
 *
 * The body of a Select or Delete: where clauses (several join with AND; values bound as the
 * "?" parameters, or written inline by the caller), orderBy, limit, and execute/executeSingle.
 */
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.Schema;

import java.util.ArrayList;
import java.util.List;

public final class From {

    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private final List<String> mWheres = new ArrayList<String>();
    private final List<String> mArgs = new ArrayList<String>();
    private String mOrderBy;
    private int mLimit = -1;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    public From where(String clause, Object... args) {
        mWheres.add(clause);
        if (args != null) {
            for (Object arg : args) {
                mArgs.add(Schema.toArg(arg));
            }
        }
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = limit;
        return this;
    }

    /** The matching rows as models (an ArrayList); for a Delete, deletes them and returns none. */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        ArrayList<T> list = new ArrayList<T>();
        if (mDelete) {
            delete();
            return list;
        }

        Cursor cursor = query(mLimit);
        try {
            while (cursor.moveToNext()) {
                list.add((T) Schema.fromCursor(mType, cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /** The first matching row, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        Cursor cursor = query(1);
        try {
            return cursor.moveToFirst() ? (T) Schema.fromCursor(mType, cursor) : null;
        } finally {
            cursor.close();
        }
    }

    private Cursor query(int limit) {
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        StringBuilder sql = new StringBuilder("SELECT * FROM \"")
                .append(Schema.getTableName(mType)).append('"');
        String where = getWhere();
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (mOrderBy != null) {
            sql.append(" ORDER BY ").append(mOrderBy);
        }
        if (limit >= 0) {
            sql.append(" LIMIT ").append(limit);
        }
        return db.rawQuery(sql.toString(), mArgs.toArray(new String[mArgs.size()]));
    }

    private void delete() {
        ActiveAndroid.getDatabase().delete(Schema.getTableName(mType), getWhere(),
                mArgs.toArray(new String[mArgs.size()]));
    }

    private String getWhere() {
        if (mWheres.isEmpty()) {
            return null;
        }
        StringBuilder where = new StringBuilder();
        for (String clause : mWheres) {
            if (where.length() > 0) {
                where.append(" AND ");
            }
            where.append('(').append(clause).append(')');
        }
        return where.toString();
    }
}

/*
 * Stand-in for the ActiveAndroid library (com.activeandroid), which no package registry serves.
 * Not its code: written from the app's own calls (kz.alnenia.models and their callers).
 *
 * Internal to the stand-in: maps a model class to its table (from @Table and the @Column fields,
 * inherited ones included), creates the table the first time the class is used, and turns
 * models into ContentValues and cursor rows into models.
 *
 * Column types: int/Integer/long/Long/short/byte/boolean/Boolean -> INTEGER (booleans 1/0),
 * float/Float/double/Double -> REAL, String -> TEXT, java.util.Date -> INTEGER (milliseconds).
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class Schema {

    /** Primary key column of every table (SQLite names are case-insensitive: "id = ?" works). */
    public static final String ID = "Id";

    private static final Map<Class<?>, List<Field>> sColumns = new HashMap<Class<?>, List<Field>>();
    private static final Set<Class<?>> sCreated = new HashSet<Class<?>>();

    private Schema() {
    }

    /** Forgets which tables exist (a new database was opened). */
    static void reset() {
        synchronized (sCreated) {
            sCreated.clear();
        }
    }

    /** The table of a model class, created (if not there yet) on the first use of the class. */
    public static String getTableName(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        String name = table != null ? table.name() : type.getSimpleName();

        boolean created;
        synchronized (sCreated) {
            created = sCreated.contains(type);
        }
        if (!created) {
            // Run outside the lock (another thread may hold the database in a transaction);
            // IF NOT EXISTS makes a second run harmless.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                    .append(quote(name)).append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : getColumnFields(type)) {
                Column column = field.getAnnotation(Column.class);
                sql.append(", ").append(quote(column.name())).append(' ').append(sqlType(field));
                if (column.unique()) {
                    sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
                }
            }
            sql.append(')');
            ActiveAndroid.getDatabase().execSQL(sql.toString());
            synchronized (sCreated) {
                sCreated.add(type);
            }
        }

        return name;
    }

    /** The values of a model's @Column fields (not the id). */
    public static ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : getColumnFields(model.getClass())) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(model);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Boolean) {
                    values.put(name, ((Boolean) value) ? 1 : 0);
                } else if (value instanceof Date) {
                    values.put(name, ((Date) value).getTime());
                } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
                    values.put(name, ((Number) value).intValue());
                } else if (value instanceof Long) {
                    values.put(name, (Long) value);
                } else if (value instanceof Float) {
                    values.put(name, (Float) value);
                } else if (value instanceof Double) {
                    values.put(name, (Double) value);
                } else {
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    /** A new model (no-arg constructor) filled from the cursor's current row. */
    public static <T extends Model> T fromCursor(Class<T> type, Cursor cursor) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();

            int idIndex = cursor.getColumnIndex(ID);
            if (idIndex != -1 && !cursor.isNull(idIndex)) {
                model.mId = cursor.getLong(idIndex);
            }

            for (Field field : getColumnFields(type)) {
                int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
                if (index == -1 || cursor.isNull(index)) {
                    if (!field.getType().isPrimitive()) {
                        field.set(model, null);
                    }
                    continue;
                }
                field.set(model, read(cursor, index, field.getType()));
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not load a " + type.getName() + " row", e);
        }
    }

    /** A where argument as the string SQLite gets bound: booleans 1/0, dates in milliseconds. */
    public static String toArg(Object arg) {
        if (arg instanceof Boolean) {
            return ((Boolean) arg) ? "1" : "0";
        }
        if (arg instanceof Date) {
            return String.valueOf(((Date) arg).getTime());
        }
        return String.valueOf(arg);
    }

    private static synchronized List<Field> getColumnFields(Class<?> type) {
        List<Field> fields = sColumns.get(type);
        if (fields == null) {
            fields = new ArrayList<Field>();
            // Superclass columns first, down to the model class itself
            List<Class<?>> chain = new ArrayList<Class<?>>();
            for (Class<?> c = type; c != null && c != Model.class && c != Object.class; c = c.getSuperclass()) {
                chain.add(0, c);
            }
            for (Class<?> c : chain) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Column.class)) {
                        field.setAccessible(true);
                        sqlType(field); // rejects types this stand-in cannot store
                        fields.add(field);
                    }
                }
            }
            sColumns.put(type, fields);
        }
        return fields;
    }

    private static String sqlType(Field field) {
        Class<?> t = field.getType();
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class
                || t == short.class || t == Short.class || t == byte.class || t == Byte.class
                || t == boolean.class || t == Boolean.class || t == Date.class) {
            return "INTEGER";
        }
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) {
            return "REAL";
        }
        if (t == String.class) {
            return "TEXT";
        }
        throw new IllegalArgumentException("Unsupported column type " + t.getName() + " of "
                + field.getDeclaringClass().getName() + "." + field.getName());
    }

    private static Object read(Cursor cursor, int index, Class<?> t) {
        if (t == int.class || t == Integer.class) {
            return cursor.getInt(index);
        } else if (t == long.class || t == Long.class) {
            return cursor.getLong(index);
        } else if (t == short.class || t == Short.class) {
            return cursor.getShort(index);
        } else if (t == byte.class || t == Byte.class) {
            return (byte) cursor.getInt(index);
        } else if (t == boolean.class || t == Boolean.class) {
            return cursor.getInt(index) != 0;
        } else if (t == float.class || t == Float.class) {
            return cursor.getFloat(index);
        } else if (t == double.class || t == Double.class) {
            return cursor.getDouble(index);
        } else if (t == Date.class) {
            return new Date(cursor.getLong(index));
        }
        return cursor.getString(index);
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }
}

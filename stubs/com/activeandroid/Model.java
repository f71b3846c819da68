/*
 * Stand-in for ActiveAndroid's Model (ActiveAndroid cannot be had from the registries here): a row
 * of its class's table. Booleans are stored as 0 or 1, dates as text in the form
 * "yyyy-MM-dd HH:mm:ss.S" (so that the callers' date comparisons hold), a related model as its id.
 * Two models are equal when they have the same table and id.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.query.Select;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public abstract class Model {
    private Long mId;

    public Model() {
    }

    public final Long getId() {
        return mId;
    }

    final void setId(long id) {
        mId = id;
    }

    private static SimpleDateFormat dateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
    }

    /** Inserts the row when it has no id yet, else updates it; returns the id. */
    public final Long save() {
        ContentValues values = new ContentValues();
        try {
            for (Map.Entry<String, Field> column : Cache.columns(getClass()).entrySet()) {
                Object value = column.getValue().get(this);
                String name = column.getKey();
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Date) {
                    // Dates are written as text in this stub; ActiveAndroid's built-in serializer
                    // stores a Date as its milliseconds, a long.
                    values.put(name, dateFormat().format((Date) value));
                } else if (value instanceof Model) {
                    values.put(name, ((Model) value).getId());
                } else if (value instanceof Integer) {
                    values.put(name, (Integer) value);
                } else if (value instanceof Float) {
                    values.put(name, (Float) value);
                } else {
                    values.put(name, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        synchronized (Cache.lock()) {
            String table = Cache.getTableName(getClass());
            if (mId == null) {
                // insertOrThrow throws when the insert fails, while ActiveAndroid calls insert,
                // which instead leaves the id at -1.
                mId = Cache.database().insertOrThrow(table, null, values);
                Cache.put(this);
            } else {
                Cache.database().update(table, values, Cache.ID + "=?", new String[] {mId.toString()});
            }
        }
        return mId;
    }

    public final void delete() {
        synchronized (Cache.lock()) {
            Cache.database().delete(Cache.getTableName(getClass()), Cache.ID + "=?", new String[] {String.valueOf(mId)});
            Cache.remove(this);
        }
    }

    /** The row with this id, or null. */
    public static <T extends Model> T load(Class<T> type, long id) {
        return new Select().from(type).where(Cache.ID + "=?", id).executeSingle();
    }

    /** The rows of type whose column foreignKey holds this model. */
    protected final <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(Cache.getTableName(type) + "." + foreignKey + "=?", getId()).execute();
    }

    @SuppressWarnings("unchecked")
    final void loadFromCursor(Cursor cursor) throws ReflectiveOperationException {
        for (Map.Entry<String, Field> column : Cache.columns(getClass()).entrySet()) {
            Field field = column.getValue();
            int index = cursor.getColumnIndexOrThrow(column.getKey());
            Class<?> type = field.getType();
            boolean isNull = cursor.isNull(index);
            if (type == int.class) {
                field.setInt(this, cursor.getInt(index));
            } else if (type == float.class) {
                field.setFloat(this, cursor.getFloat(index));
            } else if (type == boolean.class) {
                field.setBoolean(this, cursor.getInt(index) != 0);
            } else if (type == String.class) {
                field.set(this, cursor.getString(index));
            } else if (type == Date.class) {
                try {
                    field.set(this, isNull ? null : dateFormat().parse(cursor.getString(index)));
                } catch (ParseException e) {
                    throw new IllegalStateException("stored date not in yyyy-MM-dd HH:mm:ss.S: " + cursor.getString(index), e);
                }
            } else if (Model.class.isAssignableFrom(type)) {
                field.set(this, isNull ? null : load((Class<? extends Model>) type, cursor.getLong(index)));
            } else {
                // Any other field type, such as long, double or an enum, fails here, while
                // ActiveAndroid reads those types too.
                throw new IllegalStateException("column type not stored: " + type);
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Model) || mId == null) return false;
        Model other = (Model) obj;
        return mId.equals(other.mId)
                && Cache.getTableName(getClass()).equals(Cache.getTableName(other.getClass()));
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : 31 * Cache.getTableName(getClass()).hashCode() + mId.hashCode();
    }

    @Override
    public String toString() {
        return Cache.getTableName(getClass()) + "@" + mId;
    }
}

/*
 * Stand-in for ActiveAndroid's Cache (ActiveAndroid cannot be had from the registries here): the
 * one database of the application, its tables, and the identity map that keeps one Java object
 * per stored row. The model classes are listed in the manifest's AA_MODELS meta-data.
 */
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Cache {
    /**
     * The key column is named mId in this stub, while ActiveAndroid's default id column is Id, so
     * the tables made here differ from the library's.
     */
    static final String ID = "mId";
    private static final Object LOCK = new Object();
    private static final Map<Class<?>, Map<String, Field>> COLUMNS = new HashMap<Class<?>, Map<String, Field>>();
    /**
     * Rows are held through weak references, so an object can vanish once nothing else holds it;
     * ActiveAndroid keeps them in a bounded LRU cache instead.
     */
    private static final Map<String, WeakReference<Model>> ENTITIES = new HashMap<String, WeakReference<Model>>();
    private static SQLiteOpenHelper helper;

    private Cache() {
    }

    /** Opens the database named by AA_DB_NAME and creates the tables of the AA_MODELS classes. */
    public static void initialize(Context context) {
        synchronized (LOCK) {
            Bundle meta;
            try {
                ApplicationInfo info = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                meta = info.metaData != null ? info.metaData : new Bundle();
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException(e);
            }
            final List<Class<?>> models = new ArrayList<Class<?>>();
            String names = meta.getString("AA_MODELS", "");
            for (String name : names.split(",")) {
                if (name.trim().isEmpty()) continue;
                try {
                    models.add(Class.forName(name.trim(), true, context.getClassLoader()));
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("AA_MODELS names a missing class: " + name, e);
                }
            }
            String dbName = meta.getString("AA_DB_NAME", "Application.db");
            helper = new SQLiteOpenHelper(context.getApplicationContext(), dbName, null, meta.getInt("AA_DB_VERSION", 1)) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    for (Class<?> model : models) {
                        db.execSQL(createTableSql(model));
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    // onUpgrade only runs the CREATE TABLE IF NOT EXISTS statements again, so
                    // existing tables keep their old columns; ActiveAndroid instead runs the
                    // migration scripts from the application's assets.
                    onCreate(db);
                }
            };
            SQLiteDatabase db = helper.getWritableDatabase();
            for (Class<?> model : models) {
                db.execSQL(createTableSql(model));
            }
            ENTITIES.clear();
        }
    }

    public static void dispose() {
        synchronized (LOCK) {
            if (helper != null) helper.close();
            helper = null;
            ENTITIES.clear();
        }
    }

    public static String getTableName(Class<? extends Model> type) {
        // A class without @Table throws NullPointerException in this stub, while ActiveAndroid
        // falls back to the class's simple name.
        return type.getAnnotation(Table.class).name();
    }

    static SQLiteDatabase database() {
        if (helper == null) throw new IllegalStateException("the database is not open: no com.activeandroid.app.Application has started");
        return helper.getWritableDatabase();
    }

    static Object lock() {
        return LOCK;
    }

    /** Column name to field, in declaration order. */
    static Map<String, Field> columns(Class<?> type) {
        synchronized (COLUMNS) {
            Map<String, Field> columns = COLUMNS.get(type);
            if (columns == null) {
                columns = new LinkedHashMap<String, Field>();
                for (Field field : type.getDeclaredFields()) {
                    Column column = field.getAnnotation(Column.class);
                    if (column == null || Modifier.isStatic(field.getModifiers())) continue;
                    field.setAccessible(true);
                    columns.put(column.name(), field);
                }
                COLUMNS.put(type, columns);
            }
            return columns;
        }
    }

    @SuppressWarnings("unchecked")
    private static String createTableSql(Class<?> model) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(getTableName((Class<? extends Model>) model))
                .append(" (").append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Map.Entry<String, Field> column : columns(model).entrySet()) {
            Class<?> t = column.getValue().getType();
            String sqlType = t == float.class || t == double.class ? "REAL"
                    : t == String.class || t == Date.class ? "TEXT" : "INTEGER";
            sql.append(", ").append(column.getKey()).append(' ').append(sqlType);
        }
        return sql.append(')').toString();
    }

    private static String key(Class<?> type, long id) {
        return type.getName() + "@" + id;
    }

    static void put(Model entity) {
        ENTITIES.put(key(entity.getClass(), entity.getId()), new WeakReference<Model>(entity));
    }

    static void remove(Model entity) {
        ENTITIES.remove(key(entity.getClass(), entity.getId()));
    }

    /** Runs a query on the table of type; each row comes back as its one object, refreshed from the row. */
    public static List<Model> query(Class<? extends Model> type, String sql, String[] args) {
        synchronized (LOCK) {
            List<Model> rows = new ArrayList<Model>();
            Cursor cursor = database().rawQuery(sql, args);
            try {
                while (cursor.moveToNext()) {
                    long id = cursor.getLong(cursor.getColumnIndexOrThrow(ID));
                    WeakReference<Model> ref = ENTITIES.get(key(type, id));
                    Model entity = ref != null ? ref.get() : null;
                    if (entity == null) {
                        entity = type.getConstructor().newInstance();
                        entity.setId(id);
                        put(entity);
                    }
                    entity.loadFromCursor(cursor);
                    rows.add(entity);
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot make a " + type.getName(), e);
            } finally {
                cursor.close();
            }
            return rows;
        }
    }
}

package net.brilazo.yottaincident.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base of the controllers: dbService is the local object store they share.
 */
public class DbController {

    protected final DbService dbService;

    public DbController(Context context) {
        dbService = DbService.getInstance(context);
    }

    /**
     * Object store on SQLite: one table of (id, class name, object as JSON). Objects need no id
     * field: each stored or loaded object is remembered with its row, so saving it again updates
     * that row, and loading a row whose object is still in memory returns that same object.
     */
    public static class DbService extends SQLiteOpenHelper {

        private static final String DB_NAME = "yotta_store.db";
        private static final String TABLE = "objects";
        private static DbService instance;

        private final Context appContext;
        private final Gson gson = new Gson();
        // row id -> object last saved or loaded for that row
        private final Map<Long, WeakReference<Object>> objects = new HashMap<>();

        private DbService(Context appContext) {
            super(appContext, DB_NAME, null, 1);
            this.appContext = appContext;
        }

        static synchronized DbService getInstance(Context context) {
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            if (instance == null || instance.appContext != appContext) {
                instance = new DbService(appContext);
            }
            return instance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, class TEXT NOT NULL, json TEXT NOT NULL)");
            db.execSQL("CREATE INDEX objects_class ON " + TABLE + " (class)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * Saves one object, or each element of a list. An object saved or loaded before is
         * updated in place; any other is inserted.
         */
        public synchronized void save(Object entity) {
            if (entity == null) {
                return;
            }
            if (entity instanceof Collection) {
                SQLiteDatabase db = getWritableDatabase();
                db.beginTransaction();
                try {
                    for (Object item : (Collection<?>) entity) {
                        save(item);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return;
            }
            ContentValues values = new ContentValues();
            values.put("class", entity.getClass().getName());
            values.put("json", gson.toJson(entity));
            Long id = rowIdOf(entity);
            SQLiteDatabase db = getWritableDatabase();
            if (id == null || db.update(TABLE, values, "id = ?", new String[]{String.valueOf(id)}) == 0) {
                long newId = db.insert(TABLE, null, values);
                objects.put(newId, new WeakReference<Object>(entity));
            }
        }

        /**
         * Every stored object of the class, in the order saved; an empty list when none.
         */
        public synchronized <T> List<T> getResults(Class<T> type) {
            ArrayList<T> results = new ArrayList<>();
            Cursor cursor = getReadableDatabase().query(TABLE, new String[]{"id", "json"}, "class = ?",
                    new String[]{type.getName()}, null, null, "id");
            try {
                while (cursor.moveToNext()) {
                    results.add(load(type, cursor.getLong(0), cursor.getString(1)));
                }
            } finally {
                cursor.close();
            }
            return results;
        }

        /**
         * Stored objects of the class whose field equals value; the value's type must match the
         * field's ("0" does not match an int 0).
         */
        public synchronized <T> List<T> getResultsById(Class<T> type, String fieldName, Object value) {
            ArrayList<T> results = new ArrayList<>();
            Field field = findField(type, fieldName);
            if (field == null) {
                return results;
            }
            for (T item : getResults(type)) {
                try {
                    Object fieldValue = field.get(item);
                    if (fieldValue == null ? value == null : fieldValue.equals(value)) {
                        results.add(item);
                    }
                } catch (IllegalAccessException ignored) {
                }
            }
            return results;
        }

        /**
         * First stored object whose field equals value, or null.
         */
        public synchronized <T> T getResultById(Class<T> type, String fieldName, Object value) {
            List<T> results = getResultsById(type, fieldName, value);
            return results.isEmpty() ? null : results.get(0);
        }

        /**
         * Deletes the row of an object saved or loaded before; others are not stored, so nothing
         * is deleted.
         */
        public synchronized void deleteObject(Object entity) {
            Long id = entity == null ? null : rowIdOf(entity);
            if (id != null) {
                getWritableDatabase().delete(TABLE, "id = ?", new String[]{String.valueOf(id)});
                objects.remove(id);
            }
        }

        /**
         * Deletes every stored object of the class.
         */
        public synchronized void delete(Class<?> type) {
            getWritableDatabase().delete(TABLE, "class = ?", new String[]{type.getName()});
            Iterator<Map.Entry<Long, WeakReference<Object>>> it = objects.entrySet().iterator();
            while (it.hasNext()) {
                Object object = it.next().getValue().get();
                if (object == null || object.getClass() == type) {
                    it.remove();
                }
            }
        }

        private <T> T load(Class<T> type, long id, String json) {
            WeakReference<Object> ref = objects.get(id);
            Object known = ref == null ? null : ref.get();
            if (type.isInstance(known)) {
                return type.cast(known);
            }
            T object = gson.fromJson(json, type);
            objects.put(id, new WeakReference<Object>(object));
            return object;
        }

        private Long rowIdOf(Object entity) {
            Long id = null;
            Iterator<Map.Entry<Long, WeakReference<Object>>> it = objects.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Long, WeakReference<Object>> entry = it.next();
                Object object = entry.getValue().get();
                if (object == null) {
                    it.remove();
                } else if (object == entity) {
                    id = entry.getKey();
                }
            }
            return id;
        }

        private static Field findField(Class<?> type, String fieldName) {
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                try {
                    Field field = c.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    return field;
                } catch (NoSuchFieldException ignored) {
                }
            }
            return null;
        }
    }
}

/*
 * Stand-in for LitePal 1.x's DataSupport (org.litepal.crud; not on Maven Central), the base class of
 * the app's stored models, doing the work on Android's SQLite in the database of LitePal.initialize:
 * - one table per model class, named after the class in lower case, made on the class's first use;
 *   an "id" INTEGER PRIMARY KEY AUTOINCREMENT plus a column (lower-case field name) for each
 *   non-static, non-transient field of type String, int, long, short, byte, boolean, float,
 *   double (or their boxes), java.util.Date (stored as milliseconds) or byte[] (a BLOB); columns a class gained
 *   later are added to an existing table;
 * - a field whose type is another model is a one-to-one association, kept as "<field>_id" holding
 *   the associated row's id (written when the associated object has been saved; read back by the
 *   eager finds);
 * - save() inserts, or updates the row of an object that is already saved, and puts the row id into
 *   the model's own "id" field if it has one; delete() removes the row.
 * Condition values are always bound as SQL parameters.
 */
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.tablemanager.Connector;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataSupport {
    private long baseObjId;

    public boolean save() {
        SQLiteDatabase db = Connector.getDatabase();
        Table table = Table.of(getClass(), db);
        ContentValues values = table.toValues(this);
        // Unlike LitePal, which creates the tables listed in litepal.xml when the database is
        // created or upgraded, this stub builds each class's table on the class's first use in
        // each database.
        if (baseObjId > 0) {
            db.update(table.quotedName, values, "id = ?", new String[]{String.valueOf(baseObjId)});
            return true;
        }
        long id = db.insert(table.quotedName, null, values);
        if (id == -1) {
            return false;
        }
        baseObjId = id;
        table.setId(this, id);
        return true;
    }

    public int delete() {
        if (baseObjId <= 0) {
            return 0;
        }
        SQLiteDatabase db = Connector.getDatabase();
        Table table = Table.of(getClass(), db);
        // Only this object's own row is deleted here, while LitePal's delete also removes the rows
        // linked to it by foreign keys and counts them in its result.
        int rows = db.delete(table.quotedName, "id = ?", new String[]{String.valueOf(baseObjId)});
        baseObjId = 0;
        return rows;
    }

    public static ClusterQuery where(String... conditions) {
        ClusterQuery query = new ClusterQuery();
        query.conditions = conditions;
        return query;
    }

    public static ClusterQuery order(String column) {
        return new ClusterQuery().order(column);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return query(modelClass, null, null, null, false);
    }

    public static int count(Class<?> modelClass) {
        SQLiteDatabase db = Connector.getDatabase();
        return (int) DatabaseUtils.queryNumEntries(db, Table.of(modelClass, db).quotedName);
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        SQLiteDatabase db = Connector.getDatabase();
        Table table = Table.of(modelClass, db);
        return db.delete(table.quotedName, whereClause(conditions), whereArgs(conditions));
    }

    static <T> List<T> query(Class<T> modelClass, String[] conditions, String orderBy, String limit,
                             boolean isEager) {
        SQLiteDatabase db = Connector.getDatabase();
        Table table = Table.of(modelClass, db);
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = db.query(table.quotedName, null, whereClause(conditions), whereArgs(conditions),
                null, null, quoteOrder(orderBy), limit)) {
            while (cursor.moveToNext()) {
                rows.add(modelClass.cast(table.fromCursor(cursor, isEager)));
            }
        }
        return rows;
    }

    private static String whereClause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    private static String[] whereArgs(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null
                : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    private static final Pattern ORDER_TERM = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*)(\\s+(?i:asc|desc))?");

    /**
     * Quotes a plain column name in each order term, as the columns are quoted too: a field may be
     * named after an SQL keyword ("index asc").
     */
    private static String quoteOrder(String orderBy) {
        if (orderBy == null) {
            return null;
        }
        StringBuilder quoted = new StringBuilder();
        for (String term : orderBy.split(",")) {
            String t = term.trim();
            if (quoted.length() > 0) {
                quoted.append(", ");
            }
            Matcher plain = ORDER_TERM.matcher(t);
            if (plain.matches()) {
                quoted.append(quote(plain.group(1))).append(plain.group(2) == null ? "" : plain.group(2));
            } else {
                quoted.append(t);
            }
        }
        return quoted.toString();
    }

    private static String quote(String name) {
        return "\"" + name + "\"";
    }

    /** How one model class maps to its table. */
    private static final class Table {
        private static final Map<Class<?>, Table> TABLES = new ConcurrentHashMap<>();
        private static final Set<Class<?>> MADE = ConcurrentHashMap.newKeySet();
        private static volatile SQLiteDatabase madeIn;

        final Class<?> modelClass;
        final String name;
        final String quotedName;
        final List<Field> columns = new ArrayList<>();
        final List<Field> associations = new ArrayList<>();
        Field idField;

        private Table(Class<?> modelClass) {
            this.modelClass = modelClass;
            this.name = modelClass.getSimpleName().toLowerCase(Locale.ROOT);
            this.quotedName = quote(name);
            for (Class<?> c = modelClass; c != null && c != DataSupport.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) {
                        continue;
                    }
                    Class<?> type = field.getType();
                    if (field.getName().equalsIgnoreCase("id") && (type == int.class || type == long.class
                            || type == Integer.class || type == Long.class)) {
                        field.setAccessible(true);
                        idField = field;
                    } else if (DataSupport.class.isAssignableFrom(type)) {
                        field.setAccessible(true);
                        associations.add(field);
                    } else if (sqlType(type) != null) {
                        field.setAccessible(true);
                        columns.add(field);
                    }
                }
            }
        }

        /**
         * The table of a model class, made (or given its new columns) in db on first use. No lock is
         * held around the SQL: another thread may be inside a transaction on the same database.
         */
        static Table of(Class<?> modelClass, SQLiteDatabase db) {
            Table table = TABLES.computeIfAbsent(modelClass, Table::new);
            if (madeIn != db) {
                MADE.clear();
                madeIn = db;
            }
            if (!MADE.contains(modelClass)) {
                table.make(db);
                MADE.add(modelClass);
            }
            return table;
        }

        private void make(SQLiteDatabase db) {
            Map<String, String> wanted = new HashMap<>();
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + quotedName
                    + " (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns) {
                wanted.put(column(field), sqlType(field.getType()));
            }
            for (Field field : associations) {
                wanted.put(column(field), "INTEGER");
            }
            for (Map.Entry<String, String> column : wanted.entrySet()) {
                sql.append(", ").append(quote(column.getKey())).append(' ').append(column.getValue());
            }
            db.execSQL(sql.append(')').toString());
            Set<String> present = new HashSet<>();
            try (Cursor info = db.rawQuery("PRAGMA table_info(" + quotedName + ")", null)) {
                int nameIndex = info.getColumnIndexOrThrow("name");
                while (info.moveToNext()) {
                    present.add(info.getString(nameIndex).toLowerCase(Locale.ROOT));
                }
            }
            for (Map.Entry<String, String> column : wanted.entrySet()) {
                if (!present.contains(column.getKey())) {
                    db.execSQL("ALTER TABLE " + quotedName + " ADD COLUMN " + quote(column.getKey()) + " "
                            + column.getValue());
                }
            }
        }

        ContentValues toValues(DataSupport model) {
            ContentValues values = new ContentValues();
            try {
                for (Field field : columns) {
                    put(values, quote(column(field)), field.get(model));
                }
                for (Field field : associations) {
                    DataSupport associated = (DataSupport) field.get(model);
                    if (associated != null && associated.baseObjId > 0) {
                        values.put(quote(column(field)), associated.baseObjId);
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return values;
        }

        Object fromCursor(Cursor cursor, boolean isEager) {
            try {
                Constructor<?> constructor = modelClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                DataSupport model = (DataSupport) constructor.newInstance();
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                model.baseObjId = id;
                setId(model, id);
                for (Field field : columns) {
                    int index = cursor.getColumnIndex(column(field));
                    if (index >= 0 && !cursor.isNull(index)) {
                        field.set(model, read(cursor, index, field.getType()));
                    }
                }
                if (isEager) {
                    for (Field field : associations) {
                        int index = cursor.getColumnIndex(column(field));
                        if (index >= 0 && !cursor.isNull(index)) {
                            List<?> associated = query(field.getType(),
                                    new String[]{"id = ?", String.valueOf(cursor.getLong(index))}, null, "1", false);
                            if (!associated.isEmpty()) {
                                field.set(model, associated.get(0));
                            }
                        }
                    }
                }
                return model;
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot load " + modelClass.getName(), e);
            }
        }

        void setId(DataSupport model, long id) {
            if (idField == null) {
                return;
            }
            try {
                Class<?> type = idField.getType();
                idField.set(model, type == int.class || type == Integer.class ? (Object) (int) id : (Object) id);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        private String column(Field field) {
            String column = field.getName().toLowerCase(Locale.ROOT);
            return DataSupport.class.isAssignableFrom(field.getType()) ? column + "_id" : column;
        }

        private static String sqlType(Class<?> type) {
            if (type == String.class) {
                return "TEXT";
            }
            if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                    || type == short.class || type == Short.class || type == byte.class || type == Byte.class
                    || type == boolean.class || type == Boolean.class || type == Date.class) {
                return "INTEGER";
            }
            if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
                return "REAL";
            }
            if (type == byte[].class) {
                return "BLOB";
            }
            return null;
        }

        private static void put(ContentValues values, String key, Object value) {
            if (value == null) {
                values.putNull(key);
            } else if (value instanceof String) {
                values.put(key, (String) value);
            } else if (value instanceof byte[]) {
                values.put(key, (byte[]) value);
            } else if (value instanceof Boolean) {
                values.put(key, (Boolean) value ? 1 : 0);
            } else if (value instanceof Date) {
                values.put(key, ((Date) value).getTime());
            } else if (value instanceof Float || value instanceof Double) {
                values.put(key, ((Number) value).doubleValue());
            } else {
                values.put(key, ((Number) value).longValue());
            }
        }

        private static Object read(Cursor cursor, int index, Class<?> type) {
            if (type == String.class) {
                return cursor.getString(index);
            }
            if (type == int.class || type == Integer.class) {
                return cursor.getInt(index);
            }
            if (type == long.class || type == Long.class) {
                return cursor.getLong(index);
            }
            if (type == short.class || type == Short.class) {
                return cursor.getShort(index);
            }
            if (type == byte.class || type == Byte.class) {
                return (byte) cursor.getInt(index);
            }
            if (type == boolean.class || type == Boolean.class) {
                return cursor.getInt(index) != 0;
            }
            if (type == float.class || type == Float.class) {
                return cursor.getFloat(index);
            }
            if (type == double.class || type == Double.class) {
                return cursor.getDouble(index);
            }
            if (type == byte[].class) {
                return cursor.getBlob(index);
            }
            return new Date(cursor.getLong(index));
        }
    }
}

/*
 * Owns the single SQLite database file lingo.db, at schema version 1, that holds cached
 * translations. getInstance lazily builds the one helper and immediately runs the create
 * statement, because onCreate and onUpgrade do nothing. createTable and tableExists let callers
 * check for a table by name and create it before use. The only table it knows is trans_vocabulary,
 * keyed by source text.
 */
package app.dictionary;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

public class LingoDbHelper extends SQLiteOpenHelper {
    private static LingoDbHelper instance = null;

    /**
     * The source column is the primary key, so each source string has at most one translation row,
     * and "if not exists" makes re-running this statement harmless.
     */
    private String createTableSql = "create table if not exists trans_vocabulary (source varchar(256) primary key,translation varchar(256))";

    private LingoDbHelper(Context context, String name, SQLiteDatabase.CursorFactory cursorFactory, int version) {
        super(context, name, cursorFactory, version);
    }


    /**
     * Creates the shared instance on the first call only; later calls return it and ignore the
     * context they are given.
     */
    public static LingoDbHelper getInstance(Context context) {
        if (null == instance) {
            instance = new LingoDbHelper(context, "lingo.db", null, 1);
            instance.createTables(instance.getWritableDatabase());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    /**
     * Looks the name up in a one-entry map, so any name other than trans_vocabulary returns false
     * without running SQL; for example, createTable("words") gives false.
     */
    public boolean createTable(String tableName) {
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Map<String, String> tableSqls = new HashMap<>();
        tableSqls.put("trans_vocabulary", createTableSql);
        String sql = tableSqls.get(tableName);
        if (null == sql) {
            return false;
        }
        sqLiteDatabase.execSQL(sql);
        return true;
    }

    public void createTables(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(createTableSql);
    }

    /**
     * Counts sqlite_master rows of type table with the trimmed name; a null or blank name, a zero
     * count, or any exception all yield false.
     */
    public boolean tableExists(String tableName) {
        if (null == tableName || tableName.trim().equals("")) {
            return false;
        }
        try {
            SQLiteDatabase sqLiteDatabase = getReadableDatabase();
            String sql = "select count(*) as c from sqlite_master where type ='table' and name =?";
            Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[]{tableName.trim()});
            while (cursor.moveToNext()) {
                int count = cursor.getInt(0);
                if (count > 0) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }

    }
}

/*
 * Stand-in for LitePal 1.x (org.litepal; not on Maven Central): holds the one SQLite database file,
 * "litepal.db", in the application's database directory. The app opens it once with
 * LitePal.initialize(applicationContext) (from its Application start-up); the tables are made by
 * DataSupport when a model class is first used.
 */
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class LitePal {
    private static final String DATABASE_NAME = "litepal.db";
    private static SQLiteOpenHelper helper;

    private LitePal() {
    }

    public static synchronized void initialize(Context context) {
        // Here the name and version are fixed and both hooks are empty, while LitePal reads the
        // name and version from litepal.xml.
        helper = new SQLiteOpenHelper(context.getApplicationContext(), DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            throw new IllegalStateException("LitePal.initialize(context) has not been called");
        }
        return helper.getWritableDatabase();
    }
}

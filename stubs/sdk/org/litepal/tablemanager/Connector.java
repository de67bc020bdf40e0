/*
 * Stand-in for LitePal 1.x's Connector (org.litepal.tablemanager; not on Maven Central): the
 * database that LitePal.initialize opened.
 */
package org.litepal.tablemanager;

import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

public final class Connector {
    private Connector() {
    }

    public static SQLiteDatabase getDatabase() {
        return LitePal.getDatabase();
    }
}

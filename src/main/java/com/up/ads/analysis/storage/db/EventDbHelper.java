/*
 * Opens the event database and creates its two tables: EventTable2, whose rows get an
 * autoincrement ID beside a value text, a sendState and a level defaulting to 3, and
 * EventTable2_Temp, which keeps nearly the same fields, without failtime, keyed by a plain dataid.
 */
package com.up.ads.analysis.storage.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class EventDbHelper extends SQLiteOpenHelper {
    public EventDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades from versions before 4 run the same CREATE IF NOT EXISTS statements, so
        // existing tables and rows are kept; later upgrades change nothing.
        if (oldVersion < 4) {
            createTables(db);
        }
    }

    @Override
    public void close() {
        super.close();
    }

    private void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE if NOT EXISTS EventTable2 ( ID INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0, failtime INTEGER DEFAULT 0, key TEXT, sendState INTEGER DEFAULT 0, value TEXT, msgKey TEXT, extra_int INTEGER DEFAULT 0, extra_text TEXT, level INTEGER DEFAULT 3)");
        db.execSQL("CREATE TABLE if NOT EXISTS EventTable2_Temp ( dataid INTEGER DEFAULT 0, date INTEGER DEFAULT 0, key TEXT, sendState INTEGER DEFAULT 0, value TEXT, msgKey TEXT, extra_int INTEGER DEFAULT 0, extra_text TEXT, level INTEGER DEFAULT 3)");
    }
}

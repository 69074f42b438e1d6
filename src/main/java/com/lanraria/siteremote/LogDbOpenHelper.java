package com.lanraria.siteremote;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of the log messages kept for the server: one row per message in "log" and one row
 * per message parameter in "param".
 */
public class LogDbOpenHelper extends SQLiteOpenHelper {

    public LogDbOpenHelper(Context context) {
        super(context, "log.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE log (logid INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, level INTEGER, text TEXT, facility TEXT, time INTEGER)");
        db.execSQL("CREATE TABLE param (logid INTEGER NOT NULL, key TEXT, value TEXT)");
        db.execSQL("CREATE INDEX param_logid ON param (logid)");
        // Messages are deleted from "log" only, so their parameters go with them here.
        db.execSQL("CREATE TRIGGER log_delete_params AFTER DELETE ON log BEGIN DELETE FROM param WHERE logid = OLD.logid; END");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

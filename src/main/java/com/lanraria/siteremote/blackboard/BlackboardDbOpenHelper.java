/*
 * Opens and creates the Blackboard.db SQLite database at schema version 1, with a table of keyed
 * entries carrying value, type, expiry and version, and a one-row table holding the current
 * version. getVersion reconciles that stored version with the highest row version inside one
 * transaction.
 */
package com.lanraria.siteremote.blackboard;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BlackboardDbOpenHelper extends SQLiteOpenHelper {

    public BlackboardDbOpenHelper(Context context) {
        super(context, "Blackboard.db", null, 1);
    }

    public final static String TABLE_NAME = "tblBlackboard";

    public long getVersion(SQLiteDatabase db) {

        if (db == null) {
            throw new IllegalArgumentException("db is null");
        }

        // The reads and any write run in one transaction; setTransactionSuccessful is reached only
        // without an exception, otherwise endTransaction rolls everything back.
        db.beginTransaction();
        try {
            Long ll_MaxVersion = SqLiteDatabaseUtils.execScalarLong(db, "SELECT Version FROM tblBlackboardVersion LIMIT 1");
            Long ll_MaxTableVersion = SqLiteDatabaseUtils.execScalarLong(db, "SELECT MAX(Version) FROM tblBlackboard");

            // An empty version table is seeded with 1.
            if (ll_MaxVersion == null) {
                ContentValues values = new ContentValues();
                values.put("Version", 1L);
                db.insert("tblBlackboardVersion", null, values);
                ll_MaxVersion = 1L;

            } else if (ll_MaxTableVersion != null && ll_MaxTableVersion > ll_MaxVersion) { //Raise the stored version to the highest row version
                // Example: stored 3 and highest row 7 update the table to 7 and return 7; if rows
                // only reach 2, the stored 3 is returned unchanged.
                ContentValues values = new ContentValues();
                values.put("Version", ll_MaxTableVersion);
                db.update("tblBlackboardVersion", values, null, null);
                ll_MaxVersion = ll_MaxTableVersion;
            }
            db.setTransactionSuccessful();
            return ll_MaxVersion;

        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE tblBlackboard ([Key] [varchar(512)] PRIMARY KEY NOT NULL, [Value] [image] NULL, [ValueType] [tinyint] NOT NULL DEFAULT 13,[ExpirationDate] [bigint] NOT NULL,[Version] [bigint] NOT NULL)");
        db.execSQL("CREATE TABLE tblBlackboardVersion (Version [bigint] NOT NULL)");
        // Seeds the version row so getVersion finds one on a fresh database.
        db.execSQL("INSERT INTO tblBlackboardVersion VALUES(1)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

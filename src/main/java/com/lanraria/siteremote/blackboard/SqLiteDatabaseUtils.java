/*
 * Runs a raw query and returns the first column of its first row as a Long. It returns null when
 * there are no rows, or when reading the value fails, in which case the failure is logged as a
 * warning.
 */
package com.lanraria.siteremote.blackboard;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.apache.log4j.Logger;

public class SqLiteDatabaseUtils {

	private static Logger Log = Logger.getLogger("SiteRemote Client");

	public static Long execScalarLong(SQLiteDatabase db, String rawSql) {
		Cursor cursor = db.rawQuery(rawSql, null);
		Long result = null;
		try {
			if (!cursor.moveToFirst())
				return null;
			result = cursor.getLong(0);
		} catch (Exception e) {
			Log.warn("execScalarLong failed - " + e.getMessage(), e);
		} finally {
			cursor.close();
		}
		return result;
	}
}

/*
 * Stores key/value entries for a blackboard in one SQLite table with the columns Key, Value,
 * ValueType, ExpirationDate and Version. Most methods only build SQL or ContentValues, and the
 * base class runs them through sessions that wrap the single `dbHelper` database. Live-entry
 * clauses skip ValueType 255 rows (null markers) and rows whose ExpirationDate, in epoch
 * milliseconds, is earlier than now. Each write takes the next value of an in-memory `AtomicLong`
 * as its row Version, and that counter is copied into the companion table `tableName + "Version"`
 * every fourth increment, before a max-version query and on `Close`.
 */
package com.lanraria.siteremote.blackboard;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

public class SqLiteBlackboard extends BlackboardBase {

	public static final String DefaultTableName = "tblBlackboard";

	/**
	 * True only when the constructor was given an existing connection, and then `Close` saves the
	 * version but leaves that connection open.
	 */
	protected final boolean isConnectionShared;
	protected SQLiteDatabase dbHelper;
	/**
	 * The same `AtomicLong` may be passed to several instances, which then draw row versions from
	 * one sequence.
	 */
	protected final AtomicLong maxVersion;
	public final String tableName;

	/**
	 * Rejects a null or empty table name, then opens its own connection through the base class.
	 */
	public SqLiteBlackboard(SQLiteOpenHelper helper, String as_TableName,
			String as_KeyPrefix, AtomicLong al_MaxVersion,
			SerializerFactoryInterface ak_SerializerFactory) {
		super(helper, as_KeyPrefix, ak_SerializerFactory);
		if (StringUtils.isEmpty(as_TableName)) {
			throw new IllegalArgumentException(as_TableName);
		}
		this.tableName = as_TableName;
		this.maxVersion = al_MaxVersion;
		dbHelper = super.OpenConnection();
		isConnectionShared = false;
	}

	/**
	 * The version counter starts at 0 and the default serializer factory is used.
	 */
	public SqLiteBlackboard(SQLiteOpenHelper helper,
			String as_TableName, String as_KeyPrefix) {
		this(helper, as_TableName, as_KeyPrefix, new AtomicLong(0),
				new SerializerFactory());
	}

	/**
	 * Uses the given connection as is and marks it shared, so `Close` will not close it.
	 */
	public SqLiteBlackboard(SQLiteOpenHelper helper,
			SQLiteDatabase ak_Connection, String as_TableName,
			String as_KeyPrefix, AtomicLong al_MaxVersion,
			SerializerFactoryInterface ak_SerializerFactory) {
		super(helper, as_KeyPrefix, ak_SerializerFactory);
		this.tableName = as_TableName;
		this.maxVersion = al_MaxVersion;
		dbHelper = ak_Connection;
		isConnectionShared = true;
	}

	@Override
	protected DbSession Connect() {
		return new DbSession(dbHelper);
	}

	/**
	 * For example, counter 3 becomes 4, and 4 & 3 is 0, so 4 is saved; 5, 6 and 7 are not saved,
	 * and 8 is. The value saved is read again, so it may be higher if another thread incremented
	 * in between.
	 */
	protected long IncrementMaxVersion() {
		// The max version is only persisted every 4 modifications
		long ll_MaxVersion = maxVersion.incrementAndGet();
		if ((ll_MaxVersion & 3L) == 0)
			SaveMaxVersion(dbHelper, tableName, maxVersion.get());
		return ll_MaxVersion;
	}

	@Override
	protected String CreateSelectValueCommand(String key) {

		// Exact-key match on a live row, with LIMIT 1 so at most one row comes back.
		return String.format(
				"SELECT [Key], [Value], ValueType, ExpirationDate FROM %s WHERE %s", tableName,
				getWhereClauseNotExpired(key,false) + " LIMIT 1");
	}

	@Override
	protected String CreateSelectKeysCommand() {
		return CreateSelectAllColumnsCommand(keyPrefix, "[Key]");
	}

	/**
	 * The pattern goes through the search-pattern conversion, so a null or star pattern adds no
	 * key filter and selects every live row.
	 */
	protected String CreateSelectAllColumnsCommand(String keySearchPattern, String as_Columns) {
		
		return String.format(
				"SELECT %s FROM %s WHERE %s", as_Columns, tableName,
				getWhereClauseNotExpired(keySearchPattern,true));
	}

	@Override
	protected String CreateSelectValuesCommand() {
		return CreateSelectAllColumnsCommand(keyPrefix, "[Key], [Value], ValueType, ExpirationDate");
	}

	@Override
	protected String CreateSelectCountCommand() {
		return CreateSelectAllColumnsCommand(keyPrefix, "COUNT(*)");
	}

	@Override
	protected String CreateContainsKeyCommand(String key) {
		return CreateSelectAllColumnsCommand(key, "COUNT(*)");
	}

	@Override
	protected String CreateSelectAllCommand(String keySearchPattern) {
		return CreateSelectAllColumnsCommand(keySearchPattern, "[Key], [Value], ValueType, ExpirationDate");
	}

	@Override
	protected String CreateSelectChangesCommand(String keySearchPattern,
			Long minVersion) {
		// Unlike the other selects, this one keeps ValueType 255 rows, so null markers are
		// reported as changes too. `minVersion` is inclusive.
		String sql = String
				.format("SELECT [Key], [Value], ValueType, ExpirationDate, Version FROM %s WHERE ExpirationDate >= %d",
						tableName, new DateTime().getMillis());
		sql += getWhereClauseAndKeySearchPattern(keySearchPattern);
		if (minVersion != null)
			sql += String.format(" AND Version >= %d", minVersion);
		return sql;
	}

	@Override
	protected String CreateMaxVersionCommand(String keySearchPattern) {
		// Persist the in-memory max version before querying
		SaveMaxVersion(dbHelper, tableName, maxVersion.get());

		// Only rows that have not expired count toward the maximum, and their key filter is the
		// same pattern match the change query uses.
		String sql = String
				.format("SELECT CAST(MAX(Version) AS bigint) FROM %s WHERE ExpirationDate >= %d",
						tableName, new DateTime().getMillis());
		sql += getWhereClauseAndKeySearchPattern(keySearchPattern);
		return sql;

	}

	@Override
	protected String GetTableName() {
		return tableName;
	}

	@Override
	protected ContentValues GetInsertUpdateValues(String key, byte[] value,
			byte valueType, DateTime expirationDate) {
		ContentValues values = new ContentValues();
		values.put("Key", key);
		values.put("Value", value);
		// Stored unsigned, so the null marker -1 is the 255 the queries test for.
		values.put("ValueType", valueType & 0xFF);
		values.put("ExpirationDate", expirationDate.getMillis());
		// Every call uses up one version, so the update and the insert fallback in
		// `OnInsertFailed` share the same Version value.
		values.put("Version", IncrementMaxVersion());
		return values;
	}

	@Override
	protected String GetWhereClause(String key) {
		// The key is not used here; it is bound as the `?` argument through `GetWhereClauseArgs`.
		return "[Key] = ?";
	}

	@Override
	protected String[] GetWhereClauseArgs(String key) {
		return new String[] { key };
	}

	@Override
	protected String CreateDeleteCommand(String key) {

		// The delete only matches live rows, so an expired row or a null marker with this key is
		// left in place.
		return "DELETE FROM " + tableName + " WHERE "
				+ getWhereClauseNotExpired(key,false);
	}

	protected String getWhereClauseNotExpired(String key, boolean keyIsSearchPattern) {
		StringBuilder whereClause = new StringBuilder();
		whereClause
				.append(" ValueType <> 255 AND ExpirationDate >= ")
				.append(new DateTime().getMillis());
		if (keyIsSearchPattern) {
			whereClause.append(getWhereClauseAndKeySearchPattern(key));
		} else {
			whereClause.append(getWhereClauseAndKey(key));
		}
		return whereClause.toString();
	}

	protected String getWhereClauseExpired(String key, boolean keyIsSearchPattern) {
		StringBuilder whereClause = new StringBuilder();
		whereClause
				.append(" ValueType <> 255 AND ExpirationDate < ")
				.append(new DateTime().getMillis());
		if (keyIsSearchPattern) {
			whereClause.append(getWhereClauseAndKeySearchPattern(key));
		} else {
			whereClause.append(getWhereClauseAndKey(key));
		}
		return whereClause.toString();
	}

	protected String getWhereClauseAndKey(String key) {
		// Quotes are doubled so the key stays inside the SQL literal
		String escapedKey = key == null ? null : key.replace("'", "''");
		return " AND [Key] = '" + escapedKey + "'";
	}

	protected String getWhereClauseAndKeySearchPattern(String keySearchPattern) {
		// `ConvertSearchPattern` fills both refs. With wildcards the query uses LIKE with '/' as
		// the escape character; without them it uses plain equality. Single quotes are doubled in
		// either case.
		Ref<Boolean> hasWildcards = new Ref<Boolean>(null), isStar = new Ref<Boolean>(
				null);
		String s = ConvertSearchPattern(keySearchPattern, hasWildcards, isStar);
		String whereClause = "";
		if (s != null && !isStar.get()) {
			whereClause = String.format(
					hasWildcards.get() ? " AND [Key] LIKE '%s' ESCAPE '/'"
							: " AND [Key] = '%s'", s.replace("'", "''"));
		}
		return whereClause;
	}

	@Override
	protected String CreateDeleteAllCommand(String keySearchPattern) {
		String whereClause = getWhereClauseNotExpired(keySearchPattern, true);
		
		return "DELETE FROM " + tableName + " WHERE " + whereClause;
	}

	@Override
	protected String CreateSelectExpiredCommand(String keySearchPattern) {
		String sql = "SELECT [Key], [Value], ValueType, ExpirationDate FROM " + tableName + " WHERE ";
		return sql + getWhereClauseExpired(keySearchPattern,true);
	}

	@Override
	protected String CreateDeleteExpiredCommand(String keySearchPattern) {
		return "DELETE FROM " + tableName + " WHERE " + getWhereClauseExpired(keySearchPattern,true);
		
	}

	@Override
	protected String CreateDeleteNullsWhereClause(Long maxVersion) {
		// Returns a bare condition without the WHERE keyword. It ignores expiry, and `maxVersion`
		// is exclusive: null markers at that version or above are kept.
		String whereClause = "ValueType = 255";
		if (maxVersion != null) whereClause += String.format( " AND Version < %d", maxVersion);
		return whereClause;
	}

	@Override
	protected void OnInsertFailed(String key, byte[] value, byte valueType,
			DateTime expirationDate, Exception ex) throws BlackboardException {
		// Falls back to update-then-insert. `update` returns the number of rows affected and
		// `insert` returns -1 on error, so a result at or below zero from both raises an exception
		// that wraps the original failure.
		if (ex == null) throw new IllegalArgumentException("ex");
		long eff;
		DbSession connection = Connect();
		try {
			// Try an update first; if no row was affected, insert instead
			ContentValues values = GetInsertUpdateValues(key, value, valueType, expirationDate);
			eff = connection.Connection.update(GetTableName(), values, GetWhereClause(key), GetWhereClauseArgs(key));
			if (eff <= 0)
				eff = connection.Connection.insert(GetTableName(), null, values);
		} finally {
			connection.Close();
		}
		if (eff <= 0)
			throw new BlackboardException("Failed to insert a value", ex);
	}

	@Override
	public void Close() {
		// The version is saved only while the database is still open. The field is then set to
		// null, so a second `Close` does nothing.
		if (dbHelper != null) {
			if (dbHelper.isOpen()) {
				SaveMaxVersion(dbHelper, tableName, maxVersion.get());
			}
			if (!isConnectionShared) {
				dbHelper.close();
			}
			dbHelper = null;
		}
	}

	protected static long IncrementMaxVersion(SQLiteDatabase ak_Connection,
			String as_TableName) {
		// Increments the persisted counter in the Version table and reads it back from the first
		// row, independent of the in-memory `maxVersion`.
		ak_Connection.execSQL("UPDATE " + as_TableName
				+ "Version SET Version = Version + 1;");
		Cursor cursor = ak_Connection.rawQuery("SELECT Version FROM "
				+ as_TableName + "Version LIMIT 1", null);
		try {
			cursor.moveToFirst();
			return cursor.getLong(0);
		} finally {
			cursor.close();
		}
	}

	protected static void SaveMaxVersion(SQLiteDatabase ak_Connection,
			String as_TableName, long al_MaxVersion) {
		// Overwrites Version in every row of the Version table with the given value, even if that
		// value is lower.
		ak_Connection.execSQL(String.format(
				"UPDATE  %sVersion SET Version = %d", as_TableName,
				al_MaxVersion));
	}
}

package com.lanraria.siteremote.blackboard;

import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Hands out boards over the table tblBlackboard of the blackboard database. All boards share one
 * connection and one version counter, so the versions of all changes form one sequence.
 */
public class SqLiteBlackboardManager extends BlackboardManagerBase {

	private SQLiteDatabase connection;
	private final AtomicLong maxVersion;

	/**
	 * Opens the database; Close closes it.
	 * @param dbHelper a helper opening the blackboard database
	 * @param as_TrackedBoardsPrefix a prefix of all synchronized keys
	 */
	public SqLiteBlackboardManager(BlackboardDbOpenHelper dbHelper, String as_TrackedBoardsPrefix) {
		super(dbHelper, SqLiteBlackboard.DefaultTableName, new SerializerFactory(), as_TrackedBoardsPrefix);
		connection = dbHelper.getWritableDatabase();
		// Continues the sequence from the highest version stored.
		maxVersion = new AtomicLong(dbHelper.getVersion(connection));
	}

	@Override
	protected BlackboardInterface Create(String as_KeyPrefix) {
		return new SqLiteBlackboard(dbHelper, connection, tableName, as_KeyPrefix, maxVersion, serializerFactory);
	}

	@Override
	protected TrackedBlackboardInterface CreateTracked(String as_KeyPrefix) {
		return new TrackedSqLiteBlackboard(dbHelper, connection, tableName, as_KeyPrefix, maxVersion, serializerFactory);
	}

	@Override
	public <T> T GetNValue(String as_Key) {
		BlackboardInterface lk_Blackboard = Get(null);
		try {
			return lk_Blackboard.GetNValue(as_Key);
		} finally {
			lk_Blackboard.Close();
		}
	}

	@Override
	public void Set(String as_Key, Object aa_Value) throws BlackboardException {
		BlackboardInterface lk_Blackboard = Get(null);
		try {
			lk_Blackboard.SetValue(as_Key, aa_Value);
		} finally {
			lk_Blackboard.Close();
		}
	}

	@Override
	public void Remove(String as_Key) {
		BlackboardInterface lk_Blackboard = Get(null);
		try {
			lk_Blackboard.Remove(as_Key);
		} finally {
			lk_Blackboard.Close();
		}
	}

	@Override
	public boolean CmpNSetItem(String as_Key, Object aa_Value, Duration ak_ExpirationAge, Duration ak_MaxExpirationDiff) throws BlackboardException {
		Expirable lk_New = new Expirable(aa_Value, DateTime.now().plus(ak_ExpirationAge));
		BlackboardInterface lk_Blackboard = Get(null);
		try {
			Expirable lk_Old = lk_Blackboard.GetN(as_Key);
			if (lk_Old != null && Expirable.Equals(lk_Old, lk_New, ak_MaxExpirationDiff))
				return false;
			lk_Blackboard.Set(as_Key, lk_New);
			return true;
		} finally {
			lk_Blackboard.Close();
		}
	}

	/**
	 * Saves the version counter and closes the database. A second call does nothing.
	 */
	public void Close() {
		if (connection != null) {
			if (connection.isOpen()) {
				SqLiteBlackboard.SaveMaxVersion(connection, tableName, maxVersion.get());
				connection.close();
			}
			connection = null;
		}
	}

	/**
	 * A board on the shared connection whose changes can be read by version.
	 */
	private static class TrackedSqLiteBlackboard extends SqLiteBlackboard implements TrackedBlackboardInterface {

		public TrackedSqLiteBlackboard(BlackboardDbOpenHelper helper, SQLiteDatabase ak_Connection, String as_TableName,
				String as_KeyPrefix, AtomicLong al_MaxVersion, SerializerFactoryInterface ak_SerializerFactory) {
			super(helper, ak_Connection, as_TableName, as_KeyPrefix, al_MaxVersion, ak_SerializerFactory);
		}
	}
}

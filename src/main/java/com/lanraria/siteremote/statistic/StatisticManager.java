/*
 * Keeps statistic samples in one local SQLite table keyed by a numeric stream index, for five
 * stream definitions held in memory by name. Callers add samples by stream name, read them back
 * per stream in time order, and delete them by stream, by time bound, or both. The definitions map
 * is also the lock for every database access, which serializes reads, inserts and deletes across
 * threads. close may wipe the table and then closes the database, so it must be the last call.
 */
package com.lanraria.siteremote.statistic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

public class StatisticManager{
    private static final String ms_DataTableName = "tblStatsData";

    private SQLiteDatabase writableDb;
    /**
     * Created in the constructor before any other method can run, because every method
     * synchronizes on this instance.
     */
    private Map<String, StreamDefinition> mk_StreamDefinitions;
    private Context context;

    public StatisticManager(Context context){
        DbOpenHelper helper = new DbOpenHelper(context);
        // On first use, getWritableDatabase creates the table through DbOpenHelper.onCreate.
        writableDb = helper.getWritableDatabase();
        LoadStreamDefinitions();
        // Only close uses the context, to check the shared preferences.
        this.context = context;
    }



    private void LoadStreamDefinitions(){
        // A fresh map replaces any earlier one before the lock is taken, so the clear inside the
        // block finds nothing to remove.
        mk_StreamDefinitions = new Hashtable<String, StreamDefinition>();

        synchronized(mk_StreamDefinitions) {
            mk_StreamDefinitions.clear();
            // These Idx numbers are written into the table's Idx column, so renumbering one leaves
            // rows already stored under the old number unreachable.
            StreamDefinition def = new StreamDefinition((long) 1, StatisticStreamNames.GetAppRunning("LanraRia Android"), StatisticValueType.Boolean);
            mk_StreamDefinitions.put(def.Name, def);

            def = new StreamDefinition((long) 2, StatisticStreamNames.GetAppUsage("LanraRia Android"), StatisticValueType.Boolean);
            mk_StreamDefinitions.put(def.Name, def);

            def = new StreamDefinition((long) 3, StatisticStreamNames.GetAppNavigations("LanraRia Android"), StatisticValueType.Int32);
            mk_StreamDefinitions.put(def.Name, def);

            def = new StreamDefinition((long) 4, StatisticStreamNames.GetAppSessions("LanraRia Android"), StatisticValueType.Int32);
            mk_StreamDefinitions.put(def.Name, def);

            def = new StreamDefinition((long) 5, StatisticStreamNames.SystemRunning, StatisticValueType.Boolean);
            mk_StreamDefinitions.put(def.Name, def);
        }
    }

    /**
     * Builds the delete condition from whichever arguments are given. Example: Idx 3 and maxTime
     * 1000 ms give "Idx = 3 AND  TimeStamp <= 1000". With both null, no condition is added and
     * every row is deleted.
     */
    public void ClearData(StreamDefinition streamDefinition, DateTime maxTime){
        StringBuilder whereClause = new StringBuilder();
        if ((streamDefinition != null) || (maxTime != null))
        {
            if (streamDefinition != null)
                whereClause.append("Idx = ").append(streamDefinition.Idx);
            if (maxTime != null){
                if (streamDefinition != null)
                    whereClause.append(" AND ");
                whereClause.append(" TimeStamp <= ").append(maxTime.getMillis());
            }
        }
        synchronized(mk_StreamDefinitions){
            writableDb.delete(ms_DataTableName, whereClause.toString(), null);
        }
    }

    public void ClearData(){
        ClearData((StreamDefinition)null, null);
    }

    /**
     * Deletes older samples across all streams, because no Idx condition is added.
     */
    public void ClearData(DateTime timeStamp){
        ClearData((StreamDefinition)null, timeStamp);
    }

    public void ClearData(String streamName){
        ClearData(streamName, null);
    }

    /**
     * An unknown name throws instead of passing null on, which would widen the delete to every
     * stream.
     */
    public void ClearData(String streamName, DateTime timeStamp){
        StreamDefinition lk_StreamDefinition = GetDefinition(streamName);
        if (lk_StreamDefinition == null)
            throw new IllegalArgumentException("streamName - Unknown stream name.");

        ClearData( lk_StreamDefinition, timeStamp);
    }

    public Boolean ContainsDefinition(String streamName){
        synchronized(mk_StreamDefinitions){
            return mk_StreamDefinitions.containsKey(streamName);
        }
    }

    /**
     * Returns only streams that have samples, in Hashtable iteration order rather than Idx order.
     */
    public StreamData[] GetData(){
        synchronized(mk_StreamDefinitions){
            List<StreamData> streamDatas = new ArrayList<StreamData>();
            for(StreamDefinition lk_StreamDefinition: mk_StreamDefinitions.values()){
                StreamData data = GetStreamData(lk_StreamDefinition);
                if (data.Data.length > 0)
                    streamDatas.add(data);
            }
            StreamData[] result = new StreamData[streamDatas.size()];
            streamDatas.toArray(result);
            return result;
        }

    }

    private StreamData GetStreamData(StreamDefinition streamDefinition){
        List<StatisticSample> samples = new ArrayList<StatisticSample>();
        synchronized(mk_StreamDefinitions){
            // The ascending order is what lets StatisticDataJob clear up to the last sample it
            // sent.
            String sql = "SELECT TimeStamp, Value FROM " + ms_DataTableName + " WHERE Idx = ? ORDER BY TimeStamp ASC";

            Cursor cursor = writableDb.rawQuery(sql, new String[]{Long.toString(streamDefinition.Idx)});
            try {
                if (cursor.moveToFirst()) {
                    do {
                        StatisticSample sample;
                        // The definition's value type decides how the Value column is read.
                        // Booleans are stored as integers and come back true when nonzero.
                        switch (streamDefinition.ValueType) {
                            case Boolean:
                                sample = new StatisticSample( new DateTime(cursor.getLong(0)), (cursor.getInt(1) != 0));
                                break;
                            case Float:
                                sample = new StatisticSample(  new DateTime(cursor.getLong(0)), cursor.getFloat(1));
                                break;
                            case Double:
                                sample = new StatisticSample(  new DateTime(cursor.getLong(0)), cursor.getDouble(1));
                                break;
                            case Int32:
                                sample = new StatisticSample(  new DateTime(cursor.getLong(0)), cursor.getInt(1));
                                break;
                            case Int64:
                                sample = new StatisticSample(  new DateTime(cursor.getLong(0)), cursor.getLong(1));
                                break;
                            default:
                                // Inside a do-while, continue jumps to the moveToNext condition,
                                // so an unsupported row is skipped without looping forever.
                                continue;
                        }
                        samples.add(sample);
                    } while (cursor.moveToNext());
                }
            }finally{
                // The cursor is closed even if a read throws partway through.
                cursor.close();
            }
        }
        StatisticSample[] ar = new StatisticSample[samples.size()];
        samples.toArray(ar);
        return new StreamData(streamDefinition, ar);
    }

    public StreamData GetData(String streamName){
        StreamDefinition lk_StreamDefinition = GetDefinition(streamName);
        if (lk_StreamDefinition == null)
            throw new IllegalArgumentException("streamName - Unknown stream name.");

        return GetStreamData(lk_StreamDefinition);
    }

    public StreamDefinition GetDefinition(String streamName){
        synchronized(mk_StreamDefinitions){
            return mk_StreamDefinitions.get(streamName);
        }
    }

    /**
     * Returns the map's live values view; the lock covers only fetching it, not the caller's later
     * iteration.
     */
    public Collection<StreamDefinition> GetDefinitions(){
        synchronized(mk_StreamDefinitions){
            return mk_StreamDefinitions.values();
        }
    }

    /**
     * sample.Value must be the boxed type that matches ValueType. For example, an Int32 stream
     * needs an Integer, and a Long would throw ClassCastException.
     */
    private void AddData(StreamDefinition streamDefinition, StatisticSample sample){
        if (streamDefinition == null)
            throw new IllegalArgumentException("streamName - Unknown stream name.");

        synchronized(mk_StreamDefinitions){
            ContentValues values = new ContentValues();
            // The lowercase "idx" still matches the Idx column, because SQLite column names are
            // case-insensitive.
            values.put("idx", streamDefinition.Idx);
            values.put("TimeStamp", sample.TimeStamp.getMillis());

            switch(streamDefinition.ValueType){
                case Boolean:
                    values.put("Value", (Boolean) sample.Value);
                    break;
                case Float:
                    values.put("Value", (Float) sample.Value);
                    break;
                case Double:
                    values.put("Value", (Double) sample.Value);
                    break;
                case Int32:
                    values.put("Value", (Integer) sample.Value);
                    break;
                case Int64:
                    values.put("Value", (Long) sample.Value);
                    break;
                default:
                    throw new IllegalArgumentException("streamDefinition - unsupported value type");
            }
            writableDb.insert(ms_DataTableName, null, values);
        }
    }

    public void AddData(String streamName, StatisticSample sample){
        // Java monitors are reentrant, so the nested synchronized block in the private AddData
        // does not deadlock on this same lock.
        synchronized(mk_StreamDefinitions) {
            StreamDefinition streamDefinition = mk_StreamDefinitions.get(streamName);
            if (streamDefinition == null)
                throw new IllegalArgumentException("streamName - Unknown stream name.");

            AddData(streamDefinition, sample);
        }

    }

    public void AddData(String streamName, Collection<StatisticSample> samples){
        synchronized(mk_StreamDefinitions) {
            StreamDefinition streamDefinition = mk_StreamDefinitions.get(streamName);
            if (streamDefinition == null)
                throw new IllegalArgumentException("streamName - Unknown stream name.");
            // The inserts are not wrapped in a transaction, so an exception midway leaves the
            // earlier samples stored.
            for (StatisticSample sample : samples)
                AddData(streamDefinition, sample);
        }
    }

    public void close(){
        if (!context.getSharedPreferences("SiteRemote", Context.MODE_PRIVATE).contains("guid")) {
            // without a stored "guid" the collected samples are discarded
            writableDb.delete(ms_DataTableName, null, null);
        }
        // The database is closed whether or not the table was emptied, and later calls on this
        // manager then fail.
        writableDb.close();
    }

    /**
     * Inner class so onCreate can use the table name. Version 1 of "statistic.db" holds only the
     * samples table.
     */
    public class DbOpenHelper extends SQLiteOpenHelper {
        public DbOpenHelper(Context context){
            super(context, "statistic.db", null, 1);
        }
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Declared BLOB type means no type conversion, so each value keeps the type it was
            // bound with (integer or real).
            db.execSQL("CREATE TABLE " + ms_DataTableName + " (Idx INTEGER, TimeStamp INTEGER NOT NULL, Value BLOB NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}

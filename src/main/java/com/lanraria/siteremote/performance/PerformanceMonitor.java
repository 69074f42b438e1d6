/*
 * Samples device counters on a schedule and stores each reading in a local SQLite database, keyed
 * by the numeric index of its persisted definition. Definitions live in one table and samples in
 * another; at construction the stored definitions are read back and turned into live counters.
 * Each live counter has a fixed-rate task on a two-thread scheduler, and each tick hands the read
 * to the application's executor, which reads the next value and inserts a sample row. setCounters
 * reconciles the live set with a requested list by removing and adding counters. Nearly all
 * database and list work synchronizes on the counter list, which serves as the shared lock.
 */
package com.lanraria.siteremote.performance;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import com.lanraria.core.ExecutorProvider;
import com.lanraria.lang.ManualResetEvent;
import com.lanraria.siteremote.blackboard.Ref;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public class PerformanceMonitor {
	private static Logger Log = Logger.getLogger("SiteRemote Client:PerformanceMonitor");

	private static final String ms_DefinitionTableName = "tblCounterDefinition";
	private static final String ms_DataTableName = "tblCounterData";
	
	/**
	 * CreateCounter tests these entries by position 0 to 13 to pick the implementation class, so
	 * reordering or inserting entries changes which class a definition produces. Idx -1 marks them
	 * as unpersisted templates that are used only for matching.
	 */
	private static CounterDefinition[] supportedCounters = new CounterDefinition[] {
		new CounterDefinition(-1,"Battery", "Level"),
		new CounterDefinition(-1,"Power", "ChargeStatus"),
		new CounterDefinition(-1,"System", "Uptime"),
		new CounterDefinition(-1,"Network", "RSSI", "WiFi"),
		new CounterDefinition(-1,"Network", "Connected", "WiFi"),
		new CounterDefinition(-1,"Processor", "% Processor Time", "_Total"),
		new CounterDefinition(-1,"Processor", "% Privileged Time", "_Total"),
		new CounterDefinition(-1,"Memory", "Available Bytes"),
		new CounterDefinition(-1,"Network Interface", "Bytes Sent/sec", "*"),
		new CounterDefinition(-1,"Network Interface", "Bytes Received/sec", "*"),
		new CounterDefinition(-1,"Network", "RSSI", "Phone"),
		new CounterDefinition(-1,"Network", "Connected", "Phone"),
		new CounterDefinition(-1,"Process", "% Processor Time", "LanraRia Android"),
		new CounterDefinition(-1,"Process", "Working Set", "LanraRia Android"),
	};
	
	private SQLiteDatabase writableDb;
	private SQLiteDatabase readableDb;
	private Context context;
	private ScheduledThreadPoolExecutor scheduler;
	/**
	 * Maps each live counter to its fixed-rate task so that InternalRemoveCounter can cancel it;
	 * entries are added and removed together with mk_Counters.
	 */
	private final Map<CounterBase, ScheduledFuture<?>> schedules = new HashMap<CounterBase, ScheduledFuture<?>>();
	/**
	 * When CreateCounter runs asynchronously, the counter is built on this handler's thread.
	 */
	private Handler loopedHandler;

	/**
	 * Live counters. The list is also the monitor that serializes database access and list changes
	 * across scheduler, executor and caller threads.
	 */
	private List<CounterBase> mk_Counters = new ArrayList<CounterBase>();

	/**
	 * Opens the database, creating the tables if needed, then loads the persisted definitions
	 * synchronously, so counters are already sampling when the constructor returns. loopedHandler
	 * is not checked here; it is only dereferenced when a counter is created asynchronously.
	 */
	public PerformanceMonitor(Context context, Handler loopedHandler) {
		if (context == null)
			throw new IllegalArgumentException("context");
		
		DbOpenHelper helper = new DbOpenHelper(context);
		this.writableDb = helper.getWritableDatabase();
		this.readableDb = helper.getWritableDatabase();
		this.context = context;
		// Two core threads run the ticks; each tick only submits work to the application executor,
		// so the reads do not occupy these threads.
		this.scheduler = new ScheduledThreadPoolExecutor(2);
		this.loopedHandler = loopedHandler;
		
		this.LoadCounterDefinitions();
	}

	/**
	 * Closes each live counter and empties the list without cancelling their scheduled tasks;
	 * close() relies on shutting the scheduler down for that.
	 */
	private void CloseCounters()
	{
		for (CounterBase lk_Counter : mk_Counters)
		{
			lk_Counter.close();
		}
		mk_Counters.clear();
	}
	
	/**
	 * Builds the concrete counter for definition, either inline when synchron is true or by
	 * posting to loopedHandler and waiting up to 10 seconds. Returns null if the post is rejected,
	 * the wait ends before construction finishes, no template matches, or construction throws (the
	 * exception is logged).
	 */
	private CounterBase CreateCounter(final CounterDefinition definition, boolean synchron)
	{
		final CounterWrapper wrapper = new CounterWrapper();
		final ManualResetEvent completedEvent = new ManualResetEvent(false);
		
		// The first matching template wins, tested in supportedCounters order; a definition that
		// matches none leaves the wrapper's counter null.
		Runnable action = new Runnable(){
			@Override
			public void run() {
				try
				{
					if (supportedCounters[0].Matches(definition)) {
						wrapper.setCounter(new BatteryLevelCounter(context, definition));
					} else if (supportedCounters[1].Matches(definition)) {
						wrapper.setCounter(new PowerStateCounter(context, definition));
					} else if (supportedCounters[2].Matches(definition)) {
						wrapper.setCounter(new UptimeCounter(definition));
					} else if (supportedCounters[3].Matches(definition)) {
						wrapper.setCounter(new WiFiRssiCounter(context, definition));
					} else if (supportedCounters[4].Matches(definition)) {
						wrapper.setCounter(new WiFiConnectedCounter(context, definition));
					} else if (supportedCounters[5].Matches(definition)) {
						wrapper.setCounter(new TotalCpuTimeCounter(definition));
					} else if (supportedCounters[6].Matches(definition)) {
						wrapper.setCounter(new SystemCpuTimeCounter(definition));
					} else if (supportedCounters[7].Matches(definition)) {
						wrapper.setCounter(new AvailableMemoryCounter(context, definition));
					} else if (supportedCounters[8].Matches(definition)) {
						wrapper.setCounter(new NetworkTxCounter(definition));
					} else if (supportedCounters[9].Matches(definition)) {
						wrapper.setCounter(new NetworkRxCounter(definition));
					} else if (supportedCounters[10].Matches(definition)) {
						wrapper.setCounter(new TelephonyRssiCounter(context, definition));
					} else if (supportedCounters[11].Matches(definition)) {
						wrapper.setCounter(new TelephonyConnectedCounter(context, definition));
					} else if (supportedCounters[12].Matches(definition)) {
						wrapper.setCounter(new ProcessCpuTimeCounter(definition));
					} else if (supportedCounters[13].Matches(definition)) {
						wrapper.setCounter(new ProcessMemoryUsageCounter(context, definition));
					}
				}
				catch(Exception ex) {
					Log.warn(
							"Failed to create a PERFORMANCE counter: " + definition.toString() + ". Exception: " + ex.getMessage(),
							ex);
				}
				finally
				{
					// Locking the wrapper settles the race with the waiting thread: if it has
					// already given up (abandoned), the late counter is closed here, because
					// nobody else will ever hold a reference to it.
					synchronized (wrapper)
					{
						wrapper.completed = true;
						if (wrapper.abandoned && wrapper.getCounter() != null)
							wrapper.getCounter().close();
					}
					// Runs in finally, so the waiter is signalled on success, on failure and when
					// nothing matched.
					completedEvent.set();
				}
			}
		};
		
		if (!synchron)
		{
			if (!loopedHandler.post(action))
				return null;
			
			try {
				// Waits at most 10000 ms. An interrupt ends the wait early and is then handled
				// like a timeout by the completed check below.
				completedEvent.waitOneMillis(10000);
			}
			catch(InterruptedException ex) {}
			
			synchronized (wrapper)
			{
				// If construction is still running, abandoned tells the handler thread to close
				// the counter when it finishes; both flags are only touched under the wrapper
				// lock.
				if (!wrapper.completed)
				{
					wrapper.abandoned = true;
					return null;
				}
			}
		}
		else
		{
			action.run();
		}
		
		// On the synchronous path run() has already returned here, so the counter is either fully
		// set or null.
		return wrapper.getCounter();
	}
	
	/**
	 * Stores the time stamp as epoch milliseconds; the insert is serialized with all other
	 * database work through the counter-list lock.
	 */
	private void AddSample(long counterIdx, DateTime timeStamp, float value)
	{
		ContentValues lk_Values = new ContentValues();
		lk_Values.put("Idx", counterIdx);
		lk_Values.put("TimeStamp", timeStamp.getMillis());
		lk_Values.put("Value", value);
		
		synchronized (mk_Counters)
		{
			writableDb.insert(ms_DataTableName, null, lk_Values);
		}
	}
	
	/**
	 * Definitions with a null category, counter or instance name, or an interval under 1 ms, are
	 * skipped. Live counters with no equal definition are removed, then definitions not yet
	 * contained are added. Example: live {A, B} and requested {B, C} removes A, keeps B and adds
	 * C. A failing add is logged and followed by RemoveCounter, which deletes whatever rows match
	 * that definition.
	 */
	public void setCounters(List<CounterDefinition> definitions)
	{
		// Step 1. Freigabe der nicht mehr benötigten Counter
		List<CounterDefinition> lk_NewDefinitions = new ArrayList<CounterDefinition>();
		List<CounterDefinition> lk_InvalidDefinitions = new ArrayList<CounterDefinition>();
		for (CounterDefinition lk_CounterDefinition : definitions)
		{
			if (lk_CounterDefinition.CategoryName == null || lk_CounterDefinition.CounterName == null || lk_CounterDefinition.InstanceName == null || lk_CounterDefinition.QueryInterval.getMillis() < 1)
			{
				lk_InvalidDefinitions.add(lk_CounterDefinition);
			}
			else 
			{
				for (CounterDefinition lk_Counter : ExpandCounterDefinition(lk_CounterDefinition))
				{
					lk_NewDefinitions.add(lk_Counter);
				}
			}
		}
		
		List<CounterBase> removeList = new ArrayList<CounterBase>();
		synchronized (mk_Counters)
		{
			for (CounterBase lk_Counter : mk_Counters)
			{
				boolean lb_InList = false;
				for (CounterDefinition lk_NewCounter : lk_NewDefinitions)
				{
					// Uses equals rather than Matches, so whether a live counter is kept depends
					// on CounterDefinition's equality.
					if (lk_Counter.counterDefinition.equals(lk_NewCounter))
					{
						lb_InList = true;
						break;
					}
				}

				if (!lb_InList)
				{
					removeList.add(lk_Counter);
				}
			}

			// Step 1.1. Remove Counters that are not defined 
			for (CounterBase lk_Counter : removeList)
			{
				// RemoveCounter also deletes the counter's stored samples and its definition row.
				this.RemoveCounter(lk_Counter.counterDefinition);
			}

			// Step 2. Add new Counters
			for (CounterDefinition lk_NewCounter : lk_NewDefinitions)
			{
				// ContainsCounter uses Matches, so no add is attempted when any live counter
				// matches.
				boolean lb_ExistsAlready = this.ContainsCounter(lk_NewCounter);
				if (!lb_ExistsAlready)
				{

					try
					{
						this.AddCounter(lk_NewCounter);
					}
					catch(Exception ex)
					{
						Log.warn("Adding counter " + lk_NewCounter.CategoryName + "." + lk_NewCounter.CounterName + "." + lk_NewCounter.InstanceName + " failed with exception: " + ex.getMessage(), ex);
						
						try
						{
							this.RemoveCounter(lk_NewCounter);
						}
						catch(Throwable e)
						{
							Log.warn("Failed to remove a counter " + lk_NewCounter.toString() + " with exception: " + e.getMessage(), e);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Recreates the counter for each persisted definition row synchronously, on the calling
	 * thread. A row that matches an already loaded counter is skipped, and a row whose counter
	 * cannot be created is deleted along with its samples through RemoveCounter.
	 */
	private void LoadCounterDefinitions() 
	{
		synchronized (mk_Counters)
		{
			String lk_SQL = "SELECT Idx, CategoryName, CounterName, InstanceName, QueryInterval FROM " + ms_DefinitionTableName;
			
			Cursor cursor = readableDb.rawQuery(lk_SQL, null);
			try
			{
				if (cursor.moveToFirst())
					do
					{
						long idx = cursor.getLong(0);
						String CategoryName = cursor.getString(1);
						String CounterName = cursor.getString(2);
						String InstanceName = cursor.getString(3);
						
						// The interval column holds milliseconds.
						Duration QueryInterval = new Duration(cursor.getLong(4));
						
						CounterDefinition lk_Definition = new CounterDefinition(idx, CategoryName, CounterName, InstanceName, QueryInterval);
						if (ContainsCounter(lk_Definition))
						{
							Log.info("Skip PERF Counter: " +lk_Definition.toString());
						}
						else if (!this.InternalAddCounter(lk_Definition, true))
						{
							this.RemoveCounter(lk_Definition);
						}
						else
						{
							Log.info("Loaded PERF Counter: " +lk_Definition.toString());
						}
					}
					while (cursor.moveToNext());
			}
			finally
			{
				cursor.close();
			}		   
		}
	}

	/**
	 * Joins equality tests with AND for the non-null names and for the interval when it is not -1.
	 * Quotes are doubled in the values. Returns "" when definition is null or sets none of these
	 * fields, which makes the caller's statement apply to the whole table. Example: category
	 * Battery, counter Level, null instance and interval 5000 give " WHERE CategoryName =
	 * 'Battery' AND CounterName = 'Level' AND QueryInterval = 5000".
	 */
	private String BuildWhereClause(CounterDefinition counterDefinition)
	{
		String lk_WhereClause = "";

		if (counterDefinition != null
		  && (counterDefinition.CategoryName != null
			|| counterDefinition.CounterName != null
			|| counterDefinition.InstanceName != null
			|| counterDefinition.QueryInterval.getMillis() != -1))
		{
			StringBuilder lk_BW = new StringBuilder();
			lk_BW.append(" WHERE");
			// Becomes false after the first term, so every later term gets an AND prefix.
			boolean lb_First = true;
			if (counterDefinition.CategoryName != null)
			{
				if(!lb_First)
					lk_BW.append(" AND");
				lb_First = false;

				lk_BW.append(" CategoryName = '");
				// Quotes are doubled to keep the value inside the SQL string literal
				lk_BW.append(counterDefinition.CategoryName.replace("'", "''"));
				lk_BW.append('\'');
			}
			
			if (counterDefinition.CounterName != null)
			{
				if (!lb_First)
					lk_BW.append(" AND");
				lb_First = false;

				lk_BW.append(" CounterName = '");
				lk_BW.append(counterDefinition.CounterName.replace("'", "''"));
				lk_BW.append('\'');
			}
			
			if (counterDefinition.InstanceName != null)
			{
				if (!lb_First)
					lk_BW.append(" AND");
				lb_First = false;

				lk_BW.append(" InstanceName = '");
				lk_BW.append(counterDefinition.InstanceName.replace("'", "''"));
				lk_BW.append('\'');
			}

			if (counterDefinition.QueryInterval.getMillis() != -1)
			{
				if (!lb_First)
					lk_BW.append(" AND");
				lb_First = false;
			
				lk_BW.append(" QueryInterval = ");
				lk_BW.append(counterDefinition.QueryInterval.getMillis());
			}
			
			lk_WhereClause = lk_BW.toString();
		}
		
		return lk_WhereClause;
	}
	
	/**
	 * Loads every sample stored under the definition's Idx, oldest first. Idx must be positive;
	 * persisted rows get their Idx from AUTOINCREMENT, while templates carry -1.
	 */
	private CounterData GetCounterDataInternal(CounterDefinition counter)
	{
		if (counter == null)
			throw new IllegalArgumentException("counter is null");
		if (counter.Idx <= 0)
			throw new IllegalArgumentException("counter idx is not defined");

		List<CounterSample> lk_Samples = new ArrayList<CounterSample>();
		String lk_SQL = String.format("SELECT TimeStamp, Value FROM %s WHERE Idx = %d ORDER BY TimeStamp ASC", ms_DataTableName, counter.Idx);
		synchronized (mk_Counters)
		{
			Cursor cursor = readableDb.rawQuery(lk_SQL, null);
			try
			{
				// On a fresh cursor, moveToNext moves to the first row; no rows yield an empty
				// sample array.
				while (cursor.moveToNext())
				{
					DateTime timeStamp = new DateTime(cursor.getLong(0));
					
					float value = cursor.getFloat(1);
					
					CounterSample lk_Sample = new CounterSample(timeStamp, value);
					lk_Samples.add(lk_Sample);
				}
			}
			finally
			{
				cursor.close();
			}		
		}

		CounterSample[] lk_Array = new CounterSample[lk_Samples.size()];
		lk_Samples.toArray(lk_Array);
		return new CounterData(counter, lk_Array);
	}
	
	/**
	 * Sets outIdx to the Idx of the first definition row matching the names and interval, and
	 * returns true. It sets 0 and returns false when there is none. A null instance name leaves
	 * the instance out of the WHERE clause, so a row with any instance can match.
	 */
	private boolean TryGetIdx(CounterDefinition counterDefinition, Ref<Long> outIdx)
	{
		boolean lb_Result = false;

		if (counterDefinition.CategoryName == null
		  || counterDefinition.CounterName == null
		  || counterDefinition.QueryInterval.getMillis() < 1)
		{
			throw new IllegalArgumentException("Cannot get idx for incomplete counter definition.");
		}
		
		String lk_GetIdxString = "SELECT Idx FROM " + ms_DefinitionTableName;
		lk_GetIdxString += this.BuildWhereClause(counterDefinition);
		
		synchronized (mk_Counters)
		{
			Cursor cursor = readableDb.rawQuery(lk_GetIdxString, null);
			try			
			{
				if (!cursor.moveToFirst())
				{
					outIdx.set(0L);
					return lb_Result;
				}
				
				outIdx.set(cursor.getLong(0));			
				lb_Result = true;
			}
			finally
			{				
				cursor.close();
			}		
		}

		return lb_Result;
	}
	
	/**
	 * True when any template in supportedCounters Matches the definition.
	 */
	private boolean SupportedCounter(CounterDefinition definition)
	{
		boolean lb_Result = false;
		
		for (CounterDefinition lk_Counter : supportedCounters)
		{
			if (lk_Counter.Matches(definition))
			{
				lb_Result = true;
				break;
			}
		}
		
		return lb_Result;
	}
	
	/**
	 * Creates the counter, schedules it at a fixed rate with no initial delay and a period of
	 * QueryInterval milliseconds, then registers it. Returns false only when creation gave null.
	 * The list lock is held throughout, so on the asynchronous path other lock users can wait up
	 * to the 10-second creation timeout.
	 */
	private boolean InternalAddCounter(final CounterDefinition definition, boolean synchron)
	{
		synchronized (mk_Counters)
		{
			// Step 1. Create the actual counter instance
			final CounterBase counter = this.CreateCounter(definition, synchron);
			if (counter == null)
				return false;

			// The tick only hands the read to the application executor, so a slow read does not
			// hold a scheduler thread. The application context must implement ExecutorProvider;
			// otherwise the cast throws, and a scheduled task that throws gets no further runs.
			counter.setEvent(new Runnable() {
				@Override
				public void run() {
					ExecutorProvider skApp = (ExecutorProvider)context.getApplicationContext();
					skApp.getExecutor().submit(new Runnable() {
						@Override
						public void run() {
							QueryEventHandler(counter);
						}
					});
				}
			});

			// Step 2. Add counter to scheduling
			schedules.put(counter, scheduler.scheduleAtFixedRate(counter.getEvent(), 0, counter.counterDefinition.QueryInterval.getMillis(), TimeUnit.MILLISECONDS));
			// Called after scheduling; with an initial delay of 0, the first tick may already have
			// been submitted by this point.
			counter.tryInitialize();
			
			// Step 3. Add counter to internal data store
			this.mk_Counters.add(counter);
		}
		return true;
	}
	
	/**
	 * Cancels the task without interrupting a running tick, then drops and closes the counter. The
	 * counter must have an entry in schedules.
	 */
	private void InternalRemoveCounter(CounterBase counter)
	{
		synchronized (this.mk_Counters)
		{
			schedules.remove(counter).cancel(false);
			this.mk_Counters.remove(counter);
			counter.close();
		}
	}

	/**
	 * Runs on the application executor for each tick and stores the read value with the current
	 * time. A failed read is logged at trace level and no sample is stored for that tick; a failed
	 * insert is logged at warn level. Neither exception reaches the executor.
	 */
	private void QueryEventHandler(CounterBase counter)
	{
		float lf_NextValue;
		try
		{
			lf_NextValue = counter.nextValue();
		}
		catch(Throwable ex)
		{
			Log.trace("Exception retrieving performance counter sample from counter " + counter.counterDefinition.CategoryName + "." + counter.counterDefinition.CounterName + "." + counter.counterDefinition.InstanceName + ". Exception message: " + ex.getMessage() ,ex);
			return;
		}
		
		try
		{
			this.AddSample(counter.counterDefinition.Idx, new DateTime(), lf_NextValue);
		}
		catch(Throwable lk_Exception)
		{
			Log.warn("Exception storing performance counter " + counter.counterDefinition.CategoryName + "." + counter.counterDefinition.CounterName + "." + counter.counterDefinition.InstanceName + ". Exception message: " + lk_Exception.getMessage(), lk_Exception);
		}

	}
	
	/// Adds a new Counter that will be queried at the <see cref="CounterDefinition.QueryInterval"/> frequency.
	///
	/// <param name="counter">If a incomplete Counter Definition is supplied, an exception will be thrown.</param>
	///
	public void AddCounter(CounterDefinition counter) 
	{
		if (CounterDefinition.isNullOrEmpty(counter))
			throw new IllegalArgumentException("Cannot add counter with incomplete definition.");

		// ExpandCounterDefinition returns only the given definition, so the loop runs once per
		// call.
		CounterDefinition[] lk_Counters = ExpandCounterDefinition(counter);

		synchronized (mk_Counters)
		{
			for (CounterDefinition lk_Counter : lk_Counters)
			{
				// Step 1. Check for uniqueness
				if (ContainsCounter(lk_Counter))
					throw new IllegalArgumentException("Exactly same counter definition already monitored.");

				// An unsupported definition ends the loop without persisting anything and without
				// throwing.
				if (!SupportedCounter(lk_Counter))
				{
					Log.debug("Counter " + lk_Counter.toString() + "not supported");
					break;
				}					

				// Step 2. Create a copy of the Definition and persist it

				ContentValues lk_Values = new ContentValues();
				lk_Values.put("CategoryName", lk_Counter.CategoryName);
				lk_Values.put("CounterName", lk_Counter.CounterName);
				lk_Values.put("InstanceName", lk_Counter.InstanceName);
				lk_Values.put("QueryInterval", lk_Counter.QueryInterval.getMillis());

				// Idx is assigned by AUTOINCREMENT, so it is fetched back by TryGetIdx using the
				// same field values.
				writableDb.insert(ms_DefinitionTableName, null, lk_Values);				
				
				Log.info("Added PERFORMANCE Counter into DB: " + lk_Counter.toString());
				
				// Step 3. Retrieve the Idx of the newly added definition
				Ref<Long> outIdx = new Ref<Long>();
				if (!TryGetIdx(lk_Counter, outIdx))
					throw new InternalError("Could not find idx of the just inserted counter.");

				CounterDefinition lk_NamedCounter = new CounterDefinition(outIdx.get(), lk_Counter.CategoryName, lk_Counter.CounterName, lk_Counter.InstanceName, lk_Counter.QueryInterval);
				// Step 4. Add the counter instance to the internal list of counters (+start sampling)

				if (InternalAddCounter(lk_NamedCounter, false))
					Log.info("Added PERFORMANCE Counter: " +lk_NamedCounter.toString());
				else
					Log.info("Could not add PERFORMANCE Counter: " +lk_NamedCounter.toString());
			}
		}
	}

	/**
	 * Returns a one-element array holding counter itself.
	 */
	private static CounterDefinition[] ExpandCounterDefinition(CounterDefinition counter)
	{
		return new CounterDefinition[] {counter};
	}

	/// <summary>
	/// Clean up all sampled counter data.
	/// </summary>
	public void ClearCounterData()
	{
		// DateTime(0) is the epoch, and the time filter is only added for stamps above 0, so this
		// call deletes without a time bound.
		this.ClearCounterData(null, new DateTime(0));
	}

	/// Clean up all sampled counter data.
	///
	/// <param name="timeStamp">If supplied, only data up to the TimeStamp will be deleted.</param>
	///
	public void ClearCounterData(DateTime timeStamp)
	{
		this.ClearCounterData(null, timeStamp);
	}

	/// Clean up all sampled counter data for the supplied <see cref="CounterDefinition"/>.
	///
	/// <param name="counter">
	/// If <c>null</c> all counter data will be deleted.
	/// Otherwise partial <see cref="CounterDefinition"/> objects may be supplied for selective deletion.
	/// </param>
	///
	public void ClearCounterData(CounterDefinition counter)
	{
		this.ClearCounterData(counter, new DateTime(0));
	}

	/// Clean up all sampled counter data for the supplied <see cref="CounterDefinition"/>.
	///
	/// <param name="counter">
	/// If <c>null</c> all counter data will be deleted.
	/// Otherwise partial <see cref="CounterDefinition"/> objects may be supplied for selective deletion.
	/// </param>
	///
	/// <param name="timeStamp">If supplied, only data up to the TimeStamp will be deleted.</param>
	///
	public void ClearCounterData(CounterDefinition counter, DateTime timeStamp)
	{
		// The predicate is "1 = 1" for a null or fully empty filter; otherwise it is "Idx IN
		// (...)" over live counters that Matches the filter, plus an optional time bound. Example:
		// matching Idx 3 and 7 with a time stamp of 1000 ms give "Idx IN (3, 7) AND timestamp <=
		// 1000". Only live counters are consulted, so a partial filter never reaches samples of
		// definitions that are not loaded.
		StringBuilder lk_Predicates = new StringBuilder();

		if (counter == null
		  || (counter.CategoryName == null
			&& counter.CounterName == null
			&& counter.InstanceName == null
			&& counter.QueryInterval.getMillis() == -1))
		{
			lk_Predicates.append("1 = 1");
		}
		else
		{
			// Must force instance, wildcard cannot occur when samples are stored
			if ("*".equals(counter.InstanceName))
			{
				// Uses a null instance in place of "*", as RemoveCounter, ContainsCounter and
				// GetCounterData also do.
				counter = new CounterDefinition(-1, counter.CategoryName, counter.CounterName, null, counter.QueryInterval);
			}

			// Current list of all matching instances idxs
			List<Long> lk_Idxs = new ArrayList<Long>();

			// Retrieve current list of idxs for partial Counter Definition
			synchronized (this.mk_Counters)
			{
				for (CounterBase lk_Entry : this.mk_Counters)
				{
					CounterBase lk_Value = lk_Entry;
					if (lk_Value.counterDefinition.Matches(counter))
					{
						lk_Idxs.add(lk_Value.counterDefinition.Idx);
					}
				}
			}

			// With no matching live counter, the table is left untouched.
			if (lk_Idxs.size() < 1)
				return;

			// Generate set of idxs, for which samples shall be deleted
			lk_Predicates.append("Idx IN (");
			boolean lb_First = true;
			for (long lk_Idx : lk_Idxs)
			{
				if (lb_First)
				{
					lk_Predicates.append(lk_Idx);
					lb_First = false;
				}
				else
				{
					lk_Predicates.append(", ").append(lk_Idx);
				}
			}
			lk_Predicates.append(")");
		}


		// Restrict to samples up to the given time stamp
		if (timeStamp.getMillis() > 0) 
		{
			// SQLite column names are case-insensitive, so this compares the TimeStamp column.
			lk_Predicates.append(" AND timestamp <= ").append(timeStamp.getMillis());
		}

		synchronized (mk_Counters)
		{
			// Delete any data matching all predicates
			writableDb.delete(ms_DataTableName, lk_Predicates.toString(), null);
		}
	}

	/// Removes an existing Counter.
	///
	/// If a partial Counter Definition is supplied, all matching Counters will be removed. <see cref="CounterDefinition.Matches"/>
	/// for details on partial Counter filters.
	///
	/// <param name="definition">If a wildcard instance name is supplied, all matching counter instances will be removed.</param>
	///
	public void RemoveCounter(CounterDefinition definition)
	{
		// Only the category is required; null names and an interval of -1 widen the match.
		if (definition.CategoryName == null)
			throw new IllegalArgumentException("At least CategoryName has to be defined when removing counters.");

		// Must force instance, wildcard cannot occur when samples are stored
		if ("*".equals(definition.InstanceName))
		{
			definition = new CounterDefinition(-1, definition.CategoryName, definition.CounterName, null, definition.QueryInterval);
		}

		synchronized (mk_Counters)
		{
			// The sample and definition deletes run on this connection inside the transaction, so
			// an exception before setTransactionSuccessful rolls both back. The in-memory removals
			// are not undone by a rollback.
			writableDb.beginTransaction();
			try
			{
				// With a null instance the clause omits InstanceName, so definition rows of every
				// instance are deleted.
				String whereSql = this.BuildWhereClause(definition);

				// Samples must be cleared before the live counters are removed below, because
				// ClearCounterData finds the Idx values through the live list.
				this.ClearCounterData(definition);

				writableDb.execSQL("DELETE FROM " + ms_DefinitionTableName + whereSql);

				List<CounterBase> toRemove = new ArrayList<CounterBase>();
				for (CounterBase lk_Counter : mk_Counters)
				{
					if (lk_Counter.counterDefinition.Matches(definition))
					{
						toRemove.add(lk_Counter);
					}
				}

				for (CounterBase  lk_Counter : toRemove)
				{
					this.InternalRemoveCounter(lk_Counter);
				}
		
				writableDb.setTransactionSuccessful();
			}
			finally
			{
				writableDb.endTransaction();				
			}
		}
		Log.info("Removed PERF Counter: " + definition.toString());
	}

	/// Checks whether a matching Counter Definition is already registered with the PerformanceMonitor.
	///
	public boolean ContainsCounter(CounterDefinition definition)
	{
		if ("*".equals(definition.InstanceName))
		{
			definition = new CounterDefinition(-1, definition.CategoryName, definition.CounterName, null, definition.QueryInterval);
		}

		synchronized (mk_Counters)
		{
			for (CounterBase lk_Entry : mk_Counters)
			{
				if (lk_Entry.counterDefinition.Matches(definition))
					return true;
			}
		}

		return false;
	}


	public CounterData[] GetCounterData()
	{
		// Passes a null filter, which GetCounterData replaces with an empty one.
		return GetCounterData((CounterDefinition)null);
	}
	
	/// Retrieve all available counter data matching the supplied <see cref="CounterDefinition"/>.
	///
	/// <param name="definition">
	/// If <c>null</c> all counter data will be returned.
	/// Otherwise partial <see cref="CounterDefinition"/> objects may be supplied for selective retrieval.
	/// </param>
	///
	public CounterData[] GetCounterData(CounterDefinition definition)
	{
		if (definition == null)
			definition = new CounterDefinition(-1, null, null, null, new Duration(-1));

		// Must force instance, wildcard cannot occur when samples are stored
		if ("*".equals(definition.InstanceName))
		{
			definition = new CounterDefinition(-1, definition.CategoryName, definition.CounterName, null, definition.QueryInterval);
		}

		List<CounterData> lk_Result = new ArrayList<CounterData>();

		synchronized (mk_Counters)
		{
			for (CounterBase lk_Entry : mk_Counters)
			{
				CounterBase lk_Counter = lk_Entry;
				if (lk_Counter.counterDefinition.Matches(definition))
				{
					// Each matching counter's samples are read while the list lock is held, so
					// sample inserts wait until all reads finish.
					CounterData lk_CounterData = this.GetCounterDataInternal(lk_Counter.counterDefinition);
					lk_Result.add(lk_CounterData);
				}
			}
		}
		

		CounterData[] lk_CounterData2 = new CounterData[lk_Result.size()];
		lk_Result.toArray(lk_CounterData2);
		return lk_CounterData2;
	}
	
	public void close()
	{
		this.CloseCounters();
		// By default a ScheduledThreadPoolExecutor cancels periodic tasks on shutdown, so no new
		// ticks start after this.
		this.scheduler.shutdown();
		
		SharedPreferences sharedPreferences = context.getSharedPreferences(
	      	    "SiteRemote", Context.MODE_PRIVATE);
		
		// Without a stored guid all counter definitions and samples are discarded
		if (!sharedPreferences.contains("guid")) {
		    this.writableDb.delete(ms_DataTableName, null, null);
		    this.writableDb.delete(ms_DefinitionTableName, null, null);
		}
		
		// Closes the database after the optional wipe above, so the deletes run on an open
		// connection.
		this.writableDb.close();
	}
	
	/**
	 * Passes the result from the handler thread to the waiting caller; completed and abandoned are
	 * only read and written under this object's lock.
	 */
	private class CounterWrapper
	{
		private CounterBase counter;
		private boolean completed;
		private boolean abandoned;
		
		public CounterBase getCounter() {
			return counter;
		}
		public void setCounter(CounterBase counter) {
			this.counter = counter;
		}
	}

	/**
	 * Schema version 1 with an empty upgrade step. Definition rows get an autoincrement Idx, and
	 * sample rows refer to it by Idx and have no key of their own.
	 */
	public class DbOpenHelper extends SQLiteOpenHelper {

		public DbOpenHelper(Context context) {
			super(context, "performence.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String CREATE_TAG = "CREATE TABLE " + ms_DefinitionTableName
					+ " (Idx INTEGER PRIMARY KEY AUTOINCREMENT, CategoryName TEXT NOT NULL, CounterName TEXT NOT NULL, InstanceName TEXT, QueryInterval INTEGER NOT NULL)";
			db.execSQL(CREATE_TAG);
		
			CREATE_TAG = "CREATE TABLE " + ms_DataTableName
					+ " (Idx INTEGER, TimeStamp bigint NOT NULL, Value FLOAT NOT NULL)";
			db.execSQL(CREATE_TAG);
			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
	}
}

/*
 * Exposes a SQLite-backed blackboard to RPC callers as get, set and delete on dotted keys, and
 * lets callers register change listeners under a callback id. The constructor builds the manager,
 * schedules a periodic purge of expired entries on the shared scheduler and, when a job registry
 * is given, adds a creator for SynchronizeBlackboard jobs over the same manager. Each RPC call
 * opens a board for the key's prefix, acts on the remainder of the key and closes the board in a
 * finally block. close() closes the manager that every other method here uses, then undoes the
 * constructor's registrations.
 */
package com.lanraria.siteremote.blackboard;

import android.content.Context;

import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.siteremote.jobs.IJobCreator;
import com.lanraria.siteremote.jobs.Job;
import com.lanraria.siteremote.jobs.JobCreators;
import com.lanraria.siteremote.jobs.SynchronizeBlackboardJob;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class BlackboardComponent {

    private static Logger Log = Logger.getLogger("SiteRemote Client");

    private Context context;
    private SqLiteBlackboardManager blackboardManager;
    private ScheduledThreadPoolExecutor scheduler;
    private Runnable removeRunnable;
    private ScheduledFuture<?> removeSchedule;
    private List<WebViewToHandle> registeredChangeListener = new ArrayList<WebViewToHandle>();
    private JobCreators jobCreator;
    private IJobCreator blackboardJobCreator;

    public BlackboardComponent(Context context, ScheduledThreadPoolExecutor scheduler, JobCreators jobCreator) {
    	
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (scheduler == null) {
            throw new IllegalArgumentException("scheduler is null");
        }

        this.context = context;
        this.scheduler = scheduler;
        this.jobCreator = jobCreator;
        this.blackboardManager = new SqLiteBlackboardManager(new BlackboardDbOpenHelper(context), "CtS.");

        removeRunnable = new Runnable() {
            @Override
            public void run() {
                // A failed purge is swallowed so the fixed-rate task keeps running; an exception
                // escaping run() would cancel all later executions of a scheduleAtFixedRate task.
                try {
                    if(blackboardManager != null)
                        blackboardManager.RemoveExpired();
                } catch (BlackboardException e) {
                	//Ignore it
                }
            }
        };
        // The first purge runs after 5 minutes and then every 60 minutes; the future is kept so
        // close() can cancel it.
        removeSchedule = this.scheduler.scheduleAtFixedRate(removeRunnable, 5, 60, TimeUnit.MINUTES);
        if(this.jobCreator != null) {
        	blackboardJobCreator = new IJobCreator() {

				@Override
				public Boolean isSupported(String jobType) {
					return "SynchronizeBlackboard".equals(jobType);
				}

				@Override
				public String[] getSupportedJobs() {
					return new String[] { "SynchronizeBlackboard" };
				}

				@Override
				public Job create(String jobType) {
					// Each created job gets this component's manager, whatever jobType was passed.
					return new SynchronizeBlackboardJob(blackboardManager);
				}
        		
        	};
        	jobCreator.add(blackboardJobCreator);
        }
    }

    public BlackboardManagerInterface getManager() {
        return this.blackboardManager;
    }

    public void close() {
        if(blackboardManager != null) {
        	// When the SiteRemote preferences hold no guid, entries are removed through the board
        	// with no key prefix using the pattern "*", and that board is closed in finally even
        	// if removal fails.
        	if(!context.getSharedPreferences("SiteRemote", Context.MODE_PRIVATE).contains("guid")) {
	        	// No account guid stored. Remove all old blackboard values.
	            BlackboardInterface bb = blackboardManager.Get(null);
	            try {
		            bb.RemoveAll("*");
				} catch (BlackboardException e) {
					Log.error("BlackboardComponent: Failed to remove old blackboard entries. Exception: " + e.getMessage(), e);
				} finally {
		            bb.Close();
				}
        	}
        	
            blackboardManager.Close();
        }
        
        if(jobCreator != null && blackboardJobCreator != null) {
        	jobCreator.remove(blackboardJobCreator);
        }

        if(scheduler != null) {
            // cancel(false) lets a purge already in progress finish instead of interrupting it.
            removeSchedule.cancel(false);
        }
    }

    /**
     * The key must contain a dot. The text before the last dot selects the board and the rest is
     * the pattern. Example: "a.b.c" gives board prefix "a.b." and pattern "c".
     */
    @RPCMethod("get")
    public Object[] getValues(String key) throws BlackboardException {
        // With no dot, lastIndexOf returns -1, so prefix becomes "" and pattern is the whole key;
        // for example "abc" gives prefix "" and pattern "abc".
        int dotIndex = key.lastIndexOf(".");
        String prefix = key.substring(0, dotIndex + 1);
        String pattern = key.substring(dotIndex + 1);
        BlackboardInterface blackboard = null;
        try {
            // Get wraps the board in an observable one when registered handlers have a prefix
            // overlapping this prefix.
            blackboard = blackboardManager.Get(prefix);
            Iterable<BlackboardPair> entries = blackboard.FindAll(pattern);
            Iterator<BlackboardPair> it = entries.iterator();
            List<Object> list = new ArrayList<Object>();

            while (it.hasNext()) {
                BlackboardPair pair = it.next();
                // Only the unwrapped values are returned; entries whose stored value is null are
                // skipped, and keys and expiry times are dropped.
                if(pair.Value.Value != null) {
                    list.add(pair.Value.Value);
                }
            }

            Object[] returnValues = new Object[list.size()];
            return list.toArray(returnValues);
        }
        finally {
            // The null check covers Get itself throwing, in which case no board was opened.
            if (blackboard != null) {
                blackboard.Close();
            }
        }
    }

    @RPCMethod("set")
    public void setValue(String key, Object value) throws BlackboardException {
        // Same split as getValues: "a.b.c" writes pattern "c" on the board for prefix "a.b.".
        int dotIndex = key.lastIndexOf(".");
        String prefix = key.substring(0, dotIndex + 1);
        String pattern = key.substring(dotIndex + 1);
        BlackboardInterface blackboard = null;
        try {
            blackboard = blackboardManager.Get(prefix);

            blackboard.SetValue(pattern, value);
        }
        finally {
            if (blackboard != null) {
                blackboard.Close();
            }
        }

    }

    @RPCMethod("delete")
    public void deleteValue(String key) throws BlackboardException {
        int dotIndex = key.lastIndexOf(".");
        String prefix = key.substring(0, dotIndex + 1);
        String pattern = key.substring(dotIndex + 1);
        BlackboardInterface blackboard = null;
        try {
            blackboard = blackboardManager.Get(prefix);
            // The remainder is passed to RemoveAll as a pattern, as it is to FindAll in getValues.
            blackboard.RemoveAll(pattern);
        }
        finally {
            if (blackboard != null) {
                blackboard.Close();
            }
        }

    }
    
    public void registerChangeListener(String key, int callbackId) {
        // Each call registers a fresh handler with the manager for removals, additions or
        // modifications, and expiries under key; repeated callback ids are kept as separate
        // entries.
        WebViewToHandle newEntry = new WebViewToHandle(key, callbackId, blackboardManager);
        registeredChangeListener.add(newEntry);
    }
    
    public void removeChangeListener(int callbackId) {
        // i advances only when nothing is removed, because remove(i) shifts the next entry into
        // slot i; this way all entries sharing the id are removed.
        for (int i = 0; i < registeredChangeListener.size(); ) {
            WebViewToHandle entry = registeredChangeListener.get(i);
            if (entry.Handle == callbackId) {
                // Unregisters before dropping the entry; RemoveChangeHandler(this) removes every
                // registration held by this handler object.
                entry.Remove();
                registeredChangeListener.remove(i);
            } else {
                i++;
            }
        }
    }


    /**
     * Change handler tying one registration to a callback id; the manager matches handlers by
     * object identity, so each instance is a distinct registration.
     */
    private class WebViewToHandle implements BlackboardManagerInterface.BlackboardChangeHandler  {

        private SqLiteBlackboardManager blackboardManager;
        private ObjectModel objectModel;
        public int Handle;

        public WebViewToHandle(String key, int handle, SqLiteBlackboardManager manager) {
            blackboardManager = manager;
            blackboardManager.AddChangeHandler(key, EnumSet.of(BlackboardChangeType.Remove, BlackboardChangeType.AddOrModify, BlackboardChangeType.Expired), this);
            objectModel = null;
            Handle = handle;
        }

        public void Remove() {
            blackboardManager.RemoveChangeHandler(this);
        }

        @Override
        public void onChanged(BlackboardInterface ak_Source,
                BlackboardChangeType ae_ChangeType, String as_Key,
                Expirable ak_OldValue, Expirable ak_NewValue) {
            // When an object model is set, forwards the key, the change type and the unwrapped old
            // and new values, with null standing for an absent Expirable.
            if(objectModel != null)
                objectModel.sendCallback(Handle, null, as_Key, ak_OldValue== null ? null : ak_OldValue.Value, ak_NewValue == null ? null : ak_NewValue.Value, ae_ChangeType);           
        }

    }
}

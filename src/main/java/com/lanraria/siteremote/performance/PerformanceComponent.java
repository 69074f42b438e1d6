/*
 * Wires a PerformanceMonitor into the app: it registers a job creator for "PerformanceDataV2" jobs
 * backed by that monitor. It deletes counter data older than seven days at construction and then
 * hourly on the given executor, and each hourly run schedules the next one. close stops this chain
 * and closes the monitor.
 */
package com.lanraria.siteremote.performance;

import android.content.Context;
import android.os.Handler;

import com.lanraria.siteremote.AppTracker;
import com.lanraria.siteremote.jobs.IJobCreator;
import com.lanraria.siteremote.jobs.Job;
import com.lanraria.siteremote.jobs.JobCreators;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class PerformanceComponent {

    private PerformanceMonitor performanceMonitor;
	private ScheduledThreadPoolExecutor scheduler;
	private ScheduledFuture<?> scheduledEvent;
	/**
	 * Volatile so the scheduler thread sees the write made by close.
	 */
	private volatile boolean disposed = false;
    
	public PerformanceComponent( Context context, JobCreators jobCreator, ScheduledThreadPoolExecutor executor, Handler loopedHandler, final AppTracker appTracker ) {
		
		if( jobCreator == null ) {
			throw new IllegalArgumentException("jobCreator is null");
		}
		if( context == null ) {
			throw new IllegalArgumentException("context is null");
		}
		if( executor == null ) {
			throw new IllegalArgumentException("scheduler is null");
		}
		
		performanceMonitor = new PerformanceMonitor(context, loopedHandler);
		this.scheduler = executor;
		
		// Add job creator ---
		jobCreator.add( new IJobCreator() {
			@Override
			public Boolean isSupported(String as_job) {
				return "PerformanceDataV2".equals( as_job );
			}
			
			@Override
			public String[] getSupportedJobs() {
				return new String[]{"PerformanceDataV2"};
			}

			@Override
			public Job create(String as_job) {
				return new PerformanceDataJob( performanceMonitor, appTracker );
			}
		} );
		
		performanceMonitor.ClearCounterData( new DateTime().minusDays( 7 ) );

		// schedule hourly clean up event
		scheduleCheck();
	}

	private void scheduleCheck() {
		// A one-shot task that schedules itself again after each run, so a slow clean-up never
		// overlaps the next one.
		scheduledEvent = scheduler.schedule( new Runnable() {
			
			@Override
			public void run() {
				performanceMonitor.ClearCounterData( new DateTime().minusDays( 7 ) );
				
				// The check and the new schedule share a lock with the cancel in close, so either
				// disposed is already seen here or close cancels the newly stored future.
				synchronized( PerformanceComponent.this ) {
					if( !disposed )
						scheduleCheck();
				}
			}
		}, 1, TimeUnit.HOURS );
	}

	public void close() {
		// Set before taking the lock, so a run that is just finishing will not schedule another
		// check.
		disposed = true;
		
		performanceMonitor.close();
		
		synchronized( this ) {
			if( scheduledEvent != null && !scheduledEvent.isDone() )
				scheduledEvent.cancel(false);
		}
	}
	
	public PerformanceMonitor getPerformanceMonitor() {
		return performanceMonitor;
	}
}

/*
 * Runs queued actions one after another on a single named thread that the constructor starts.
 * Queue adds an action and returns at once. QueueWait blocks until its action has run and rethrows
 * any exception it threw, running it inline when called from the loop thread so a nested call
 * cannot deadlock. close refuses further work, lets the thread drain the queue and waits up to 30
 * seconds for it to end.
 */
package com.lanraria.siteremote.filesync;

import com.lanraria.lang.ManualResetEvent;

import java.util.LinkedList;
import java.util.Queue;

public class TaskLoop
{
	private ManualResetEvent newTaskEvent = new ManualResetEvent(false);
	
	private Queue<DelegateTask> tasks = new LinkedList<DelegateTask>();
	boolean disposed = false;
	boolean stopped = false;
	private String name;

	private Thread thread = new Thread(new Runnable()
	{
		public void run()
		{
			try
			{
				Loop();
			}
			catch (InterruptedException e)
			{
			}
		}
	});
	
	public TaskLoop(String name)
	{
		this.name = name;
		thread.setName(name);
		thread.start();
	}
	
	private void Loop() throws InterruptedException
	{
		while(true)
		{
			DelegateTask task = null;
			synchronized (tasks)
			{
				if(tasks.size() > 0)
					task = tasks.remove();
			}
			
			if(task == null)
			{
				// After close, the loop returns only once the queue is empty, so actions already
				// queued still run.
				if(stopped == true || newTaskEvent.waitOne())
				{
					if(stopped == true)
					{
						synchronized (tasks)
						{
							if(tasks.size() == 0)
								return;
						}
					}
				}
				
				// Resetting after the wake loses no task offered just before, because the next
				// pass polls the queue before waiting again.
				newTaskEvent.reset();
			}
			else
			{
				task.Execute();
			}
		}
	}
	
	private void Queue(DelegateTask task)
	{
		synchronized (tasks)
		{
			if(disposed == true)
				throw new IllegalStateException(name);
			tasks.offer(task);
			newTaskEvent.set();
		}
	}
	
	public void Queue(RunAction action)
	{
		DelegateTask task = new DelegateTask();
		task.Task = action;

		Queue(task);
	}
	
	public void QueueWait(RunAction action) throws Exception
	{
		DelegateTask task = new DelegateTask();
		task.Task = action;
		task.WaitHandle.reset();

		if (Thread.currentThread() == thread)
			task.Execute();
		else
		{
			Queue(task);
		}
		
		task.WaitHandle.waitOne();
		if(task.StoredException != null)
			throw task.StoredException;
	}
	
	public void close()
	{
		disposed = true;
		stopped = true;
		newTaskEvent.set();
		
		if (thread != null)
		{
			try
			{
				thread.join(30000);
			}
			catch (InterruptedException e)
			{
			}
		}
		
		thread = null;
	}
	
	private class DelegateTask
	{
		public final ManualResetEvent WaitHandle = new ManualResetEvent(false);
		public Exception StoredException = null;
		public RunAction Task = null;
		
		public void Execute()
		{
			try
			{
				if(Task != null)
					Task.run();
			}
			catch(Exception ex)
			{
				// Kept for QueueWait to rethrow. Actions added with Queue have nobody who reads
				// it.
				StoredException = ex;
			}
			finally
			{
				WaitHandle.set();
			}
		}
	}
}

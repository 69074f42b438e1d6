package com.lanraria.ui;

import android.os.Looper;

import com.google.inject.Inject;
import com.lanraria.core.ActivityProvider;
import com.lanraria.lang.ManualResetEvent;
import com.lanraria.lang.ValueHolder;

import java.util.concurrent.Callable;

/**
 * Generic UI thread implementation that calls ui activity's <code>runOnUiThread</code> method.
 */
public class UIThread implements UIThreadInterface
{
	private final ActivityProvider activityProvider;

	@Inject
	public UIThread(ActivityProvider activityProvider)
	{
		this.activityProvider = activityProvider;
	}

	/**
	 * Runs the <code>action</code> in ui thread.
	 *
	 * @param action the action to be run by ui thread
	 */
	public void run(Runnable action)
	{
		// getActivity can return null, as isReady shows, and then this call throws
		// NullPointerException. Check isReady first.
		activityProvider.getActivity()
			.runOnUiThread(action);
	}

	/**
	 * Returns whether ui thread is ready to receive actions.
	 *
	 * @return whether ui thread is ready to receive actions
	 */
	public boolean isReady()
	{
		return activityProvider.getActivity() != null;
	}

	/**
	 * Returns the main looper associated with the ui activity's context.
	 *
	 * @return the main looper associated with the ui activity's context
	 */
	public Looper getLooper()
	{
		return activityProvider.getActivity()
			.getMainLooper();
	}

	/**
	 * Invokes the action from the specified <code>callable</code> and returns the result of the method invocation. The action is called
	 * by ui thread and the result may be extracted by using synchronization primitives.
	 *
	 * @param callable a {@link Callable} callable that calls some method
	 * @param <V>      the return type expectation
	 * @return the result of the method invocation
	 * @throws Exception thrown if the callable throws an exception
	 */
	public <V> V invokeMethod(final Callable<V> callable) throws Exception
	{
		// Blocks the caller until the callable has finished on the UI thread. From the UI thread
		// itself, runOnUiThread runs the action immediately.
		if (!isReady())
		{
			throw new IllegalStateException("ui thread not ready");
		}

		// signal is set after the callable either returns or throws.
		final ManualResetEvent signal = new ManualResetEvent(false);
		final ValueHolder<Object> result = new ValueHolder<Object>();
		final ValueHolder<Exception> exceptionObjectWrapper = new ValueHolder<Exception>();

		run(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					result.setValue(callable.call());
				}
				catch (Exception e)
				{
					exceptionObjectWrapper.setValue(e);
				}
				signal.set();
			}
		});

		try
		{
			signal.waitOne();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
			throw e;
		}

		// An exception from the callable is rethrown in the calling thread. The result cast is
		// unchecked, so a wrong V shows up as ClassCastException where the caller assigns it.
		if (exceptionObjectWrapper.value != null)
		{
			throw exceptionObjectWrapper.value;
		}
		else
		{
			return (V) result.value;
		}
	}

}

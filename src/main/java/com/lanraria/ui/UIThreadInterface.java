package com.lanraria.ui;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Generic interface for classes that provide ui thread action (a.k.a. ui thread provider).
 *
 * <p>
 * Implementations may vary: some classes may locate their bound activity ui thread and run actions there, some classes may run actions
 * in current thread.
 * </p>
 */
public interface UIThreadInterface
{
	/**
	 * Runs the <code>action</code> in ui thread.
	 *
	 * @param action the action to be run by ui thread
	 */
	void run(Runnable action);

	/**
	 * Returns whether ui thread is ready to receive actions.
	 *
	 * @return whether ui thread is ready to receive actions
	 */
	boolean isReady();

	/**
	 * Returns the main looper associated with the ui activity's context.
	 *
	 * @return the main looper associated with the ui activity's context
	 */
	Looper getLooper();

	/**
	 * Invokes the action from the specified <code>callable</code> and returns the result of the method invocation. The action is called
	 * by ui thread and the result may be extracted by using synchronization primitives.
	 *
	 * @param callable a {@link Callable} callable that calls some method
	 * @param <V>      the return type expectation
	 * @return the result of the method invocation
	 * @throws Exception thrown if the callable throws an exception
	 */
	<V> V invokeMethod(Callable<V> callable) throws Exception;
}

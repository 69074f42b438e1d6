package com.lanraria.lang;

import org.joda.time.Duration;

/**
 * This is an equivalent of .NET ManualResetEvent class which is a threading
 * class that allows one or more callers to block until signal received.
 * We implement it manually here.
 */
public class ManualResetEvent {
	private final Object lock = new Object();
	private volatile boolean signaled = false;

	public ManualResetEvent(boolean isSignaled)
	{
		signaled = isSignaled;
	}

	public Boolean waitOne() throws InterruptedException
	{
		synchronized (lock) {
			// Loops so that a wakeup before set does not return early.
			while (!signaled)
				lock.wait();
		}

		return true;
	}

	public Boolean waitOneMillis(long millisecondsTimeout) throws InterruptedException
	{
		synchronized (lock) {
			if (!signaled) {
				// Zero polls without waiting, because lock.wait(0) would block until notified.
				if (millisecondsTimeout == 0)
					return false;

				// Waits only once; the flag is returned as it stands when woken or timed out.
				lock.wait(millisecondsTimeout);
			}

			return signaled;
		}
	}

	public Boolean waitOneDuration(Duration timeout) throws InterruptedException
	{
		synchronized (lock) {
			if (!signaled) {
				if (timeout.getMillis() == 0)
					return false;

				lock.wait(timeout.getMillis());
			}

			return signaled;
		}
	}

	/**
	 * Stays signaled, releasing every current and later waiter, until reset is called.
	 */
	public void set()
	{
		synchronized(lock) {
			signaled = true;
			lock.notifyAll();
		}
	}

	public void reset()
	{
		signaled = false;
	}
};

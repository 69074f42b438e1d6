/*
 * Supplies a ScheduledExecutorService to components that need to schedule work.
 */
package com.lanraria.core;

import java.util.concurrent.ScheduledExecutorService;

public interface ExecutorProvider {
	ScheduledExecutorService getExecutor();
}

package com.lanraria.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.google.inject.Inject;
import com.lanraria.lang.ManualResetEvent;

import org.joda.time.Duration;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Runs shell command lines through ShellService, as root when asked, and follows each one by its
 * request id through the service's broadcasts.
 */
public class ShellExecutor {

	/**
	 * One command line on its way through ShellService.
	 */
	public static class AsyncCommand {
		private final ManualResetEvent started = new ManualResetEvent(false);
		private final ManualResetEvent finished = new ManualResetEvent(false);
		private final List<Runnable> finishedListeners = new ArrayList<Runnable>();
		private boolean done;
		private boolean failed;
		private int exitCode = -1;
		private Exception error;
		private Exception fallbackError;

		/**
		 * True once the shell has started or failed to start.
		 */
		public boolean waitForStart(long timeoutMs) throws InterruptedException {
			return started.waitOneMillis(timeoutMs);
		}

		public boolean waitForExit(long timeoutMs) throws InterruptedException {
			return finished.waitOneMillis(timeoutMs);
		}

		public boolean waitForCompletion(long timeoutMs) throws InterruptedException {
			return waitForExit(timeoutMs);
		}

		public boolean waitFor(long timeoutMs) throws InterruptedException {
			return waitForExit(timeoutMs);
		}

		/**
		 * The shell didn't start, the service reported an exception, or the command ended with
		 * an exit code other than 0.
		 */
		public synchronized boolean hasFailed() {
			return failed;
		}

		public boolean isFailed() {
			return hasFailed();
		}

		public synchronized int getExitCode() {
			return exitCode;
		}

		/**
		 * The exception the service reported, or null.
		 */
		public synchronized Exception getError() {
			return error;
		}

		public Exception getException() {
			return getError();
		}

		/**
		 * Describes a failure that came without an exception (an exit code other than 0).
		 */
		public synchronized Exception getFallbackError() {
			return fallbackError;
		}

		public Exception getPendingException() {
			return getFallbackError();
		}

		/**
		 * Runs the listener when the command has ended, at once if it already has.
		 */
		public void setOnFinished(Runnable listener) {
			synchronized (this) {
				if (!done) {
					finishedListeners.add(listener);
					return;
				}
			}
			listener.run();
		}

		public void onFinished(Runnable listener) {
			setOnFinished(listener);
		}

		public void onCompleted(Runnable listener) {
			setOnFinished(listener);
		}

		void markStarted() {
			started.set();
		}

		void markFailedToStart(String message) {
			synchronized (this) {
				failed = true;
				error = new Exception(message);
			}
			started.set();
			finish();
		}

		void markCompleted(Intent intent) {
			String exception = intent.getStringExtra(ShellService.BROADCAST_SHELL_EXCEPTION);
			synchronized (this) {
				exitCode = intent.getIntExtra(ShellService.EXTRA_SHELL_EXITCODE, -1);
				if (exception != null) {
					failed = true;
					error = new Exception(exception);
				} else if (exitCode != 0) {
					failed = true;
					fallbackError = new Exception(String.format("Exit code %s: %s", exitCode,
							intent.getStringExtra(ShellService.EXTRA_SHELL_COMMAND_STDERR)));
				}
			}
			started.set();
			finish();
		}

		private void finish() {
			List<Runnable> listeners;
			synchronized (this) {
				done = true;
				finished.set();
				listeners = new ArrayList<Runnable>(finishedListeners);
				finishedListeners.clear();
			}
			for (Runnable listener : listeners)
				listener.run();
		}
	}

	public static class CommandResult extends AsyncCommand {
	}

	private final Context context;

	@Inject
	public ShellExecutor(Context context) {
		this.context = context.getApplicationContext();
	}

	public CommandResult execute(boolean root, Duration timeout, String commandLine) {
		return execute(root, timeout, null, commandLine);
	}

	/**
	 * The parts are joined with spaces into one command line. The result's listeners run on the
	 * handler's thread, or on the main thread without one.
	 */
	public CommandResult execute(boolean root, Duration timeout, Handler handler, String... commandLine) {
		final CommandResult result = new CommandResult();
		final String requestId = UUID.randomUUID().toString();

		IntentFilter filter = new IntentFilter();
		filter.addAction(ShellService.BROADCAST_SHELL_STARTED);
		filter.addAction(ShellService.BROADCAST_SHELL_START_FAILED);
		filter.addAction(ShellService.BROADCAST_SHELL_COMMAND_COMPELTED);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (!requestId.equals(intent.getStringExtra(ShellService.EXTRA_REQUEST_ID)))
					return;
				String action = intent.getAction();
				if (ShellService.BROADCAST_SHELL_STARTED.equals(action)) {
					result.markStarted();
					return;
				}
				// Either answer ends the command; a later one (a timeout report) is not awaited.
				context.unregisterReceiver(this);
				if (ShellService.BROADCAST_SHELL_START_FAILED.equals(action))
					result.markFailedToStart(intent.getStringExtra(ShellService.BROADCAST_SHELL_EXCEPTION));
				else
					result.markCompleted(intent);
			}
		}, filter, null, handler);

		Intent intent = new Intent(context, ShellService.class);
		intent.setAction(ShellService.ACTION_EXECUTE_COMMAND);
		intent.putExtra(ShellService.EXTRA_REQUEST_ID, requestId);
		intent.putExtra(ShellService.EXTRA_COMMAND_LINE, join(commandLine));
		intent.putExtra(ShellService.EXTRA_NEEDS_ROOT, root);
		intent.putExtra(ShellService.EXTRA_TIMEOUT, timeout != null ? timeout.getMillis() : -1L);
		context.startService(intent);
		return result;
	}

	public AsyncCommand executeAsync(boolean root, Duration timeout, String commandLine) {
		return execute(root, timeout, commandLine);
	}

	/**
	 * Without a timeout the command may run as long as it needs.
	 */
	public AsyncCommand executeAsync(boolean root, String commandLine) {
		return execute(root, null, commandLine);
	}

	private static String join(String[] parts) {
		StringBuilder builder = new StringBuilder();
		for (String part : parts) {
			if (builder.length() > 0)
				builder.append(' ');
			builder.append(part);
		}
		return builder.toString();
	}
}

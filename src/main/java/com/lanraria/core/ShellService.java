package com.lanraria.core;

import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.lang.ManualResetEvent;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.log4j.Logger;

import roboguice.service.RoboService;

/**
 * Allows execution of shell commands via {@link #ACTION_EXECUTE_COMMAND} action
 */
public class ShellService extends RoboService {

	private static final Logger logger = Logger.getLogger("shell");
	
	@Inject
	ExecutorService executorService;
	@Inject
	PackageInfoProvider packageManagerProvider;
	
	public static String ACTION_EXECUTE_COMMAND = "com.lanraria.android.ShellService.ACTION_EXECUTE_COMMAND";
	public static String EXTRA_COMMAND_LINE = "com.lanraria.android.ShellService.EXTRA_COMMAND_LINE";
	public static String EXTRA_REQUEST_ID = "com.lanraria.android.ShellService.EXTRA_REQUEST_ID";
	public static String EXTRA_NEEDS_ROOT = "com.lanraria.android.ShellService.EXTRA_NEEDS_ROOT";
	public static String EXTRA_TIMEOUT = "com.lanraria.android.ShellService.EXTRA_TIMEOUT";

	public static String BROADCAST_SHELL_STARTED = "com.lanraRia.android.shellService.SHELL_STARTED";
	public static String BROADCAST_SHELL_START_FAILED = "com.lanraRia.android.shellService.SHELL_START_FAILED";
	public static String BROADCAST_SHELL_EXCEPTION = "com.lanraRia.android.shellService.SHELL_EXCEPTION";
	public static String BROADCAST_SHELL_COMMAND_COMPELTED = "com.lanraRia.android.shellService.SHELL_COMMAND_COMPELETED";
	public static String EXTRA_SHELL_EXITCODE = "com.lanraRia.android.shellService.SHELL_COMMAND_EXIT_CODE";
	public static String EXTRA_SHELL_COMMAND_STDOUT = "com.lanraRia.android.shellService.COMMAND_STDOUT";
	public static String EXTRA_SHELL_COMMAND_STDERR = "com.lanraRia.android.shellService.COMMAND_STDERR";
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		String action = null;
		if (intent != null) {
			action = intent.getAction();
		}
		if (action != null && action.equals(ACTION_EXECUTE_COMMAND)){
			
			String requestID = intent.getStringExtra(EXTRA_REQUEST_ID);
			
			// for each action we need an id to track every single one of them
			if(requestID != null){			
				String commandLine = intent.getStringExtra(EXTRA_COMMAND_LINE);

				boolean needsRoot = intent.getBooleanExtra(EXTRA_NEEDS_ROOT, false);	
				long timeoutInMs = intent.getLongExtra(EXTRA_TIMEOUT, -1);
				
				executeCommand(needsRoot, timeoutInMs, commandLine, requestID);
			}
		}

		return START_STICKY;
	}



	/**
	 * Runs the command in a shell on a background thread and reports
	 * the result via broadcasts. Kills the shell if it outlives the timeout.
	 * 
	 * @param needsRoot
	 * @param timeoutInMs
	 * @param commandLine
	 * @param requestID
	 */
	private void executeCommand(final boolean needsRoot, final long timeoutInMs, final String commandLine, final String requestID) {

		final List<Process> processes = new ArrayList<Process>();
		final Thread shellThread = new Thread(new Runnable() {

			/**
			 * create shell process
			 * @return
			 */
			private Process startProcess(){
				try {
					String[] cmd = needsRoot ? new String[] { "su", "-c", "sh" } : new String[] { "sh" };

					Process process = new ProcessBuilder().command(cmd).start();

					processes.add(process);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_SHELL_STARTED);
					intent.putExtra(EXTRA_REQUEST_ID, requestID);
					sendBroadcast(intent);
					
					return process;
				} catch (IOException ex) {					
					logger.error("Failed to create process. Send BROADCAST_SHELL_START_FAILED");
					Intent intent = new Intent();
					intent.setAction(BROADCAST_SHELL_START_FAILED);
					intent.putExtra(EXTRA_REQUEST_ID, requestID);
					intent.putExtra(BROADCAST_SHELL_EXCEPTION, ex.getMessage());
					sendBroadcast(intent);
				}
				return null;
			}

			/**
			 * writes shell command to the process shell
			 * @param process
			 * @throws IOException 
			 */
			private void writeCommandToShell(Process process) throws IOException{
				OutputStreamWriter outputStreamWriter = null;
				try
				{
					outputStreamWriter = new OutputStreamWriter(process.getOutputStream());
					BufferedWriter writer = new BufferedWriter(outputStreamWriter);
					logger.debug("shell command: " + commandLine);
					writer.write(commandLine);
					writer.newLine();
					writer.flush();

					writer.write("exit");
					writer.newLine();
					writer.flush();
				}
				finally
				{
					if (outputStreamWriter != null) {
						try {
							outputStreamWriter.close();
						} catch (IOException e) {
						}
					}
				}
			}

			/**
			 * Collects output of the executed command
			 * @param process
			 * @throws InterruptedException 
			 */
			private void collectOutput(Process process, StringBuilder out, StringBuilder error) throws InterruptedException{
				InputStreamReader reader = new InputStreamReader(process.getInputStream());
				InputStreamReader errorReader = new InputStreamReader(process.getErrorStream());
				
				ManualResetEvent onReadingOutputCompleteReset = readStreamAsync(reader, out);
				ManualResetEvent onReadingErrorCompleteReset = readStreamAsync(errorReader, error);
				
				onReadingOutputCompleteReset.waitOne();
				onReadingErrorCompleteReset.waitOne();
			}

			/**
			 * launches thread for reading the output from the process async 
			 * @param streamReader 
			 * @param resultStringBuilder 
			 */
			private ManualResetEvent readStreamAsync(final InputStreamReader streamReader, final StringBuilder resultStringBuilder) {
				final InputStreamReader reader = streamReader;
				final ManualResetEvent resultReady = new ManualResetEvent(false);				
				
				executorService.submit(new Runnable() {
					
					@Override
					public void run() {
						final char[] buffer = new char[1024];

						try {
							int chars = 0;
							while ((chars = reader.read(buffer)) >= 0) {
								resultStringBuilder.append(buffer, 0, chars);
							}
						} catch (IOException ex) {
							logger.error("exception when reading output from process: ", ex);
						} finally {
							try {
								if (streamReader != null)
									streamReader.close();
							} catch (IOException e) {
							}
						}
						resultReady.set();
					}
				});
				
				return resultReady;
			}
			
			/**
			 * waits for completion of the process 
			 * @param process
			 * @return
			 * @throws InterruptedException 
			 */
			private int waitForExit(Process process) throws InterruptedException{
				return process.waitFor();
			}
			
			private void sendResultBroadcast(StringBuilder stdoutBuilder, StringBuilder errorBuilder, int exitValue){
				Intent intent = new Intent();
				intent.setPackage(packageManagerProvider.getPackageName2());
				intent.setAction(BROADCAST_SHELL_COMMAND_COMPELTED);
				intent.putExtra(EXTRA_REQUEST_ID, requestID);
				intent.putExtra(EXTRA_SHELL_EXITCODE, exitValue);
				intent.putExtra(EXTRA_SHELL_COMMAND_STDOUT, stdoutBuilder.toString());
				intent.putExtra(EXTRA_SHELL_COMMAND_STDERR, errorBuilder.toString());				
				ShellService.this.sendBroadcast(intent);
			}			
			
			@Override
			public void run() {
				Process process = startProcess();
				
				if (process != null) {	
					final StringBuilder stdoutBuilder = new StringBuilder();
					final StringBuilder errorBuilder = new StringBuilder();
					
					try {
						writeCommandToShell(process);

						collectOutput(process, stdoutBuilder, errorBuilder);

						int exitValue = waitForExit(process);

						Log.i("shell", "shell command completed, exit code: " + exitValue + ", stdout: " + stdoutBuilder.toString() + ", stderr: " + errorBuilder.toString());
						
						sendResultBroadcast(stdoutBuilder, errorBuilder, exitValue);
						
					} catch (Exception e) {
						
						Intent intent = new Intent();
						intent.setPackage(packageManagerProvider.getPackageName2());
						intent.setAction(BROADCAST_SHELL_COMMAND_COMPELTED);
						intent.putExtra(EXTRA_REQUEST_ID, requestID);				
						intent.putExtra(BROADCAST_SHELL_EXCEPTION, e.getMessage());
						intent.putExtra(EXTRA_SHELL_COMMAND_STDOUT, stdoutBuilder.toString());
						intent.putExtra(EXTRA_SHELL_COMMAND_STDERR, errorBuilder.toString());
						
						try {
							int exitValue = process.exitValue(); // will not throw if process already exited
							intent.putExtra(EXTRA_SHELL_EXITCODE, exitValue);
						} catch  (IllegalThreadStateException e1) {
						  // process wasn't actually done
						  process.destroy();
						}
						
						ShellService.this.sendBroadcast(intent);
					}
					finally {
						processes.remove(process);
					}		
				}
			}
		},"ShellExecutorThread");
		
		shellThread.start();
		
		Handler handler = new Handler();
		if (timeoutInMs > 0){

			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					for (Process p : processes) {
						try {
							// if exitValue did not throw IllegalThreadStateException 
							// process has exited alright and we are ok
							p.exitValue();
						} catch (IllegalThreadStateException ex) {
							// if exception was caught, this process timed out and we now have to kill it
							p.destroy();
							
							Intent intent = new Intent();
							intent.setAction(BROADCAST_SHELL_COMMAND_COMPELTED);
							intent.putExtra(EXTRA_REQUEST_ID, requestID);
							intent.putExtra(BROADCAST_SHELL_EXCEPTION, "Process timed out.");
							ShellService.this.sendBroadcast(intent);
						}
					}					
				}
			}, timeoutInMs);
		}
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	};


}

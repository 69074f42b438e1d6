/*
 * Runs Node.js scripts as child processes, one ServiceInstance per id handed out by create, and
 * relays their output and lifecycle events to callback handles through the object model. The outer
 * methods look an instance up in a concurrent map and delegate, throwing IllegalArgumentException
 * for an unknown id. Each instance guards its process, streams and flags with one lock object; two
 * reader threads forward stdout and stderr lines, and a watcher thread waits for the process to
 * exit, tears it down and relaunches it every ten seconds while auto restart is on and the service
 * was started explicitly.
 */
package com.lanraria.objectmodel.services;

import android.util.Log;

import com.google.inject.Inject;
import com.lanraria.apps.App;
import com.lanraria.core.ContextProvider;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.UniqueId;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;
import com.lanraria.siteremote.ConnectionInfo;
import com.lanraria.siteremote.Registration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@RPCInterface("services.node")
public class Node implements Disposable {


	/**
	 * One launchable service; start and stop can be repeated, each start creating a fresh process,
	 * streams and threads that the next stop discards.
	 */
	public class ServiceInstance {
		public ServiceInstance(String appName, String serviceName, String sourceLocation, boolean autoRestart, String[] args) {
			this.appName = appName;
			this.serviceName = serviceName;
			this.sourceLocation = sourceLocation;
			this.autoRestart = autoRestart;

			// The copy is one longer than args and starts at index 1, so for args {"a","b"} this
			// gives {null,"a","b"}.
			String[] newArgs = new String[args.length + 1];
			System.arraycopy(args, 0, newArgs, 1, args.length);
				this.args = newArgs;

			// Paths are fixed under the app's private files directory, read through the enclosing
			// Node's contextProvider, so an instance can only be built after Node's constructor
			// has run.
			File files = contextProvider.getContext().getFilesDir();

			nodeExecutable = new File(files, "bin/node");
			workingDirectory = new File(files, "assets/node_bootstrap");
			bootstrapScript = new File(files, "assets/node_bootstrap/bootstrap.js");

		}

		Process process;
		BufferedReader stdErr;
		BufferedReader stdOut;
		BufferedWriter stdIn;
		Thread stdErrReaderThread;
		Thread stdOutReaderThread;
		Thread processWatcherThread;

		Set<Integer> startListeners = new HashSet<Integer>();
		Set<Integer> stopListeners = new HashSet<Integer>();
		/**
		 * Concurrent sets, since reader threads iterate them while holding the set itself, whereas
		 * register and unregister change them while holding sync.
		 */
		Set<Integer> stdOutLineListeners = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
		Set<Integer> stdErrLineListeners = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

		/**
		 * Guards running, shouldBeRunning, the process fields and the start and stop listener
		 * sets; shouldBeRunning is set only by an explicit start and cleared only by an explicit
		 * stop.
		 */
		final Object sync = new Object();
		boolean running = false;
		boolean shouldBeRunning = false;

		String appName;
		String serviceName;
		String sourceLocation;
		boolean autoRestart;
		String[] args;

		File nodeExecutable;
		File workingDirectory;
		File bootstrapScript;
		
		/**
		 * Returns false if already running, if the working directory cannot be created, or if
		 * launching throws IOException; the watcher's own relaunches pass false and so leave
		 * shouldBeRunning as it is.
		 */
		public boolean start(boolean explicitly) {
			synchronized(sync) {
				if (!running) {
					if (workingDirectory.isDirectory() || workingDirectory.mkdirs()) {

						try {
							// Without connection info the guid and token are passed as empty
							// strings, so the arguments after them keep their positions.
							ConnectionInfo connInfo = registration.getConnectionInfo();
							
							ProcessBuilder builder = new ProcessBuilder()
								.command(
										nodeExecutable.getAbsolutePath(), 
										bootstrapScript.getAbsolutePath(),
										sourceLocation,
										connInfo != null ? connInfo.guid : "",
										connInfo != null ? connInfo.token : "")
								.directory(workingDirectory);
							// The service's own arguments follow; the first slot of args stays empty.
							builder.command().addAll(Arrays.asList(args).subList(1, args.length));
							process = builder.start();
						} catch (IOException e) {
							return false;
						}
						
						stdErr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
						stdOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
						stdIn = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));

						// Everything up to running = true happens under sync, so the watcher's
						// synchronized block cannot run before the new fields and flag are set.
						stdOutReaderThread = createReaderThread(stdOut, stdOutLineListeners);
						stdErrReaderThread = createReaderThread(stdErr, stdErrLineListeners);
						
						
						// Captured so the watcher can tell whether its process is still the
						// current one; after a stop clears process or a new start replaces it, the
						// old watcher returns without acting.
						final Process watchedProcess = process;
						processWatcherThread = new Thread(new Runnable() {
							
							@Override
							public void run() {
								try {
									watchedProcess.waitFor();
								} catch (InterruptedException e) {

								}
								
								synchronized (sync) {
									if (process != watchedProcess) {
										return;
									}
									// Passing false tears the process down and notifies stop
									// listeners but keeps shouldBeRunning, which the loop below
									// reads.
									stop(false);
								}
								
								// retry every 10 seconds while the service should keep running
								boolean shouldAutoRestart;
								do {
									synchronized (sync) {
										shouldAutoRestart = autoRestart && shouldBeRunning;
									}
									
									// Returns once relaunching is no longer wanted or a relaunch
									// succeeds; a successful start brings up its own watcher, so
									// this thread ends.
									if (!shouldAutoRestart || start(false)) {
										return;
									}
									
									try {
										Thread.sleep(10000);
									} catch (InterruptedException e) {

									}


								} while (shouldAutoRestart);
							}
						});
						
						stdOutReaderThread.start();
						stdErrReaderThread.start();
						processWatcherThread.start();
						
						running = true;
						if (explicitly) {
							shouldBeRunning = true;
						}

						for (int startListener : startListeners) {
							objectModel.sendCallback(startListener, null);
						}
						return true;
					}
				}
				
				return false;
			}
		}
		
		/**
		 * Each line read, including the final null at end of stream, is logged; each non-null line
		 * is sent to every listener in the set, and the reader is closed when the stream ends or a
		 * read fails.
		 */
		private Thread createReaderThread(final BufferedReader reader, final Set<Integer> listeners) {
			return new Thread(new Runnable() {
				
				@Override
				public void run() {
					String line;
					
					try {
						while (true) {
							line = reader.readLine();
							Log.w("lanraRia", "nodejs ouput: " + line);
							if (line == null) {
								// end of stream
								break;
							}
							synchronized (listeners) {
								for (int listener : listeners) {
									objectModel.sendCallback(listener, null, line);
								}
							}
						}
					} catch (IOException e) {

						// read error
					} finally {
						try {
							reader.close();
						} catch (IOException e) {

						}
					}
				}
			});
		}

		/**
		 * Returns true only when a process was running; an explicit call clears shouldBeRunning
		 * even on an idle service, which ends a pending auto-restart loop at its next check.
		 */
		public boolean stop(boolean explicitly) {
			synchronized(sync) {
				if (explicitly) {
					shouldBeRunning = false;
				}
				
				if (running) {
					try {
						// Closing stdin gives the script end of input, then each reader gets up to
						// five seconds to drain remaining output before destroy; destroy runs
						// early only if closing fails.
						stdIn.close();
					} catch (IOException e) {
						process.destroy();
					}

					try {
						stdOutReaderThread.join(5000);
					} catch (InterruptedException e) {}
					try {
						stdErrReaderThread.join(5000);
					} catch (InterruptedException e) {}

					process.destroy();

					Integer exitCode = null;
					try {
						// The exit code passed to stop listeners stays null if this wait is
						// interrupted.
						exitCode = process.waitFor();
					} catch (InterruptedException e) {}
					
					running = false;

					for (int stoppedListener : stopListeners) {
						objectModel.sendCallback(stoppedListener, null, exitCode);
					}
					
					process = null;
					stdErr = null;
					stdOut = null;
					stdIn = null;
					stdOutReaderThread = null;
					stdErrReaderThread = null;
					processWatcherThread = null;
					return true;
				}
				return false;
			}
		}


    /**
     * When the service is not running, stop returns false and the && skips start, so restart on a
     * stopped service returns false and leaves it stopped.
     */
    public boolean restart(boolean explicitly) {
			return stop(explicitly) && start(explicitly);
		}
		
		public boolean isRunning() {
			synchronized(sync) {
				return running;
			}
		}
		
		public boolean isStopped() {
			synchronized(sync) {
				return !running;
			}
		}
		
		public void registerStartListener(int handle) {
			synchronized(sync) {
				startListeners.add(handle);
			}
		}
		
		public void unregisterStartListener(int handle) {
			synchronized(sync) {
				startListeners.remove(handle);
			}
		}
		
		public void registerStopListener(int handle) {
			synchronized(sync) {
				stopListeners.add(handle);
			}
		}
		
		public void unregisterStopListener(int handle) {
			synchronized(sync) {
				stopListeners.remove(handle);
			}
		}
		
		public void registerStdOutLineListener(int handle) {
			synchronized(sync) {
				stdOutLineListeners.add(handle);
			}
		}
		
		public void unregisterStdOutLineListener(int handle) {
			synchronized(sync) {
				stdOutLineListeners.remove(handle);
			}
		}

		public void registerStdErrLineListener(int handle) {
			synchronized(sync) {
				stdErrLineListeners.add(handle);
			}
		}
		
		public void unregisterErrOutLineListener(int handle) {
			synchronized(sync) {
				stdErrLineListeners.remove(handle);
			}
		}
		
		/**
		 * Writes the line plus the platform line separator and flushes at once; returns false if
		 * not running or if the write fails.
		 */
		public boolean writeStdInLine(String line) {
			synchronized(sync) {
				if (running) {
					try {
						stdIn.write(line);
						stdIn.newLine();
						stdIn.flush();
					} catch (IOException e) {
						return false;
					}
					return true;

				}
				return false;
			}
		}
	}

	/**
	 * Instances keyed by the id from create; entries are removed only by dispose, which clears
	 * them all.
	 */
	ConcurrentHashMap<Integer, ServiceInstance> services;

	ObjectModel objectModel;
	App app;
	ContextProvider contextProvider;
	Registration registration;

	@Inject
	public Node(
		App app,
		Registration registration,
		ObjectModel objectModel,
		ContextProvider contextProvider
	) {
		this.objectModel = objectModel;
		this.app = app;
		this.services = new ConcurrentHashMap<Integer, Node.ServiceInstance>();
		this.contextProvider = contextProvider;
		this.registration = registration;
	}


	/**
	 * The returned id is what every other public method of Node expects.
	 */
	@MethodRunOnUIThread
	@RPCMethod("create")
	public int create(String appName, String serviceName, String sourceLocation, boolean autoRestart, String[] args) {
		int id = UniqueId.Next();
		services.put(id, new ServiceInstance(appName, serviceName, sourceLocation, autoRestart, args));
		return id;
	}
	
	/**
	 * Each public method below rejects an unknown id with IllegalArgumentException, then
	 * delegates; start, stop and restart pass true as the explicit flag.
	 */
	public boolean start(int id) {
		if (!services.containsKey(id))  {
			throw new IllegalArgumentException("id");
		}

		return services.get(id).start(true);
	}

	public boolean stop(int id) {
		if (!services.containsKey(id))  {
			throw new IllegalArgumentException("id");
		}

		return services.get(id).stop(true);
	}

	public boolean restart(int id) {
		if (!services.containsKey(id))  {
			throw new IllegalArgumentException("id");
		}

		return services.get(id).restart(true);
	}

	public boolean isRunning(int id) {
		if (!services.containsKey(id))  {
			throw new IllegalArgumentException("id");
		}
		
		ServiceInstance service = services.get(id);
		return service.isRunning();
	}


	public boolean isStopped(int id) {
		if (!services.containsKey(id))  {
			throw new IllegalArgumentException("id");
		}
		
		ServiceInstance service = services.get(id);
		return service.isStopped();
	}
	
	public void registerStartListener(int handle, int id) {
		if (!services.containsKey(id))  {
			throw new IllegalArgumentException("id");
		}
		
		ServiceInstance service = services.get(id);
		service.registerStartListener(handle);
	}

	public void unregisterStartListener(int handle, int id) {
		if (!services.containsKey(id))  {
			throw new IllegalArgumentException("id");
		}
		
		ServiceInstance service = services.get(id);
		service.unregisterStartListener(handle);
	}
	
	public void registerStopListener(int handle, int id) {
		if (!services.containsKey(id))  {
			throw new IllegalArgumentException("id");
		}
		
		ServiceInstance service = services.get(id);
		service.registerStopListener(handle);
	}

	public void unregisterStopListener(int handle, int id) {
		if (!services.containsKey(id))  {
			throw new IllegalArgumentException("id");
		}
		
		ServiceInstance service = services.get(id);
		service.unregisterStopListener(handle);
	}
	
	public void registerStdOutLineListener(int handle, int id) {
		if (!services.containsKey(id))  {
			throw new IllegalArgumentException("id");
		}
		
		ServiceInstance service = services.get(id);
		service.registerStdOutLineListener(handle);
	}


	public void unregisterStdOutLineListener(int handle, int id) {
		if (!services.containsKey(id))  {
			throw new IllegalArgumentException("id");
		}
		
		ServiceInstance service = services.get(id);
		service.unregisterStdOutLineListener(handle);
	}

	public void registerStdErrLineListener(int handle, int id) {
		if (!services.containsKey(id))  {
			throw new IllegalArgumentException("id");
		}
		
		ServiceInstance service = services.get(id);
		service.registerStdErrLineListener(handle);
	}


	public void unregisterStdErrLineListener(int handle, int id) {
		if (!services.containsKey(id))  {
			throw new IllegalArgumentException("id");
		}
		
		ServiceInstance service = services.get(id);
		service.unregisterErrOutLineListener(handle);
	}
	
	public void writeStdInLine(int id, String line) {
		if (!services.containsKey(id))  {
			throw new IllegalArgumentException("id");
		}
		
		ServiceInstance service = services.get(id);
		service.writeStdInLine(line);
	}

	/**
	 * The explicit stops clear shouldBeRunning, so watcher threads do not relaunch these processes
	 * after the map is cleared.
	 */
	@Override
	public void dispose() {
		for(ServiceInstance serviceInstance : services.values()) {
			if (serviceInstance.isRunning()) {
				serviceInstance.stop(true);
			}
		}
		
		services.clear();
	}
	
}

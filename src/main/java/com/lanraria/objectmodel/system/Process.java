/*
 * Lets RPC callers create, run and talk to child processes, each held as a ProcessInstance under
 * an id from UniqueId. create only records the command, directory, environment and restart flag.
 * The id-based methods look the id up, delegate, and throw IllegalArgumentException for unknown
 * ids. A running instance owns a watcher thread that reacts to the process exiting, plus two
 * reader threads that forward each output line to callback handles through
 * ObjectModel.sendCallback. dispose stops every running instance and forgets all ids.
 */
package com.lanraria.objectmodel.system;

import com.google.inject.Inject;
import com.lanraria.apps.App;
import com.lanraria.core.ContextProvider;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.UniqueId;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.MethodRunOnUIThread;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

@RPCInterface( "system.process" )
public class Process implements  Disposable {
    ObjectModel objectModel;
    App app;
    /**
     * Instances by id; create adds entries, and only dispose removes them, all at once.
     */
    ConcurrentHashMap<Integer, ProcessInstance> processes;
    ContextProvider contextProvider;

    @Inject
    public Process(App app, ObjectModel objectModel, ContextProvider contextProvider) {
        this.objectModel =  objectModel;
        this.app = app;
        processes = new ConcurrentHashMap<Integer, ProcessInstance>();
        this.contextProvider = contextProvider;
    }

    @RPCMethod("create")
    @MethodRunOnUIThread
    public int create(String[] cmds, String directory, JSONObject environment, boolean restartIfNotRunning) {
        int id = UniqueId.Next();
        Map<String, String> env = new HashMap<String, String>();

        // Each JSON member is copied as a string; a member for which getString throws
        // JSONException is left out rather than failing the call.
        if (environment != null) {
            Iterator<String> keys = environment.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                try {
                    env.put(name, environment.getString(name));
                } catch (JSONException ex) {
                }
            }
        }

        // The process is not started here. A null directory reaches ProcessBuilder, which then
        // uses the current working directory.
        processes.put(id, new ProcessInstance(cmds, directory == null ? null : new File(directory) , env, restartIfNotRunning));
        return id;
    }

    public boolean start(int id) {

        // Checking membership first means ids never returned by create, or used after dispose,
        // fail with IllegalArgumentException instead of a null dereference.
        if (!processes.containsKey(id)) {
            throw  new IllegalArgumentException("id");
        }

        ProcessInstance service = processes.get(id);
        // Passing true marks the process as wanted, which the watcher thread checks before
        // restarting it automatically.
        return service.start(true);
    }

    public boolean stop(int id) {

        if (!processes.containsKey(id)) {
            throw  new IllegalArgumentException("id");
        }

        ProcessInstance service = processes.get(id);
        // Passing true clears that wish, so a process stopped this way is not restarted by its
        // watcher.
        return service.stop(true);
    }

    public boolean restart(int id) {

        if (!processes.containsKey(id)) {
            throw  new IllegalArgumentException("id");
        }

        ProcessInstance service = processes.get(id);
        return service.restart(true);
    }

    public boolean isRunning(int id) {

        if (!processes.containsKey(id)) {
            throw  new IllegalArgumentException("id");
        }

        ProcessInstance service = processes.get(id);
        return service.isRunning();
    }
    public boolean isStopped(int id) {

        if (!processes.containsKey(id)) {
            throw  new IllegalArgumentException("id");
        }

        ProcessInstance service = processes.get(id);
        return service.isStopped();
    }

    public void registerStartListener(int handle, int id) {
        if (!processes.containsKey(id)) {
            throw  new IllegalArgumentException("id");
        }

        ProcessInstance service = processes.get(id);
        service.registerStartListener(handle);
    }

    public void unregisterStartListener(int handle, int id) {
        if (!processes.containsKey(id)) {
            throw  new IllegalArgumentException("id");
        }

        ProcessInstance service = processes.get(id);
        service.unregisterStartListener(handle);
    }

    public void registerStopListener(int handle, int id) {
        if (!processes.containsKey(id)) {
            throw  new IllegalArgumentException("id");
        }

        ProcessInstance service = processes.get(id);
        service.registerStopListener(handle);
    }

    public void unregisterStopListener(int handle, int id) {
        if (!processes.containsKey(id)) {
            throw  new IllegalArgumentException("id");
        }

        ProcessInstance service = processes.get(id);
        service.unregisterStopListener(handle);
    }

    public void registerStdOutLineListener(int handle, int id) {
        if (!processes.containsKey(id)) {
            throw  new IllegalArgumentException("id");
        }

        ProcessInstance service = processes.get(id);
        service.registerStdOutLineListener(handle);
    }

    public void unregisterStdOutLineListener(int handle, int id) {
        if (!processes.containsKey(id)) {
            throw  new IllegalArgumentException("id");
        }

        ProcessInstance service = processes.get(id);
        service.unregisterStdOutLineListener(handle);
    }

    public void registerStdErrLineListener(int handle, int id) {
        if (!processes.containsKey(id)) {
            throw  new IllegalArgumentException("id");
        }

        ProcessInstance service = processes.get(id);
        service.registerStdErrLineListener(handle);
    }

    public void unregisterStdErrLineListener(int handle, int id) {
        if (!processes.containsKey(id)) {
            throw  new IllegalArgumentException("id");
        }

        ProcessInstance service = processes.get(id);
        service.unregisterErrOutLineListener(handle);
    }

    public void writeStdInLine(int id, String line) {
        if (!processes.containsKey(id)) {
            throw  new IllegalArgumentException("id");
        }

        ProcessInstance service = processes.get(id);
        // The boolean telling whether the write happened is dropped here.
        service.writeStdInLine(line);
    }

    /**
     * Holds one child process and its lifecycle. running says a process currently exists,
     * shouldBeRunning says a caller explicitly wants one, and autoRestart decides whether an exit
     * leads to new start attempts. start and stop are called both by RPC callers and by the
     * watcher thread, so each runs entirely under sync.
     */
    public class ProcessInstance {

        BufferedWriter stdIn;
        BufferedReader stdOut, stdErr;
        java.lang.Process process;

        String[] command;
        Map<String, String> environment;
        File directory;

        boolean autoRestart;

        Thread stdOutReaderThread, stdErrReaderThread, processWatcherThread;

        /**
         * The start and stop handle sets are plain HashSets guarded by sync. The line listener
         * sets are concurrent because the reader threads iterate them without holding sync.
         */
        Set<Integer> startListeners = new HashSet<Integer>();
        Set<Integer> stopListeners = new HashSet<Integer>();
        Set<Integer> stdOutLineListeners = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
        Set<Integer> stdErrLineListeners = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());

        final Object sync = new Object();
        boolean running = false;
        boolean shouldBeRunning = false;

        public ProcessInstance(String[] command, File directory, Map<String, String> environment, boolean autoRestart) {
            this.directory = directory;
            this.command = command;
            this.environment = environment;
            this.autoRestart = autoRestart;
        }

        public boolean start(boolean explicitly) {
            synchronized (sync) {
                if (!running) {

                    // create new process
                    try {
                        ProcessBuilder pb = new ProcessBuilder();

                        // The given variables are added on top of the environment ProcessBuilder
                        // inherits from the current process, overriding entries with the same
                        // name.
                        pb.environment().putAll(environment);

                        process = pb
                                .command(command)
                                .directory(directory)
                                .start();
                    } catch (IOException e) {
                        // A launch failure leaves running false and notifies no listener; the
                        // watcher's retry loop relies on this false result to wait and try again.
                        return false;
                    }

                    stdErr = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                    stdOut = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    stdIn  = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));

                    stdOutReaderThread = createReaderThread(stdOut, stdOutLineListeners);
                    stdErrReaderThread = createReaderThread(stdErr, stdErrLineListeners);

                    // The watcher keeps the process it was made for, so it can later tell whether
                    // that process is still the current one.
                    final java.lang.Process watched = process;
                    processWatcherThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                watched.waitFor();
                            } catch (InterruptedException ex) {
                            }

                            // Taking sync means the watcher cannot act before start has finished
                            // setting running, even if the process exits at once. If stop already
                            // ran, process is null or a newer process, and the watcher quits
                            // without stopping anything twice.
                            synchronized (sync) {
                                if (process != watched)
                                    return;
                                // stop(false) cleans up and notifies stop listeners without
                                // touching shouldBeRunning, so the exited process still counts as
                                // wanted.
                                stop(false);
                            }

                            boolean startAgain = false;
                            do {
                                synchronized (sync) {
                                    // The flag is re-read on every pass, so an explicit stop
                                    // during the wait ends the loop. With autoRestart true and a
                                    // command that cannot be launched, start(false) is retried
                                    // every 10 seconds until stop(true) clears shouldBeRunning.
                                    startAgain = autoRestart && shouldBeRunning;
                                }

                                if (!startAgain)
                                    break;

                                // A successful restart creates its own watcher thread, so this one
                                // ends.
                                if (start(false)) {
                                    break;
                                } else {
                                    try {
                                        Thread.sleep(10 * 1000);
                                    } catch (InterruptedException ex) {
                                    }
                                }

                            } while (startAgain);

                        }
                    });

                    stdOutReaderThread.start();
                    stdErrReaderThread.start();
                    processWatcherThread.start();

                    // running is set only after the threads start, but all of it happens under
                    // sync, so no other caller sees the half-built state.
                    running = true;


                    // An automatic restart leaves shouldBeRunning unchanged; only explicit calls
                    // decide whether the process is wanted.
                    if (explicitly)
                        shouldBeRunning = true;

                    for (Integer handle : startListeners) {
                        objectModel.sendCallback(handle, null);
                    }

                    return true;
                }

                return false;
            }
        }

        /**
         * Reads lines until end of stream or an I/O error, sends each line to every handle in
         * listeners, then closes the reader. The stream ends when the process closes its output,
         * and stop waits for that by joining these threads.
         */
        private Thread createReaderThread(final BufferedReader reader, final Set<Integer> listeners) {
            return new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        while (true) {
                            String line = reader.readLine();

                            if (line == null)
                                break;

                            synchronized (listeners) {
                                for (Integer handle : listeners) {
                                    objectModel.sendCallback(handle, null, line);
                                }
                            }
                        }

                    } catch (IOException ex) {

                    } finally {
                        try {
                            reader.close();
                        } catch (IOException ex2) {

                        }
                    }

                }
            });
        }

        public boolean stop(boolean explicitly) {
            synchronized (sync) {

                if (explicitly)
                    shouldBeRunning = false;

                if (running) {
                    try {
                        // Closing stdin first gives the child end of input so it can exit on its
                        // own; if closing fails, the process is destroyed at once.
                        stdIn.close();
                    } catch (IOException ex) {
                        process.destroy();
                    }

                    try {
                        // Each reader gets up to 5 seconds to drain the remaining output before
                        // the process is destroyed.
                        stdOutReaderThread.join(5000);
                    } catch (InterruptedException ex) {

                    }

                    try {
                        stdErrReaderThread.join(5000);
                    } catch (InterruptedException ex) {

                    }

                    process.destroy();
                    // The exit code stays null if the wait is interrupted, and stop listeners then
                    // receive null.
                    Integer exitValue = null;
                    try {
                        exitValue = process.waitFor();
                    } catch (InterruptedException ex) {

                    }

                    running = false;

                    for (Integer handle : stopListeners) {
                        objectModel.sendCallback(handle, null, exitValue);
                    }

                    // Clearing process is how the watcher thread sees that this process was
                    // already handled.
                    process = null;

                    stdErr = null;
                    stdOut = null;
                    stdIn  = null;

                    stdOutReaderThread = null;
                    stdErrReaderThread = null;
                    processWatcherThread = null;


                    return true;
                }

                return false;
            }
        }

        /**
         * Starts again only if a stop actually happened, so on an instance that is not running it
         * returns false and starts nothing. The stop and the start are separate locked steps, so
         * another call can run between them.
         */
        public boolean restart(boolean explicitly) {
            if (stop(explicitly)) {
                return start(explicitly);
            }

            return false;
        }

        public boolean isRunning() {
            synchronized (sync) {
                return running;
            }
        }

        public boolean isStopped() {
            synchronized (sync) {
                return !running;
            }
        }
        public void registerStartListener(int handle) {
            synchronized (sync) {
                startListeners.add(handle);
            }
        }

        public void unregisterStartListener(int handle) {
            synchronized (sync) {
                startListeners.remove(handle);
            }
        }

        public void registerStopListener(int handle) {
            synchronized (sync) {
                stopListeners.add(handle);
            }
        }

        public void unregisterStopListener(int handle) {
            synchronized (sync) {
                stopListeners.remove(handle);
            }
        }

        public void registerStdOutLineListener(int handle) {
            synchronized (sync) {
                stdOutLineListeners.add(handle);
            }
        }

        public void unregisterStdOutLineListener(int handle) {
            synchronized (sync) {
                stdOutLineListeners.remove(handle);
            }
        }

        public void registerStdErrLineListener(int handle) {
            synchronized (sync) {
                stdErrLineListeners.add(handle);
            }
        }

        public void unregisterErrOutLineListener(int handle) {
            synchronized (sync) {
                stdErrLineListeners.remove(handle);
            }
        }

        /**
         * Writes the line, then the platform line separator, then flushes. Returns false when no
         * process is running or the write fails.
         */
        public boolean writeStdInLine(String line) {
            synchronized (sync) {
                if (running) {
                    try {
                        stdIn.write(line);
                        stdIn.newLine();
                        stdIn.flush();
                    } catch (IOException ex) {
                        return false;
                    }
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Instances are stopped explicitly so their watchers do not restart them; clearing the map
     * then makes their ids unknown.
     */
    @Override
    public void dispose() {
        for (ProcessInstance process : processes.values()) {
            if (process.isRunning()) {
                process.stop(true);
            }
        }

        processes.clear();
    }
}

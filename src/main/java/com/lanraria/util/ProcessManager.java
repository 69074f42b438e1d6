/*
 * Identifies the app's own process and lists or kills processes by name. getProcessName resolves
 * the name once through ActivityManager by matching the current pid and caches it.
 * isRunningInCurrentProcess compares that name with the package name and caches the result.
 * listProcesses runs ps and parses each output line with PS_LINE_PATTERN into a ProcessInfo, and
 * killProcessesNamed walks that list, killing every match except the calling process.
 */
package com.lanraria.util;

import android.app.ActivityManager;
import android.content.Context;

import com.google.inject.Inject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessManager {

    Boolean currentProcessFlag = null;
    /**
     * Matches exactly nine whitespace-separated columns: user, pid, ppid, vsize, rss, wchan, pc,
     * state and name. The header line fails because its PID column is not digits, and so does any
     * name containing spaces; both are skipped.
     */
    Pattern PS_LINE_PATTERN = Pattern.compile("(\\S+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\d+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)\\s+(\\S+)");
    Context context;
    String processName;

    @Inject
    public ProcessManager(Context context) {
        this.context = context;
    }

    public String getProcessName() {
        // A failed lookup is not cached, so each call retries and returns the package name
        // meanwhile.
        if(processName == null) {
            if(!resolveProcessName()) {
                android.util.Log.w("ProcessManager","could not determine processName, falling back to packageName");
                return context.getPackageName();
            }
        }
        return processName;
    }


    public synchronized boolean isRunningInCurrentProcess() {
        // The first answer is kept for the object's lifetime. If name resolution failed, the
        // package-name fallback makes this true.
        if(currentProcessFlag == null)
            currentProcessFlag = getProcessName().equals(context.getPackageName());
        return currentProcessFlag;
    }

    private boolean resolveProcessName() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses may return null; that counts as failure, like finding no entry
        // for our pid.
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (android.os.Process.myPid() == process.pid) {
                processName = process.processName;
                return true;
            }
        }
        return false;
    }

    public boolean killProcessesNamed(String processName) throws IOException {
        boolean killed = false;
        Iterable<ProcessInfo> running = this.listProcesses();
        for(ProcessInfo process : running) {
            if (process.getName().equals(processName)) {
                // The |= keeps the result true once any match was killed, while the loop still
                // visits every match.
                killed |= this.killProcess(process.getPid());
            }
        }

        return killed;
    }

    public boolean killProcess(int processId) {
        boolean killed = false;
        // The caller's own pid is never killed. true means the kill call was issued, not that the
        // process actually ended.
        if (android.os.Process.myPid() != processId) {
            android.os.Process.killProcess(processId);
            killed = true;
        }
        return killed;
    }

    public class ProcessInfo {
        private String user;
        private int pid;
        private int ppid;
        private int vsize;
        private int rss; // presumed memory use
        private long wchan;
        private long pc;
        private String state;
        private String name;

        public int getPid() {
            return pid;
        }

        public String getName() {
            return name;
        }


    }

    public Iterable<ProcessInfo> listProcesses() throws IOException {
        Runtime runtime = Runtime.getRuntime();
        // ps runs without arguments, so the columns are whatever the device's ps prints by
        // default.
        Process ps = runtime.exec("ps");
        List<ProcessInfo> processes = new ArrayList<ProcessInfo>();

        InputStream stream = null;
        InputStreamReader reader = null;
        BufferedReader stringReader = null;
        try {
            stream = ps.getInputStream();
            reader = new InputStreamReader(stream);
            stringReader = new BufferedReader(reader);
            for(;;) {
                String line = stringReader.readLine();
                if(line == null) break;

                Matcher processMatcher = PS_LINE_PATTERN.matcher(line);
                if(processMatcher.matches()) {
                    try {
                        ProcessInfo process = new ProcessInfo();
                        process.user = processMatcher.group(1);
                        process.pid = Integer.parseInt(processMatcher.group(2));
                        process.ppid = Integer.parseInt(processMatcher.group(3));
                        process.vsize = Integer.parseInt(processMatcher.group(4));
                        // A value beyond int range throws NumberFormatException, and the catch
                        // below drops the whole line.
                        process.rss = Integer.parseInt(processMatcher.group(5));
                        // pc is parsed as hexadecimal; wchan only when it is hexadecimal, since some devices show a symbol name.
                        if (processMatcher.group(6).matches("[0-9a-fA-F]+"))
                            process.wchan = Long.parseLong(processMatcher.group(6), 16);
                        // A non-hex pc also throws NumberFormatException and drops the line. The
                        // wchan check above avoids that by leaving wchan at 0 instead.
                        process.pc = Long.parseLong(processMatcher.group(7), 16);
                        process.state = processMatcher.group(8);
                        process.name = processMatcher.group(9);
                        processes.add(process);
                    } catch (NumberFormatException e) {
                        // ignore
                    }
                }
            }

        } finally {
            // The readers are closed innermost first, and destroy ends the ps child even if
            // reading threw.
            if(stringReader != null) stringReader.close();
            if(reader != null) reader.close();
            if(stream != null) stream.close();
            ps.destroy();
        }
        // If no line matched, the result is empty, and killProcessesNamed then returns false.
        return processes;
    }

}

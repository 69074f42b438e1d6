package com.lanraria.watchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.lanraria.util.ProcessManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * When the ANR broadcast arrives, kills the processes listed in the system traces file. It skips
 * this process and traces already handled.
 */
public class AnrWatchdog implements WatchComponent {
    Context context;
    WatchDogSettings settings;
    ProcessManager processManager;
    Pattern startPattern;
    Pattern commandPattern;
    Pattern endPattern;
    private BroadcastReceiver anrReceiver;
    SimpleDateFormat dateFormat;
    Date lastKillTime = new Date(0);
    Object lock = new Object();
    boolean initialized = true;

    public AnrWatchdog(final WatchDogService context, ProcessManager processManager, WatchDogSettings settings) {
        this.context = context;
        this.settings = settings;
        this.processManager = processManager;

        // Matches the header line of one process dump: group 1 is the pid, group 2 the timestamp.
        startPattern = Pattern.compile("----- pid (\\d+) at (\\d+-\\d+-\\d+ \\d+:\\d+:\\d+) -----");
        commandPattern = Pattern.compile("Cmd line: (.*)");
        endPattern = Pattern.compile("----- end (\\d+) -----");
        // Parses down to the second, so a later trace in the same minute as the last kill still
        // compares as newer.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        anrReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                Log.w("WatchDogAnr", "ANR dialog showing, going to kill not responding processes ...");
                // Up to 10 retries, 100 ms apart, if the traces file cannot be read.
                killNotResponding(10);
            }
        };
        context.registerReceiver(anrReceiver, new IntentFilter("android.intent.action.ANR"));
    }

    private class AnrTrace {
        Integer pid;
        Date time;
        String processName, text;

        public String getProcessName() {
            // Strips a ':suffix', so a sub-process such as "app:remote" is checked as "app".
            return processName.replaceAll(":.*", "");
        }
    }

    @SuppressWarnings("CharsetObjectCanBeUsed")
    private List<AnrTrace> readTraces() throws IOException {
        FileInputStream fs = null;
        InputStreamReader reader = null;
        BufferedReader textReader = null;
        List<AnrTrace> traces = new ArrayList<AnrTrace>();

        try {
            fs = new FileInputStream("/data/anr/traces.txt");
            reader = new InputStreamReader(fs);
            textReader = new BufferedReader(reader);
            for (; ; ) {
                String line = textReader.readLine();
                if (line == null) {
                    break;
                }

                // Lines outside a header-to-end block are skipped.
                Matcher m = startPattern.matcher(line);
                if (!m.matches()) {
                    continue;
                }

                AnrTrace trace = new AnrTrace();
                StringWriter stringWriter = new StringWriter();
                BufferedWriter bufferedWriter = new BufferedWriter(stringWriter);
                bufferedWriter.append(line);
                bufferedWriter.newLine();
                try {
                    trace.pid = Integer.parseInt(m.group(1));
                } catch (NumberFormatException e) {
                }

                try {
                    trace.time = dateFormat.parse(m.group(2));
                } catch (ParseException e) {
                }

                for (; ;) {
                    line = textReader.readLine();
                    if (line == null) {
                        break;
                    }
                    bufferedWriter.append(line);
                    bufferedWriter.newLine();
                    // Only the first Cmd line in a block names the process.
                    if (trace.processName == null) {
                        Matcher m2 = commandPattern.matcher(line);
                        if (m2.matches()) {
                            trace.processName = m2.group(1);
                        }
                    }
                    m = endPattern.matcher(line);
                    if (m.matches()) {
                        // only traces with an end marker are kept
                        bufferedWriter.flush();
                        trace.text = stringWriter.toString();
                        // Blocks missing a pid, a parsable time or a command line are dropped.
                        if (trace.pid != null && trace.time != null && trace.processName != null) {
                            traces.add(trace);
                        }
                        break;
                    }
                }
                bufferedWriter.close();
            }
        } finally {
            if (textReader != null) {
                textReader.close();
            }
            if (reader != null) {
                reader.close();
            }
            if (fs != null) {
                fs.close();
            }
        }
        return traces;
    }

    private void killNotResponding(int retryCount) {
        try {
            // Serializes reading the traces and updating lastKillTime across overlapping calls.
            synchronized (lock) {
                List<AnrTrace> allTraces = readTraces();
                Date lastTime = new Date(0);
                for (AnrTrace trace : allTraces) {
                    // Only traces newer than the last kill, from processes the settings allow, are
                    // killed.
                    if (settings.isAllowed(trace.getProcessName()) && trace.time.after(lastKillTime)) {
                        if (trace.pid == android.os.Process.myPid())
                            continue; // dont kill ourselves

                        processManager.killProcess(trace.pid);
                        Log.w("WatchDogAnr", String.format("killed not responding process %s (%s)\n%s", trace.processName, trace.pid, trace.text));

                        // lastKillTime advances to the newest trace killed in this pass, not to
                        // the current time.
                        if (trace.time.after(lastTime)) {
                            lastTime = trace.time;
                        }
                    }
                }
                if (lastTime.after(lastKillTime)) {
                    lastKillTime = lastTime;
                }
            }
        } catch (IOException e) {
            // Retries recurse. The lock is released before the sleep, so another call can run
            // meanwhile.
            if (retryCount > 0) {
                Log.d("WatchDogAnr", "could not parse traces, going to retry...", e);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ignored) {
                }
                killNotResponding(retryCount - 1);
            } else {
                Log.w("WatchDogAnr", "could not parse traces", e);
            }
        }
    }

    @Override
    public void run() {
        if (initialized) {
            try {
                initialized = false;
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void restore() {
        if (anrReceiver != null) {
            context.unregisterReceiver(anrReceiver);
            anrReceiver = null;
        }
    }
}

/*
 * Reports this process's share of all CPU time between two consecutive nextValue calls, as a
 * percentage. The last system-wide snapshot is kept in the inherited prevInfo and the last process
 * snapshot in prevProcessInfo. Both are replaced on each call, so every result covers the interval
 * since the previous call.
 */
package com.lanraria.siteremote.performance;

import com.lanraria.sysinfo.ProcStatReader;

import java.io.IOException;

public class ProcessCpuTimeCounter extends CpuTimeCounter {
    private long pid = android.os.Process.myPid();
    private ProcStatReader.ProcessCpuStat prevProcessInfo;

    public ProcessCpuTimeCounter(CounterDefinition definition) {
        super(definition);
        // A failed read leaves prevProcessInfo null; nextValue then retries and returns 0 for that
        // call.
        try {
            prevProcessInfo = readProcessUsage();
        } catch (IOException e) {
        }
    }

    private ProcStatReader.ProcessCpuStat readProcessUsage() throws IOException {
        return ProcStatReader.readProcessCpuTime(pid);
    }

    @Override
    public float nextValue() {
        // Set when either baseline had to be taken during this call, because a single snapshot
        // gives no interval.
        boolean returnZero = false;
        if (prevInfo == null) {
            try {
                prevInfo = readUsage();
                returnZero = true;
            } catch (IOException e) {
            }
        }
        if (prevProcessInfo == null) {
            try {
                prevProcessInfo = readProcessUsage();
                returnZero = true;
            } catch (IOException e) {
            }
        }
        if (returnZero || prevInfo == null || prevProcessInfo == null) {
            return 0;
        }

        long total1 = prevInfo.iowait + prevInfo.irq + prevInfo.nice + prevInfo.softirq + prevInfo.system + prevInfo.user + prevInfo.idle;
        long work1 = prevProcessInfo.cpuTime;

        try {
            prevInfo = readUsage();
            prevProcessInfo = readProcessUsage();
        } catch (IOException e) {
            return 0;
        }

        long total2 = prevInfo.iowait + prevInfo.irq + prevInfo.nice + prevInfo.softirq + prevInfo.system + prevInfo.user + prevInfo.idle;
        long work2 = prevProcessInfo.cpuTime;

        // Example: a total of 10000→10400 with process cpuTime 50→70 gives 20/400*100 = 5. Equal
        // totals return 0 instead of dividing by zero.
        return total1 == total2 ? 0 : (float) (work2 - work1) / (total2 - total1) * 100;
    }


}

/*
 * Reports the share of all CPU time spent in system mode between consecutive nextValue calls, as a
 * percentage. The first call, or a call after a failed read, only stores the inherited prevInfo
 * baseline and returns 0.
 */
package com.lanraria.siteremote.performance;

import java.io.IOException;

public class SystemCpuTimeCounter extends CpuTimeCounter {
    public SystemCpuTimeCounter(CounterDefinition definition) {
        super(definition);
    }

    @Override
    public float nextValue() {
        if (prevInfo == null) {
            try {
                prevInfo = readUsage();
            } catch (IOException e) {
            }
            return 0;
        }

        long total1 = prevInfo.iowait + prevInfo.irq + prevInfo.nice + prevInfo.softirq + prevInfo.system + prevInfo.user + prevInfo.idle;
        long work1 = prevInfo.system;

        try {
            prevInfo = readUsage();
        } catch (IOException e) {
            return 0;
        }
        long total2 = prevInfo.iowait + prevInfo.irq + prevInfo.nice + prevInfo.softirq + prevInfo.system + prevInfo.user + prevInfo.idle;
        long work2 = prevInfo.system;

        // Example: system 300→330 with a total of 5000→5200 gives 30/200*100 = 15. An unchanged
        // total returns 0.
        return total2 - total1 == 0 ? 0 : (float) (work2 - work1) / (total2 - total1) * 100;
    }


}

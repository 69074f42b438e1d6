/*
 * Reports overall CPU busy time, meaning everything except idle, as a percentage of all CPU time
 * between consecutive nextValue calls. The first call, or a call after a failed read, only stores
 * the baseline and returns 0.
 */
package com.lanraria.siteremote.performance;

import java.io.IOException;

public class TotalCpuTimeCounter extends CpuTimeCounter {
    public TotalCpuTimeCounter(CounterDefinition definition) {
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
        long work1 = total1 - prevInfo.idle;

        try {
            prevInfo = readUsage();
        } catch (IOException e) {
            return 0;
        }
        long total2 = prevInfo.iowait + prevInfo.irq + prevInfo.nice + prevInfo.softirq + prevInfo.system + prevInfo.user + prevInfo.idle;
        long work2 = total2 - prevInfo.idle;

        // Example: a total of 1000→1200 with idle 600→700 gives work 400→500, so 100/200*100 = 50.
        // An unchanged total returns 0.
        return total2 - total1 == 0 ? 0 : (float) (work2 - work1) / (total2 - total1) * 100;
    }


}

/*
 * Base for counters computed from CPU statistics: the constructor stores a first reading in
 * prevInfo as the baseline for subclasses. If that read throws IOException, prevInfo stays null.
 */
package com.lanraria.siteremote.performance;

import com.lanraria.sysinfo.ProcStatReader;

import java.io.IOException;

public abstract class CpuTimeCounter extends CounterBase {

    protected ProcStatReader.CpuStat prevInfo = null;

    public CpuTimeCounter(CounterDefinition counterDefinition) {
        super(counterDefinition);
        try {
            prevInfo = readUsage();
        }
        catch (IOException e) {
        }
    }

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public boolean tryInitialize() {
        return true;
    }

    /**
     * Protected so subclasses can supply another source of CpuStat readings.
     */
    protected ProcStatReader.CpuStat readUsage() throws IOException {
        return ProcStatReader.readCpuStat();
    }
}

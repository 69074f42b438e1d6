/*
 * Supplies NetworkCounterBase with the sum of getRxBytes over every interface listed by
 * SystemInfo.getNetworkInterfaces; an interface whose read throws IOException adds nothing.
 * getValue also runs from the superclass constructor, so it relies on no fields of its own.
 */
package com.lanraria.siteremote.performance;

import com.lanraria.sysinfo.NetworkAddressCollector;
import com.lanraria.sysinfo.SystemInfo;

import java.io.IOException;

public class NetworkRxCounter extends NetworkCounterBase {

    public NetworkRxCounter(CounterDefinition counterDefinition) {
        super(counterDefinition);
    }

    @Override
    protected long getValue() {
        String[] intfs = SystemInfo.getNetworkInterfaces();
        long value = 0l;
        for(int i = 0; i < intfs.length; i++) {
            String inter = intfs[i];
            try {
                value += NetworkAddressCollector.getRxBytes(inter);
            }
            catch(IOException ex) {
                continue;
            }
        }
        return value;
    }
}

/*
 * Turns a running byte total from getValue into a rate in bytes per second between successive
 * nextValue calls.
 */
package com.lanraria.siteremote.performance;

public abstract class NetworkCounterBase extends CounterBase {

    protected long prevTime;
    protected long prevValue;

    public NetworkCounterBase(CounterDefinition counterDefinition) {
        super(counterDefinition);
        this.prevTime = System.currentTimeMillis();
        // getValue runs from this constructor, before any subclass fields are set.
        this.prevValue = getValue();
    }

    @Override
    public float nextValue() {
        long curTime = System.currentTimeMillis();
        long curValue = getValue();
        float res = 0f;
        // Two calls within the same millisecond return 0 and keep the old baseline, which avoids
        // dividing by zero.
        if(curTime == prevTime) {
            res = 0;
        }
        else {
            // bytes per second
            res = (curValue - prevValue) / ((curTime - prevTime) * 0.001f);
            prevTime = curTime;
            prevValue = curValue;
        }
        return res;
    }

    protected abstract long getValue();

    @Override
    public boolean isInitialized() {
        return true;
    }

    @Override
    public boolean tryInitialize() {
        return true;
    }
}

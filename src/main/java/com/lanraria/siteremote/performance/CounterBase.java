package com.lanraria.siteremote.performance;

/**
 * One performance counter. The monitor runs the event at the query interval of the definition;
 * the event reads nextValue and stores it.
 */
public abstract class CounterBase {

    protected CounterDefinition counterDefinition;

    /**
     * Counters driven by broadcasts also run it themselves when their value changes.
     */
    protected Runnable event;

    public CounterBase(CounterDefinition counterDefinition) {
        this.counterDefinition = counterDefinition;
    }

    public void setEvent(Runnable event) {
        this.event = event;
    }

    public Runnable getEvent() {
        return event;
    }

    public abstract float nextValue();

    public abstract boolean isInitialized();

    /**
     * @return false if the counter cannot be read yet
     */
    public abstract boolean tryInitialize();

    /**
     * Releases receivers and listeners; counters without any keep this.
     */
    public void close() {
    }
}

package com.lanraria.watchdog;

/**
 * Each component is run repeatedly by the watchdog scheduler loop, then restored once when it
 * stops.
 */
public interface WatchComponent extends Runnable {
    // Undoes the changes made by the component when the watchdog stops
    void restore();
}

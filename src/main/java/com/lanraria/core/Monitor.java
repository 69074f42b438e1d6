package com.lanraria.core;

/**
 * Marker interface.
 */
public interface Monitor {

}

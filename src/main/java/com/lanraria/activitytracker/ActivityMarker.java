/*
 * Empty class that declares no fields, constructors or methods of its own.
 */
package com.lanraria.activitytracker;

public class ActivityMarker {
}

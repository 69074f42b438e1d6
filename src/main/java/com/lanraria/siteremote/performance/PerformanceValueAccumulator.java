/*
 * Computes a time-weighted average of a value that changes at irregular moments, weighting each
 * value by how long it stayed current in wall-clock time. getAvgValueAndRestart closes the open
 * interval, returns the average and resets the sums.
 */
package com.lanraria.siteremote.performance;

import org.joda.time.DateTime;

public class PerformanceValueAccumulator {
	private float accValue = 0.0f;
	private float accTimeInSec = 0.0f;
	
	private Object syncRoot = new Object();
	
	private float lastValue;
	private DateTime lastValueStamp;

    public PerformanceValueAccumulator(float value) {
        lastValue = value;
        lastValueStamp = new DateTime();
    }
    
    public void addValue(float newValue) {
    	DateTime newStamp = new DateTime();
    	
        synchronized (syncRoot) {
        	// A stamp that is not later adds no weight. Example: 2 held for 3 s, then 4 held for 1
        	// s, gives (6 + 4) / 4 = 2.5.
        	if(newStamp.getMillis() > lastValueStamp.getMillis()) {
        		float deltaTime = (newStamp.getMillis() - lastValueStamp.getMillis()) / 1000.0f;
	            accTimeInSec += deltaTime;
	            accValue += lastValue * deltaTime;
        	}
            lastValue = newValue;
            lastValueStamp = newStamp;
        }
    }
    
    public float getAvgValueAndRestart() {
        synchronized (syncRoot) {
        	// The lock is re-entrant, so addValue can take syncRoot again here.
        	addValue(lastValue);
        
        	float result = 0.0f;
            if (accTimeInSec > 0) {
                result = accValue / accTimeInSec;
            }

            accTimeInSec = 0;
            accValue = 0;

            return result;
        }
    }

    public float getDurationInMin() {
        return accTimeInSec / 60.0f;
    }

}

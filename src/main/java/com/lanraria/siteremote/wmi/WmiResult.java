/*
 * Collects the instances one plugin returned, plus the class name and job index that WmiJob sets.
 * equals and hashCode look only at the instance list, in order, so two reads of the same class
 * compare equal when every row matches position by position.
 */
package com.lanraria.siteremote.wmi;

import com.google.common.base.Objects;

import java.util.ArrayList;
import java.util.List;

/**
 * All data obtained from single WMI data source object.
 * 
 */
public class WmiResult {
    public final List<WmiInstance> instances;
	public String name;
    public String jobIdx;
	
	/**
	 * Creates instance of WmiResult class.
	 */
	public WmiResult() {
        instances = new ArrayList<WmiInstance>();
	}

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null && obj instanceof WmiResult) {
            WmiResult wmiResult = (WmiResult)obj;
            result = instances.equals(wmiResult.instances);
        }

        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(instances);
    }
}

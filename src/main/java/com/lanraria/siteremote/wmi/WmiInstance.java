/*
 * Holds one named row of WMI data as a bag of properties. Two instances are equal when their names
 * match and both hold the same properties with the same counts, regardless of insertion order, and
 * hashCode uses the same two fields so equal instances hash alike.
 */
package com.lanraria.siteremote.wmi;

import com.google.common.collect.LinkedHashMultiset;
import com.google.common.base.Objects;
import com.lanraria.siteremote.ArgumentNullException;

/**
 * Single WMI data instance.
 * 
 */
public class WmiInstance {
	public final String name;
    public final LinkedHashMultiset<WmiProperty> properties;
	
	public WmiInstance(String name) {
		if (name == null) {
            throw new ArgumentNullException("name");
		}
		this.name = name;
        this.properties = LinkedHashMultiset.create();
	}

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null && obj instanceof WmiInstance) {
            WmiInstance instance = (WmiInstance)obj;
            if (name.equals(instance.name) && properties.equals(instance.properties)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name, properties);
    }
}

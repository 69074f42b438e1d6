/*
 * Holds the immutable name, type and value strings of one WMI property. equals and hashCode use
 * all three, which lets WmiInstance's multiset count identical properties and lets diffset checks
 * detect a changed value.
 */
package com.lanraria.siteremote.wmi;

import com.google.common.base.Objects;

/**
 * Attributes of a single WMI data instance (row in database table)
 * 
 */
public class WmiProperty {
	
	public final String name;
	public final String type;
	public final String value;
	
	public WmiProperty(String name, String type, String value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null && obj instanceof  WmiProperty) {
            WmiProperty prop = (WmiProperty)obj;
            if (prop.name.equals(name) && prop.type.equals(type) && prop.value.equals(value)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name, type, value);
    }
}

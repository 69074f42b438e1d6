package com.lanraria.events;

import java.util.EventObject;

public class VncSessionEvent extends EventObject {

	public VncSessionEvent(Object source) {
		super(source);
	}
}

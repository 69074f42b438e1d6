/*
 * Event object that carries only its source, via EventObject.
 */
package com.lanraria.events;

import java.util.EventObject;

public class VetoEvent extends EventObject {

	public VetoEvent(Object source) {
		super(source);
	}

}

package com.lanraria.events;

import java.util.EventObject;

public class BackEvent extends EventObject {

	public BackEvent(Object source) {
		super(source);
	}
}

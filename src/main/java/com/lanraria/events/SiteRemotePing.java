package com.lanraria.events;

import java.util.EventObject;

public class SiteRemotePing extends EventObject {

	public SiteRemotePing(Object source) {
		super(source);
	}
}

package com.lanraria.events;

import java.util.EventObject;

public class DeinstallEvent extends EventObject {

	private final boolean deleteSdCardData;

	public DeinstallEvent(Object source, boolean deleteSdCardData) {
		super(source);
		this.deleteSdCardData = deleteSdCardData;
	}

	public boolean shouldDeleteSdCardData() {
		return deleteSdCardData;
	}
}

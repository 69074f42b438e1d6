package com.lanraria.siteremote;

import static org.junit.Assert.assertEquals;

import com.lanraria.util.Log;

import java.util.Collections;

import org.junit.Test;

public class LogIqTest {

	@Test
	public void createsEmptyLogQuery() {
		LogIq iq = new LogIq(Collections.<Log.LogEvent>emptyList());

		assertEquals("urn:xmpp:siteremote:log:0", iq.getChildElementNamespace());
	}
}

package com.lanraria.siteremote.jobs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileInfoTest {

	@Test
	public void toStringJoinsDirectoryAndName() {
		assertEquals("dir/settings.skcfg", new FileInfo("dir", "settings.skcfg", null, null, null).toString());
	}
}

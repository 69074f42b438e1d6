package com.lanraria.objectmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanraria.siteremote.blackboard.BlackboardDbOpenHelper;
import com.lanraria.siteremote.blackboard.SqLiteBlackboardManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SiteCasterTest {

	@Test
	public void serverStopCommandIsMirroredToLocalKey() throws Exception {
		SqLiteBlackboardManager manager = new SqLiteBlackboardManager(new BlackboardDbOpenHelper(RuntimeEnvironment.getApplication()), "CtS.");
		String command = "{\"Id\":\"1\",\"Content\":\"false\"}";
		manager.Set("StC.SiteCaster.Broadcast.Status", command);

		assertTrue(new SiteCaster(manager).isBroadcastPlaybackForcefullyStopped());
		assertEquals(command, manager.GetNValue("Local.SiteCaster.Broadcast.Status"));
		manager.Close();
	}
}

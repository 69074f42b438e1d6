package com.lanraria.objectmodel;

import static org.junit.Assert.assertEquals;

import com.lanraria.core.LanraRiaApplication;
import com.lanraria.siteremote.blackboard.BlackboardDbOpenHelper;
import com.lanraria.siteremote.blackboard.SqLiteBlackboardManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * siteCaster, joined to the page when the application has the remote-management blackboard.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteCasterTest extends KioskPage {

	@Test
	public void serverStopCommandIsMirroredToLocalKey() throws Exception {
		LanraRiaApplication application = (LanraRiaApplication) RuntimeEnvironment.getApplication();
		SqLiteBlackboardManager manager = new SqLiteBlackboardManager(new BlackboardDbOpenHelper(application), "CtS.");
		application.blackboardManager = manager;
		String command = "{\"Id\":\"1\",\"Content\":\"false\"}";
		manager.Set("StC.SiteCaster.Broadcast.Status", command);

		assertEquals(true, call("siteCaster.isBroadcastPlaybackForcefullyStopped"));
		assertEquals(command, manager.GetNValue("Local.SiteCaster.Broadcast.Status"));
		assertEquals(JSONObject.NULL, call("siteCaster.findLatestPossibleBroadcast"));
	}
}

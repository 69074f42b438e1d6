package com.lanraria.siteremote.blackboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqLiteBlackboardTest {

	@Test
	public void nullValueIsKeptOnlyAsDeletionRow() throws Exception {
		SqLiteBlackboardManager manager = new SqLiteBlackboardManager(new BlackboardDbOpenHelper(RuntimeEnvironment.getApplication()), "CtS.");
		TrackedBlackboardInterface board = manager.GetTracked("CtS.Test.");

		board.SetValue("x", null);

		assertTrue(board.Keys().isEmpty());
		assertEquals(1, board.RemoveDeletionChanges(null));
		board.Close();
		manager.Close();
	}

	@Test
	public void searchPatternsMayHoldQuotes() throws Exception {
		SqLiteBlackboardManager manager = new SqLiteBlackboardManager(new BlackboardDbOpenHelper(RuntimeEnvironment.getApplication()), "CtS.");
		BlackboardInterface board = manager.Get("Config.Joe's app.");

		board.SetValue("Version", 2);

		assertEquals(1, board.Keys().size());
		assertTrue(board.FindAll("*").iterator().hasNext());
		board.Close();
		manager.Close();
	}
}

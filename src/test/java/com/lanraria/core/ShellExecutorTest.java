package com.lanraria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.lanraria.KioskHost;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.joda.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roboguice.RoboGuice;

/**
 * Commands go through the app's shell service, as the kiosk runs them; root ones reach the
 * stand-in su.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellExecutorTest {
	final KioskHost host = new KioskHost(new PrintStream(new ByteArrayOutputStream()), KioskHost.AGREES);
	final ShellExecutor shell = RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(ShellExecutor.class);

	@After
	public void tearDown() throws Exception {
		host.shutDown();
	}

	private void waitFor(final ShellExecutor.AsyncCommand command) throws Exception {
		host.runUntil(() -> command.waitForExit(0), 10000);
	}

	@Test
	public void rootCommandRunsOnTheRootShell() throws Exception {
		File suLog = new File(System.getenv("SU_STANDIN_LOG"));
		suLog.delete();

		ShellExecutor.CommandResult result = shell.execute(true, Duration.millis(5000), null, "echo", "kiosk");
		waitFor(result);

		assertFalse(result.hasFailed());
		assertEquals(0, result.getExitCode());
		assertTrue(new String(Files.readAllBytes(suLog.toPath())).contains("echo kiosk"));
	}

	@Test
	public void failingCommandReportsItsExitCode() throws Exception {
		final boolean[] finished = new boolean[1];
		ShellExecutor.AsyncCommand command = shell.executeAsync(false, "echo broken >&2; (exit 3)");
		command.setOnFinished(() -> finished[0] = true);
		waitFor(command);

		assertTrue(finished[0]);
		assertTrue(command.isFailed());
		assertEquals(3, command.getExitCode());
		assertNotNull(command.getPendingException());
		assertTrue(command.getPendingException().getMessage().contains("broken"));
	}
}

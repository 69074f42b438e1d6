package com.lanraria.siteremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.lanraria.core.LanraRiaApplication;
import com.lanraria.siteremote.blackboard.BlackboardInterface;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;

import com.google.gson.JsonObject;
import com.lanraria.siteremote.filesync.SyncStage;
import com.lanraria.siteremote.filesync.SyncTask;
import com.lanraria.siteremote.filesync.SyncTaskState;
import com.lanraria.siteremote.filesync.Torrent;
import com.lanraria.siteremote.filesync.TorrentFile;
import com.lanraria.siteremote.filesync.TorrentTask;
import com.lanraria.siteremote.jobs.Command;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The data a registered device keeps and exchanges with the SiteRemote stand-in: the blackboard,
 * its synchronization, the folder sync, the performance counters and the statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteDataTest extends SiteRemoteKiosk {
	int calls = 100;

	/**
	 * Starts the kiosk, and its page registers the device with the stand-in.
	 */
	private BlackboardManagerInterface startRegistered() throws Exception {
		startKiosk();
		JSONObject connectionInfo = new JSONObject().put("server", server.domain).put("port", server.port).put("userName", "admin").put("password", "secret");
		int handle = 1;
		call("siteRemote.registration.register", connectionInfo, new JSONObject().put("displayName", "Kiosk 1"), true, handle);
		final String callback = "javascript:_lanraRia.objectModelCallback.apply(_lanraRia, [" + handle + ",null";
		assertTrue(shadowOf(page).getLastLoadedUrl(), host.runUntil(() -> shadowOf(page).getLastLoadedUrl().startsWith(callback), 30000));
		assertTrue(host.runUntil(() -> ((LanraRiaApplication) app).blackboardManager != null, 10000));
		return ((LanraRiaApplication) app).blackboardManager;
	}

	private JSONObject call(String method, Object... params) throws Exception {
		JSONArray array = new JSONArray();
		for (Object param : params)
			array.put(param);
		return new JSONObject(host.callFromPage(page, new JSONObject().put("id", ++calls).put("method", method).put("params", array).toString()));
	}

	/**
	 * Adds a value to the stand-in's StC. board.
	 */
	private void serverValue(String key, Object value) throws Exception {
		JsonObject change = new JsonObject();
		change.addProperty("Key", key);
		change.addProperty("Type", value.getClass().getName());
		change.add("Value", Command.getDefaultGsonBuilder().create().toJsonTree(value));
		FileWriter board = new FileWriter(new File(server.dir, "blackboard/StC.jsonl"), true);
		board.write(change + "\n");
		board.close();
	}

	private static SyncTask syncTask(String hash, byte[] md5Of, long length, File destination) throws Exception {
		TorrentFile file = new TorrentFile();
		file.Path = "a.txt";
		file.Length = length;
		file.MD5 = TorrentFile.hashToHexString(MessageDigest.getInstance("MD5").digest(md5Of), 32).toUpperCase().getBytes("UTF-8");
		Torrent torrent = new Torrent();
		torrent.Name = "Videos";
		torrent.Files = new TorrentFile[] { file };
		SyncTask task = new SyncTask();
		task.TorrentTask = new TorrentTask(torrent, hash);
		task.TorrentTask.DownloadDir = "$(SyncRootFolder)/Videos";
		task.TorrentTask.IsRunning = true;
		task.TorrentTask.Overwrite = true;
		task.TorrentInfoHash64 = hash;
		task.DestinationDir = destination.getPath();
		task.MinSyncTimeUtc = DateTime.now();
		return task;
	}

	private JSONArray runJob(final String jobIdx, String name, JSONObject arguments) throws Exception {
		server.queueJob(jobIdx, name, arguments);
		assertTrue(name + " job reported", host.runUntil(() -> server.jobResult(jobIdx) != null, 60000));
		return server.jobResult(jobIdx);
	}

	@Test
	public void aPageSetsReadsAndRemovesValuesAndExpiredOnesDisappear() throws Exception {
		BlackboardManagerInterface manager = startRegistered();
		BlackboardInterface board = manager.Get("Local.");
		board.Set("Offer", "until noon", Duration.millis(3000));
		board.Close();

		call("siteRemote.blackboard.set", new JSONObject().put("key", "Local.Greeting").put("value", "hello"));
		call("siteRemote.blackboard.set", new JSONObject().put("key", "Local.Visitors").put("value", 3));
		// A page's data is made only into the blackboard's value types.
		assertFalse(call("siteRemote.blackboard.set", "Local.List", "{}", ArrayList.class.getName()).isNull("error"));
		assertEquals(3, call("siteRemote.blackboard.getAll", "Local.*").getJSONArray("result").length());

		call("siteRemote.blackboard.remove", "Local.Greeting");
		Thread.sleep(3000);
		JSONArray left = call("siteRemote.blackboard.getAll", "Local.*").getJSONArray("result");
		assertEquals(1, left.length());
		assertEquals("Local.Visitors", left.getJSONObject(0).getString("key"));
		assertEquals(3, left.getJSONObject(0).getInt("value"));
	}

	@Test
	public void synchronizeBlackboardBringsTheServersValuesAndSendsTheDevicesValues() throws Exception {
		BlackboardManagerInterface manager = startRegistered();
		serverValue("Kiosk.Message", "Closed on Sunday");
		serverValue("Kiosk.Screens", 2);
		// Once connected, the service publishes the kiosk's configuration when the page reports the app started.
		assertTrue(host.runUntil(() -> !server.calls("sendApplicationList").isEmpty(), 30000));
		call("siteRemote.events.post", 20, "LanraRia Android");

		assertEquals("Completed", runJob("1", "SynchronizeBlackboard", new JSONObject()).getString(4));

		assertEquals("Closed on Sunday", manager.GetNValue("StC.Kiosk.Message"));
		assertEquals(Integer.valueOf(2), manager.GetNValue("StC.Kiosk.Screens"));
		JSONArray sent = server.calls("sendBlackboardChanges").get(0);
		assertEquals("CtS.", sent.getString(0));
		assertTrue(sent.getJSONArray(2).toString().contains("\"Key\":\"ContentManagement.SyncRootFolder\""));
		assertTrue(sent.getJSONArray(2).toString().contains("\"Key\":\"SiteRemote.Config.Files.\\/d\\/LanraRia Android\""));
	}

	@Test
	public void folderSyncDownloadsFilesChecksTheirMd5AndCopiesThem() throws Exception {
		File storage = android.os.Environment.getExternalStorageDirectory();
		int blocks = (int) (storage.getUsableSpace() / 4096);
		ShadowStatFs.registerStats(storage, blocks, blocks, blocks);
		BlackboardManagerInterface manager = startRegistered();
		File share = new File(server.dir, "share/Videos");
		share.mkdirs();
		Files.write(new File(share, "a.txt").toPath(), "first film".getBytes());
		File destination = new File(app.getFilesDir(), "videos");
		serverValue("WebDav.HttpTeamRootUrl", "http://127.0.0.1:" + serveFiles(share.getParentFile(), "sync:pass") + "/");
		serverValue("WebDav.UserName", "sync");
		serverValue("WebDav.Password", "pass");
		serverValue("ContentManagement.FolderSync.\\Videos", syncTask("1", "first film".getBytes(), 10, destination));
		int handle = 7;
		call("siteRemote.fileSync.registerSyncTaskCompletedListener", handle);

		runJob("1", "SynchronizeBlackboard", new JSONObject());

		assertTrue(host.runUntil(() -> {
			SyncTaskState state = manager.GetNValue("CtS.ContentManagement.FolderSync.\\Videos");
			return state != null && state.Stage == SyncStage.Synchronized;
		}, 30000));
		File copy = new File(destination, "a.txt");
		assertEquals("first film", new String(Files.readAllBytes(copy.toPath())));
		assertTrue(host.runUntil(() -> shadowOf(page).getLastLoadedUrl().contains("[" + handle + ",\"\\\\Videos\","), 10000));

		// The next version of the file does not match the MD5 sum the server gives.
		Files.write(new File(share, "a.txt").toPath(), "second film".getBytes());
		serverValue("ContentManagement.FolderSync.\\Videos", syncTask("2", "other film".getBytes(), 11, destination));
		runJob("2", "SynchronizeBlackboard", new JSONObject());

		final File log = new File(server.dir, "httpfiles.log");
		assertTrue(host.runUntil(() -> StringUtils.countMatches(new String(Files.readAllBytes(log.toPath())), "GET /Videos/a.txt 200") == 2, 30000));
		Thread.sleep(1000);
		assertFalse(new File(manager.<String>GetNValue("CtS.ContentManagement.SyncRootFolder"), "Videos/a.txt").exists());
		assertEquals("first film", new String(Files.readAllBytes(copy.toPath())));
	}

	@Test
	public void performanceSamplesAndStatisticsReachTheServer() throws Exception {
		startRegistered();
		String counters = "<Counters><Counter Category=\"System\" Counter=\"Uptime\" IntervalInMs=\"200\"/>"
				+ "<Counter Category=\"Processor\" Counter=\"% Processor Time\" Instance=\"_Total\" IntervalInMs=\"200\"/></Counters>";
		runJob("1", "PerformanceDataV2", new JSONObject().put("counters", counters));
		Thread.sleep(1000);
		runJob("2", "PerformanceDataV2", new JSONObject());
		runJob("3", "StatsData", new JSONObject());

		List<JSONArray> sent = server.calls("sendPerformanceData");
		JSONObject uptime = sent.get(sent.size() - 1).getJSONObject(0);
		assertEquals("Uptime", uptime.getJSONObject("CounterDefinition").getString("CounterName"));
		assertTrue(uptime.getJSONArray("Data").length() >= 3);
		assertTrue(uptime.getJSONArray("Data").getJSONObject(0).getDouble("Value") > 0);
		assertTrue(sent.toString().contains("\"CounterName\":\"% Processor Time\""));
		JSONObject running = server.calls("sendStatisticData").get(0).getJSONObject(0);
		assertEquals("Application.LanraRia Android.Running", running.getJSONObject("StreamDefinition").getString("Name"));
		assertTrue(running.getJSONArray("Data").getJSONObject(0).getBoolean("Value"));
	}
}

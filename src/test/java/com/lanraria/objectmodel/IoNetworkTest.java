package com.lanraria.objectmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The page's calls of io.* and network.*, against files made for them and a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class IoNetworkTest extends KioskPage {
	final Application app = RuntimeEnvironment.getApplication();
	HttpServer server;
	String base;

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "<p>served page</p>".getBytes("UTF-8");
			boolean found = exchange.getRequestURI().getPath().equals("/page.html");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void fileIsWrittenAndReadBack() throws Exception {
		String text = new File(app.getFilesDir(), "text.txt").getPath();
		String stream = new File(app.getFilesDir(), "stream.txt").getPath();

		call("io.filesystem.writeTextFile", text, "first\nsecond", false, 31);
		assertEquals("", callback(31).getString(0));
		call("io.filesystem.readTextFile", text, 32);
		assertEquals("first\nsecond", callback(32).getString(1));

		call("io.filesystem.openFile", stream, true, 33);
		int id = callback(33).getInt(1);
		call("io.filesystem.fileWrite", id, "written", 34);
		assertTrue(callback(34).isNull(0));
		call("io.filesystem.fileClose", id, 35);
		assertTrue(callback(35).isNull(0));
		assertEquals(7, ((JSONObject) call("io.filesystem.getProperties", stream)).getLong("size"));

		call("io.filesystem.readTextFile", new File(app.getFilesDir(), "missing.txt").getPath(), 36);
		assertTrue(callback(36).getString(0).contains("missing.txt"));
	}

	@Test
	public void zipIsUnpacked() throws Exception {
		File zip = new File(app.getFilesDir(), "content.zip");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new ZipEntry("site/index.html"));
		out.write("<p>unpacked</p>".getBytes("UTF-8"));
		out.close();
		File target = new File(app.getFilesDir(), "unpacked");

		call("io.zip.unzip", zip.getPath(), target.getPath(), 37);

		assertEquals(true, callback(37).getBoolean(0));
		assertEquals("<p>unpacked</p>", new String(Files.readAllBytes(new File(target, "site/index.html").toPath()), "UTF-8"));
		call("io.zip.unzip", new File(app.getFilesDir(), "none.zip").getPath(), target.getPath(), 38);
		assertEquals(false, callback(38).getBoolean(0));
	}

	@Test
	public void ajaxFetchesALocalPage() throws Exception {
		call("network.ajax.load", base + "/page.html", 39);

		JSONArray answer = callback(39);
		assertTrue(answer.isNull(0));
		assertEquals("<p>served page</p>", new String(Base64.decode(answer.getString(1), Base64.DEFAULT), "UTF-8"));
		call("network.ajax.load", base + "/gone.html", 40);
		assertTrue(callback(40).getString(0).length() > 0);
	}

	/**
	 * The system's download manager is played by the test: it fetches what was enqueued and
	 * announces the completed download.
	 */
	@Test
	public void fileIsDownloaded() throws Exception {
		File target = new File(app.getFilesDir(), "downloaded.html");

		long id = ((Number) call("network.fileDownload.download", base + "/page.html", target.getPath(), "session=1", 41)).longValue();

		ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
		try (InputStream in = new URL(request.getUri().toString()).openStream(); OutputStream out = new FileOutputStream(request.getDestination().getPath())) {
			byte[] buffer = new byte[1024];
			for (int read; (read = in.read(buffer)) > 0;)
				out.write(buffer, 0, read);
		}
		request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

		JSONArray done = callback(41);
		assertEquals(target.getPath(), done.getString(1));
		assertEquals(DownloadManager.STATUS_SUCCESSFUL, done.getInt(3));
		assertEquals("<p>served page</p>", new String(Files.readAllBytes(target.toPath()), "UTF-8"));
		assertEquals(DownloadManager.STATUS_SUCCESSFUL, call("network.fileDownload.getDownloadStatus", base + "/page.html"));
		assertFalse(request.getRequestHeaders().isEmpty());

		long other = ((Number) call("network.fileDownload.download", base + "/other.html", new File(app.getFilesDir(), "other.html").getPath(), "", 42)).longValue();
		call("network.fileDownload.removeDownloadByUrlPrefix", base + "/other", 43);
		callback(43);
		assertNull(downloads.getRequest(other));
		assertNotNull(downloads.getRequest(id));
	}
}

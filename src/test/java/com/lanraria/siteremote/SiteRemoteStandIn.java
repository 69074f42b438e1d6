package com.lanraria.siteremote;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs stubs/servers/siteremote.py (prosody plus the SiteRemote component) for one test, in a
 * fresh folder under target/, and makes the JVM trust the certificate the runs share.
 */
public class SiteRemoteStandIn implements AutoCloseable {

	public final File dir;
	public final String domain;
	public final int port;
	private final Process process;

	public SiteRemoteStandIn(String... users) throws Exception {
		dir = Files.createTempDirectory(new File("target").toPath(), "siteremote").toFile();
		List<String> command = new ArrayList<String>();
		command.add("python3");
		command.add("stubs/servers/siteremote.py");
		command.add(dir.getPath());
		// One certificate for all runs: the JVM reads its trust store once.
		command.add("--tls");
		command.add("target/siteremote-tls");
		for (String user : users) {
			command.add("--user");
			command.add(user);
		}
		process = new ProcessBuilder(command).redirectError(new File(dir, "stderr.txt")).start();
		String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		if (line == null)
			throw new IllegalStateException("stand-in did not start: " + new String(Files.readAllBytes(new File(dir, "stderr.txt").toPath())));
		JSONObject ready = new JSONObject(line);
		domain = ready.getString("domain");
		port = ready.getInt("port");

		File store = new File("target/siteremote-tls/trust.p12");
		if (!System.getProperty("javax.net.ssl.trustStore").equals(store.getAbsolutePath()))
			trustCertificate(ready.getString("certificate"), store);
		System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
	}

	private static void trustCertificate(String certificate, File store) throws Exception {
		// The certificates the tests' JVM trusts already (the licence stand-in's) stay trusted.
		KeyStore trust = KeyStore.getInstance("PKCS12");
		FileInputStream trusted = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"));
		trust.load(trusted, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
		trusted.close();
		FileInputStream pem = new FileInputStream(certificate);
		trust.setCertificateEntry("siteremote", CertificateFactory.getInstance("X.509").generateCertificate(pem));
		pem.close();
		FileOutputStream out = new FileOutputStream(store);
		trust.store(out, "changeit".toCharArray());
		out.close();
	}

	/**
	 * Queues a job; its name sorts after the jobs queued before.
	 */
	public void queueJob(String jobIdx, String name, JSONObject arguments) throws Exception {
		write(new File(dir, "jobs/" + jobIdx + ".json"), new JSONObject().put("Name", name).put("Arguments", arguments).toString());
	}

	/**
	 * Sends a request to the connected machine; its answer arrives in answer(name).
	 */
	public void request(String name, String method) throws Exception {
		write(new File(dir, "requests/" + name), new JSONObject().put("method", method).put("params", new JSONArray()).toString());
	}

	/**
	 * Runs an action of the ad-hoc command node on the connected machine, with the form fields
	 * given; the answer IQ arrives in answer(name).
	 */
	public void command(String name, String node, String action, JSONObject fields) throws Exception {
		write(new File(dir, "requests/" + name), new JSONObject().put("node", node).put("action", action).put("fields", fields).toString());
	}

	public File answer(String name) {
		return new File(dir, "answers/" + name);
	}

	/**
	 * The params of each call of the method the stand-in received, oldest first.
	 */
	public List<JSONArray> calls(String method) throws Exception {
		List<JSONArray> calls = new ArrayList<JSONArray>();
		File file = new File(dir, "calls/" + method + ".jsonl");
		if (file.exists())
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
				calls.add(new JSONArray(line));
		return calls;
	}

	/**
	 * The result the machine sent for the job, or null.
	 */
	public JSONArray jobResult(String jobIdx) throws Exception {
		for (JSONArray result : calls("sendJobResult"))
			if (jobIdx.equals(result.getString(0)))
				return result;
		return null;
	}

	private static void write(File file, String text) throws Exception {
		File tmp = new File(file.getPath() + ".tmp");
		Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
		Files.move(tmp.toPath(), file.toPath());
	}

	@Override
	public void close() throws Exception {
		process.getOutputStream().close();
		if (!process.waitFor(10, TimeUnit.SECONDS))
			process.destroy();
	}
}

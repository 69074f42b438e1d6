package com.lanraria;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

/**
 * Runs the licence server stand-in (stubs/servers/licence_server.py) for a test, with the
 * certificate the build made for www.licensing.example; the tests' hosts file points that name
 * at this machine and their trust store holds the certificate (pom.xml). The port is 443: the
 * code's licence server URLs fix it.
 */
public class LicenceServerStandIn implements AutoCloseable {
	private final Process process;

	public LicenceServerStandIn() throws IOException {
		process = new ProcessBuilder("python3", "stubs/servers/licence_server.py", "443",
				"target/licence-server/cert.pem", "target/licence-server/key.pem")
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// it prints a line once it takes connections
		if (new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() == null)
			throw new IOException("The licence server stand-in did not start");
	}

	@Override
	public void close() throws InterruptedException {
		process.destroy();
		process.waitFor(10, TimeUnit.SECONDS);
	}
}

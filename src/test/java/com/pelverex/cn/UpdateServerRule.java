/*
 * A JUnit rule that, before each test, probes the port with a short TCP connect and launches the
 * Python script only when nothing answers. It then polls until the port answers. The process field
 * and the lock are static, so all tests of one JVM share one server process.
 */
package com.pelverex.cn;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.junit.rules.ExternalResource;

/**
 * Makes sure the update server stand-in (stubs/update-server/server.py) listens on 127.0.0.1 at
 * the port the CNUpdateURL setting names (8765): it is started once per test JVM when nothing
 * listens there yet, and stopped when the JVM ends. Tests use it with {@code @Rule}.
 */
public class UpdateServerRule extends ExternalResource {

	static final int PORT = 8765;
	private static Process server;

	/**
	 * A connection within 200 ms counts as listening; any IOException, refused or timed out,
	 * counts as not.
	 */
	private static boolean listening() {
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress("127.0.0.1", PORT), 200);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void before() throws Exception {
		synchronized (UpdateServerRule.class) {
			if (listening()) return;
			File script = new File("stubs/update-server/server.py");
			server = new ProcessBuilder("python3", script.getAbsolutePath(), "--port", String.valueOf(PORT))
					.redirectErrorStream(true).redirectOutput(new File(System.getProperty("java.io.tmpdir"), "update-server.log"))
					.start();
			final Process p = server;
			Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
			// Polls every 100 ms for at most 150 rounds, about 15 seconds plus connect timeouts.
			// It fails at once with the exit value if the process has died.
			for (int i = 0; i < 150 && !listening(); i++) {
				if (!p.isAlive()) throw new IllegalStateException("update server stand-in exited: " + p.exitValue());
				Thread.sleep(100);
			}
			if (!listening()) throw new IllegalStateException("update server stand-in not listening on " + PORT);
		}
	}
}

/*
 * Checks URLAccessibilityWatcher against a local HTTP server whose /ping body can be switched
 * between "1" and "0". Each observer call records the watcher's state at that moment in a queue.
 * The test expects the first call to report accessible, with 0 attempts and the 200 ms delay.
 * After the body switches to "0", the first inaccessible report must show 1 attempt and a 1000 ms
 * delay.
 */
package com.fenlador.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class URLAccessibilityWatcherTest {

	private HttpServer server;
	private URL url;
	/**
	 * volatile because the server's handler thread reads the value that the test thread changes.
	 */
	private volatile String answer = "1";

	@After
	public void tearDown() {
		URLAccessibilityWatcher.stop(url);
		server.stop(0);
	}

	@Test
	public void observersAreToldWhenTheUrlStopsAnsweringOne() throws Exception {
		// Port 0 lets the system pick a free port, which is then read back to build the URL.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ping", exchange -> {
			byte[] body = answer.getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/ping");

		// state of the watcher as each observer call sees it: accessible, attempts, delay
		final LinkedBlockingQueue<long[]> told = new LinkedBlockingQueue<long[]>();
		URLAccessibilityWatcher.start(url, new Observer() {
			@Override
			public void update(Observable o, Object arg) {
				URLAccessibilityWatcher w = (URLAccessibilityWatcher) o;
				told.add(new long[] { w.isAccessible() ? 1 : 0, w.getNumberOfAttemps(), w.getCheckDelay() });
			}
		}, 200);

		// Each poll waits up to 10 seconds, so a watcher that never calls its observers fails on
		// assertNotNull instead of hanging.
		long[] state = told.poll(10, TimeUnit.SECONDS);
		assertNotNull(state);
		assertArrayEquals(new long[] { 1, 0, 200 }, state);

		answer = "0";
		// Reports still showing accessible may already be queued or in flight when the body
		// changes, so the loop drops them until the first inaccessible one arrives.
		do {
			state = told.poll(10, TimeUnit.SECONDS);
			assertNotNull(state);
		} while (state[0] == 1);
		assertArrayEquals(new long[] { 0, 1, 1000 }, state);
		// The next call comes from the timer that the change of delay made, so it is in place
		// before tearDown stops the watcher.
		assertNotNull(told.poll(10, TimeUnit.SECONDS));
	}
}

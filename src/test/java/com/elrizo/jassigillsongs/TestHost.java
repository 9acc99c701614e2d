/*
 * Test helper built with the broadcast actions a test expects and then driven by it: it runs
 * started services on the test thread, pumps the main looper so posted work and broadcasts arrive,
 * and returns the recorded intents. The HTTP server starts only on the first url call, on a free
 * port, and counts requests per path for as long as the host lives. Call close at the end, or the
 * receiver stays registered and the server keeps running.
 */
package com.elrizo.jassigillsongs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the tests: records the local broadcasts of the given actions, runs the
 * services that the app starts, one instance an intent, and serves HTTP on 127.0.0.1: a path under
 * /html/ answers text/html, one under /missing/ 404, any other audio/mpeg, each with the body
 * "path#n" for its n-th request.
 */
final class TestHost extends BroadcastReceiver {
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> received = new ArrayList<>();
	private HttpServer server;

	TestHost(String... actions) {
		IntentFilter filter = new IntentFilter();
		// With the default category added, intents that carry Intent.CATEGORY_DEFAULT still match
		// this filter.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	List<Intent> received(String action) {
		// Local broadcasts are delivered through the main looper, so it is drained before
		// filtering, or recent sends would be missing.
		idle();
		List<Intent> result = new ArrayList<>();
		for (Intent intent : received) {
			if (action.equals(intent.getAction())) {
				result.add(intent);
			}
		}
		return result;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for work on other threads (an AsyncTask) to post its result to the main thread. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls at most 500 times at 10 ms each, about five seconds, before the final assertion
		// fails the test.
		for (int i = 0; (i < 500) && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Creates the intent's service, hands it the intent on this thread, then destroys it. */
	void run(Intent intent) throws ClassNotFoundException {
		// Needs an explicit intent whose component is an IntentService subclass, or this throws.
		Class<? extends IntentService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
		Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
		idle();
	}

	/** Runs the service that the app started first, and returns its intent. */
	Intent runNextService() throws ClassNotFoundException {
		idle();
		// Takes the intent off the started-service queue, so each one runs once.
		Intent intent = shadowOf(app).getNextStartedService();
		run(intent);
		return intent;
	}

	void runStartedServices() throws ClassNotFoundException {
		idle();
		// Peeking does not consume, and services started by a running service join the queue, so
		// the loop runs until none are left.
		while (shadowOf(app).peekNextStartedService() != null) {
			runNextService();
		}
	}

	String url(String path) throws IOException {
		if (server == null) {
			Map<String, Integer> requests = new ConcurrentHashMap<>();
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", exchange -> {
				String requested = exchange.getRequestURI().getPath();
				// The count starts at 1 per path, so two requests for /a get "/a#1" and then
				// "/a#2".
				byte[] body = (requested + "#" + requests.merge(requested, 1, Integer::sum)).getBytes();
				exchange.getResponseHeaders().set("Content-Type", requested.startsWith("/html/") ? "text/html; charset=utf-8" : "audio/mpeg");
				// A body length above zero makes the response fixed-length, so the client reads
				// exactly these bytes.
				exchange.sendResponseHeaders(requested.startsWith("/missing/") ? 404 : 200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			server.start();
		}
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void close() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
		if (server != null) {
			server.stop(0);
		}
	}
}

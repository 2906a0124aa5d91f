/*
 * Provides test helpers for Robolectric. listen registers a receiver on the local broadcast
 * manager that appends every matching intent to received. await, until and actions idle the main
 * looper before looking, so that broadcasts posted there are delivered first. serve and url start
 * a loopback HTTP server that answers every request the same way and build addresses to it.
 */
package com.Beldevel.internationalsound;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.RuntimeEnvironment;

/**
 * Records in-app broadcasts, runs the main looper while waiting as Android would, and serves HTTP
 * on 127.0.0.1.
 */
final class TestSupport extends BroadcastReceiver {
	/**
	 * A copy-on-write list lets broadcasts be added while another loop is iterating over it,
	 * without a ConcurrentModificationException.
	 */
	final List<Intent> received = new CopyOnWriteArrayList<>();

	@Override
	public void onReceive(Context context, Intent intent) {
		received.add(intent);
	}

	static TestSupport listen(final String... actions) {
		final TestSupport receiver = new TestSupport();
		final IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(action);
		// An intent matches only if the filter holds all of the intent's categories, so adding the
		// default category lets intents that carry it still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(receiver, filter);
		return receiver;
	}

	/**
	 * The first broadcast of that action, waited for up to 10 s.
	 */
	Intent await(final String action) throws Exception {
		// until has already confirmed a match, so this second lookup returns it.
		until(() -> find(action) != null);
		return find(action);
	}

	Intent find(final String action) {
		for (Intent intent : received) if (action.equals(intent.getAction())) return intent;
		return null;
	}

	/**
	 * The actions received so far, in order, after the main looper has run.
	 */
	List<String> actions() {
		// Idling delivers the broadcasts queued on the main looper before the list is copied.
		shadowOf(Looper.getMainLooper()).idle();
		final List<String> actions = new CopyOnWriteArrayList<>();
		for (Intent intent : received) actions.add(intent.getAction());
		return actions;
	}

	/**
	 * Runs the main looper until the condition holds, for up to 10 s.
	 */
	static void until(final Callable<Boolean> condition) throws Exception {
		// Polls every 10 ms and throws after 10 s without a match.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) return;
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Serves every path with that status, content type and body on 127.0.0.1.
	 */
	static HttpServer serve(final int status, final String contentType, final byte[] body) throws IOException {
		// Port 0 lets the system pick a free port, which url() then reads back from the server's
		// address.
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", contentType);
			// The body length is sent up front; with the JDK server, an empty body (length 0) is
			// sent with chunked encoding instead.
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	static String url(final HttpServer server, final String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}

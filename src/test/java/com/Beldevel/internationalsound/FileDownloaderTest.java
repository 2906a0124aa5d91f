/*
 * Robolectric tests of FileDownloader, which fetches one URI into a file and reports through the
 * broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, ERROR and CANCELLED. Each test serves a fixed
 * 50000-byte body from a local HTTP server and builds a request the way AudioCacheService does. It
 * then either runs the request synchronously or starts it on the service's worker thread so it can
 * be cancelled mid-transfer. events collects every broadcast for the test instance.
 */
package com.Beldevel.internationalsound;

import static com.Beldevel.internationalsound.FileDownloader.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.Function;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private static final byte[] BODY = new byte[50000];
	static {
		// Seed 1 makes the body identical on every run.
		new Random(1).nextBytes(BODY);
	}

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	private final List<HttpServer> servers = new ArrayList<>();
	/**
	 * Written from server threads and read by the test thread. An absent Accept header is recorded
	 * as "null".
	 */
	private final List<String> accepts = new CopyOnWriteArrayList<>();
	private final TestSupport events = TestSupport.listen(BROADCAST_DOWNLOADING, BROADCAST_PROGRESS,
		BROADCAST_DOWNLOADED, BROADCAST_ERROR, BROADCAST_CANCELLED);

	@After
	public void stopServers() {
		for (HttpServer server : servers) server.stop(0);
	}

	/** Serves BODY at /music/song.mp3; a gate holds all but the first 1000 bytes until it opens. */
	private String serve(int status, String type, CountDownLatch gate) throws Exception {
		// Port 0 lets the system pick a free port, which url then reads back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		servers.add(server);
		server.createContext("/", exchange -> {
			accepts.add("" + exchange.getRequestHeaders().getFirst("Accept"));
			exchange.getResponseHeaders().set("Content-Type", type);
			// The declared length is always the full body, so the total is known before the held
			// bytes arrive.
			exchange.sendResponseHeaders(status, BODY.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(BODY, 0, 1000);
				out.flush();
				// The first 1000 bytes are flushed before waiting, so a PROGRESS broadcast can
				// arrive while the gate is shut.
				if (gate != null) gate.await();
				out.write(BODY, 1000, BODY.length - 1000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		return TestSupport.url(server, "/music/song.mp3");
	}

	/** A request as AudioCacheService sends it. */
	private static Intent request(String uri, String path) {
		// The cancel tests compare against timestamp 1000, and text/html is the one refused type.
		return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
			.putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_TO_PATH, path).putExtra(EXTRA_ACCEPT_HEADER, "audio/*")
			.putExtra(EXTRA_TIMESTAMP, 1000L).putExtra(EXTRA_OVERWRITE, false)
			.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, new ArrayList<>(Arrays.asList("text/html")));
	}

	private static Intent cancel(String uri, long timestamp) {
		return new Intent(ACTION_CANCEL).putExtra(EXTRA_FROM_URI, uri).putExtra(EXTRA_TIMESTAMP, timestamp);
	}

	private static void download(Intent request) {
		// handleIntent runs on the calling thread, so the download has finished when this returns.
		Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
	}

	/** The values of that extra in the broadcasts of that action, in order. */
	private List<Object> extras(String action, String key) {
		List<Object> values = new ArrayList<>();
		// Values come from matching actions in arrival order, and a missing key adds null.
		events.actions();
		for (Intent intent : events.received) if (action.equals(intent.getAction())) values.add(intent.getExtras().get(key));
		return values;
	}

	private FileDownloader service;

	/** Downloads song.mp3 on the service's worker thread, cancelling once the first bytes are in. */
	private String downloadAndCancel(Function<String, List<Intent>> cancels) throws Exception {
		events.received.clear();
		CountDownLatch gate = new CountDownLatch(1);
		String uri = serve(200, "audio/mpeg", gate);
		Intent request = request(uri, new File(folder.getRoot(), "song.mp3").getPath());
		service = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
		// onStartCommand queues the request on the worker thread, leaving the test thread free to
		// send cancels.
		service.onStartCommand(request, 0, 1);
		try {
			// The first PROGRESS means the bytes before the gate are in and the transfer is now
			// blocked.
			events.await(BROADCAST_PROGRESS);
			for (Intent cancel : cancels.apply(uri)) service.onStartCommand(cancel, 0, 2);
			// The cancel leaves the service to the downloads queued after it
			assertFalse(shadowOf(service).isStoppedBySelf());
		} finally {
			// Opening the gate lets the server thread finish even if the assertion above fails.
			gate.countDown();
			// Waiting until the service stops itself ensures every broadcast of the download has
			// been sent.
			TestSupport.until(() -> shadowOf(service).isStoppedBySelf());
		}
		return uri;
	}

	@Test
	public void downloadsTheServedBytesToTheFileReportingProgress() throws Exception {
		File file = new File(folder.getRoot(), "a.mp3");
		Robolectric.buildIntentService(FileDownloader.class, request(serve(200, "audio/mpeg", null), file.getPath()))
			.create().startCommand(0, 1);
		events.await(BROADCAST_DOWNLOADED);
		List<String> actions = events.actions();
		assertEquals(BROADCAST_DOWNLOADING, actions.get(0));
		assertEquals(BROADCAST_DOWNLOADED, actions.get(actions.size() - 1));
		assertEquals(Arrays.asList(file.getAbsolutePath()), extras(BROADCAST_DOWNLOADED, EXTRA_TO_PATH));
		List<Object> bytes = extras(BROADCAST_PROGRESS, EXTRA_PROGRESS_BYTES);
		// The last PROGRESS reports all 50000 bytes, and the first reports the same total.
		assertEquals((long) BODY.length, bytes.get(bytes.size() - 1));
		assertEquals((long) BODY.length, extras(BROADCAST_PROGRESS, EXTRA_TOTAL_BYTES).get(0));
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
		// Exactly one request was made, and it carried the request's Accept value.
		assertEquals(Arrays.asList("audio/*"), accepts);
	}

	@Test
	public void downloadsIntoADirectoryUnderTheNameInTheUri() throws Exception {
		// A path naming a directory gets the URI's last segment, song.mp3, as the file name.
		download(request(serve(200, "audio/mpeg", null), folder.getRoot().getPath()));
		File file = new File(folder.getRoot(), "song.mp3");
		assertEquals(Arrays.asList(file.getAbsolutePath()), extras(BROADCAST_DOWNLOADED, EXTRA_TO_PATH));
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void keepsAnExistingFileWithoutFetchingWhenNotOverwriting() throws Exception {
		File file = folder.newFile("song.mp3");
		download(request(serve(200, "audio/mpeg", null), file.getPath()));
		// With overwrite false and the file present, only DOWNLOADED is sent, the file stays at
		// length 0, and the server is never contacted.
		assertEquals(Arrays.asList(BROADCAST_DOWNLOADED), events.actions());
		assertEquals(0, file.length());
		assertTrue(accepts.isEmpty());
	}

	@Test
	public void rejectsAnUnacceptableTypeOrAnErrorStatusLeavingNoFile() throws Exception {
		File html = new File(folder.getRoot(), "html.mp3");
		File missing = new File(folder.getRoot(), "missing.mp3");
		// The type carries a charset parameter and is still refused as text/html.
		download(request(serve(200, "text/html; charset=utf-8", null), html.getPath()));
		download(request(serve(404, "audio/mpeg", null), missing.getPath()));
		List<Object> errors = extras(BROADCAST_ERROR, EXTRA_ERROR_MESSAGE);
		assertEquals(2, errors.size());
		assertTrue(errors.toString(), errors.get(0).toString().contains("text/html")
			&& errors.get(1).toString().contains("404"));
		assertFalse(events.actions().contains(BROADCAST_DOWNLOADED));
		// Neither failure leaves a partial file.
		assertFalse(html.exists() || missing.exists());
	}

	@Test
	public void reportsInvalidParametersWithoutAUriOrAPath() throws Exception {
		String message = RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters);
		download(request(null, folder.getRoot().getPath()));
		download(request("http://127.0.0.1/song.mp3", null));
		// A null URI, a null path, or neither each gives the same invalid-parameters message.
		download(new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class));
		assertEquals(Arrays.asList(message, message, message), extras(BROADCAST_ERROR, EXTRA_ERROR_MESSAGE));
	}

	@Test
	public void aCancelForTheRunningUriOrWithoutAUriStopsTheTransfer() throws Exception {
		File file = new File(folder.getRoot(), "song.mp3");
		// There are two ways to cancel: one names the URI with the download's own timestamp, 1000,
		// and the other has no URI at all.
		for (Function<String, List<Intent>> cancels : Arrays.<Function<String, List<Intent>>>asList(
				uri -> Arrays.asList(cancel(uri, 1000)), uri -> Arrays.asList(new Intent(ACTION_CANCEL)))) {
			String uri = downloadAndCancel(cancels);
			List<Object> cancelled = extras(BROADCAST_CANCELLED, EXTRA_FROM_URI);
			assertFalse(cancelled.isEmpty());
			for (Object from : cancelled) assertEquals(uri, from);
			// No progress goes past the 1000 bytes sent before the gate, so the transfer stopped
			// there.
			for (Object bytes : extras(BROADCAST_PROGRESS, EXTRA_PROGRESS_BYTES)) assertTrue((long) bytes <= 1000);
			assertFalse(events.actions().contains(BROADCAST_DOWNLOADED));
			assertFalse(file.exists());
			// The same instance then completes another download, so the cancel doesn't block later
			// requests.
			service.onHandleIntent(request(uri, folder.getRoot().getPath() + "/next.mp3"));
			assertTrue(events.actions().contains(BROADCAST_DOWNLOADED));
		}
	}

	@Test
	public void cancelsForAnotherUriOrOlderThanTheDownloadChangeNothing() throws Exception {
		// Both cancels must be ignored: one names another URI, and the other carries 999, older
		// than the request's 1000.
		downloadAndCancel(uri -> Arrays.asList(cancel(uri + "x", 0), cancel(uri, 999)));
		List<String> actions = events.actions();
		assertFalse(actions.contains(BROADCAST_CANCELLED));
		assertEquals(BROADCAST_DOWNLOADED, actions.get(actions.size() - 1));
		assertArrayEquals(BODY, Files.readAllBytes(new File(folder.getRoot(), "song.mp3").toPath()));
	}

	@Test
	public void theBufferIsFivePercentOfTheTotalButAtLeastTwoMebibytes() {
		// ProgressReporter is an inner class, so it needs a FileDownloader, and null arguments are
		// enough to size the buffer.
		FileDownloader.ProgressReporter reporter = new FileDownloader().new ProgressReporter(null, null);
		// Each pair is a total and its expected buffer. 41943000 / 20 = 2097150 is under the
		// 2097152 floor, so the floor wins. 41943100 / 20 = 2097155 is above it, and 0 falls to
		// the floor.
		for (long[] c : new long[][] {{0, 2097152}, {41943000, 2097152}, {41943100, 2097155}, {100000000, 5000000}}) {
			reporter.setTotalBytes(c[0]);
			assertEquals(c[1], reporter.getBufferSize());
		}
	}
}

/*
 * Robolectric tests of AudioCacheService, which keeps an AudioCacheMap index of downloaded audio
 * and hands downloads, loads and saves to worker services. The test stands in for Android: start
 * delivers action intents straight to onStartCommand, next pops the service the code started and
 * checks its class, and run executes that service's onHandleIntent on the test thread. Results are
 * observed three ways: through local broadcasts caught by TestSupport.listen, through files in the
 * app's storage, and through the bound api. The broadcast manager and the named caches are static
 * and are reset before each test.
 */
package com.Beldevel.internationalsound;

import static com.Beldevel.internationalsound.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Name prefixes: A + name is a broadcast action and X + name is an extra key. start builds
	 * action names from P.
	 */
	static final String P = "com.Beldevel.internationalsound.", A = P + "AudioCache.broadcast.", X = P + "extra.";
	Application app;
	ServiceController<AudioCacheService> controller;
	AudioCacheService service, api;

	@Before
	@SuppressWarnings("unchecked")
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The manager is a static singleton: drop it, and with it receivers of services other tests left
		Field manager = LocalBroadcastManager.class.getDeclaredField("mInstance");
		manager.setAccessible(true);
		manager.set(null, null);
		// Every cache name the tests use is unregistered, so no test picks up a map another test
		// left behind.
		for (String name : new String[] {"idx", "s", "t", "l", "none", "cur", "old", "a", "b"})
			AudioCacheService.putCache(name, null);
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		// api is the object the binder hands out, and the tests call the service through it as a
		// bound client would.
		api = ((ServiceBinder<AudioCacheService>) service.onBind(null)).getService();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private void start(String action, String... extras) {
		start(new Intent(), action, extras);
	}

	private void start(Intent intent, String action, String... extras) {
		intent.setAction(P + "AudioCache.action." + action);
		// Extras come as name/value pairs, so ("FROM_URI", u) becomes the string extra X +
		// "FROM_URI" = u. An odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(X + extras[i], extras[i + 1]);
		service.onStartCommand(intent, 0, 1);
	}

	private Intent next(Class<?> type) {
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Plays the system's part: runs the service the intent names on it, as its worker thread would. */
	private Intent run(Class<? extends IntentService> type, Intent intent) {
		IntentService started = Robolectric.buildIntentService(type, intent).create().get();
		// onHandleIntent is protected in IntentService, so it is called through the concrete
		// class, which shares this package. Any other type takes the AudioCacheSaver branch.
		if (started instanceof FileDownloader) ((FileDownloader) started).onHandleIntent(intent);
		else if (started instanceof AudioCacheLoader) ((AudioCacheLoader) started).onHandleIntent(intent);
		else ((AudioCacheSaver) started).onHandleIntent(intent);
		return intent;
	}

	private Intent run(Class<? extends IntentService> type) {
		return run(type, next(type));
	}

	private void open(String name) {
		// A capacity-9 map is registered under the name first, so loadCache starts no loader. The
		// tests rely on this when they expect a FileDownloader as the next started service.
		AudioCacheService.putCache(name, new AudioCacheMap(9, null));
		api.loadCache(name, false);
	}

	private void entry(String key, String path) {
		api.cache.setItemPath(key, path);
		// A path plus the downloaded flag is what the tests treat as a cached entry.
		api.setItemDownloaded(key, true);
	}

	private File file(String name) throws Exception {
		File file = new File(app.getCacheDir(), name);
		Files.write(file.toPath(), new byte[] {7});
		return file;
	}

	private void write(String name, String... keys) throws Exception {
		AudioCacheMap map = new AudioCacheMap(9, null);
		for (String key : keys) {
			map.setItemPath(key, "/p/" + key);
			map.setItemDownloaded(key, true);
		}
		try (OutputStream out = app.openFileOutput(name, 0)) {
			map.writeTo(out);
		}
	}

	private AudioCacheMap read(String name) throws Exception {
		AudioCacheMap map = new AudioCacheMap(9, null);
		try (InputStream in = app.openFileInput(name)) {
			map.readFrom(in);
		}
		return map;
	}

	@Test
	public void downloadFetchesIntoTheCacheAndTheLastOneToEndSavesTheOpenIndex() throws Exception {
		HttpServer server = TestSupport.serve(200, "audio/mpeg", new byte[] {1, 2, 3});
		TestSupport got = TestSupport.listen(A + "STATUS_CHANGE", A + "DOWNLOADING", A + "DOWNLOADED", A + "SAVED");
		open("idx");
		String u = TestSupport.url(server, "/song.mp3");
		// AUTOPLAY with a PendingIntent means the service fires it once the file is in. It shows
		// up below as the broadcast "play".
		start(new Intent().putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT",
			PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE)), "DOWNLOAD", "FROM_URI", u);
		// The item is QUEUED as soon as the start command is handled, before any byte is fetched.
		assertEquals(QUEUED, api.getItem(u).status);
		// A second download is accepted and queued behind the first, though nothing has run yet.
		assertTrue(api.download(TestSupport.url(server, "/other.mp3"), false, false, null));
		Intent fetch = next(FileDownloader.class);
		String path = fetch.getStringExtra(X + "TO_PATH");
		// The target is named inside cacheDir/audio and is not created until the downloader runs.
		assertEquals(new File(app.getCacheDir(), "audio"), new File(path).getParentFile());
		assertFalse(new File(path).exists());

		run(FileDownloader.class, fetch);
		assertEquals(path, got.await(A + "DOWNLOADED").getStringExtra(X + "TO_PATH"));
		assertEquals(u, got.find(A + "DOWNLOADING").getStringExtra(X + "FROM_URI"));
		List<String> statuses = new ArrayList<>();
		// Only STATUS_CHANGE broadcasts carry FILE = u, and they must come in the order QUEUED,
		// DOWNLOADING, DOWNLOADED.
		for (Intent i : got.received)
			if (u.equals(i.getStringExtra(X + "FILE"))) statuses.add(i.getStringExtra(X + "STATUS"));
		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
		assertTrue(api.isCached(u));
		assertEquals(path, api.getItemPath(u));
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(path).toPath()));
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
		Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
			.getNotification(R.id.audio_download_notification);
		assertEquals(new File(path).getName(), shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Progress reads 3 of 3 for the 3-byte body.
		assertEquals(3, shown.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(3, shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX));

		Intent other = next(FileDownloader.class);
		// Only the second downloader is queued, with no saver yet, since a download is still
		// pending.
		assertNull(shadowOf(app).getNextStartedService());
		run(FileDownloader.class, other);
		got.actions();
		// The saver runs only once the last pending download has ended, and it writes the open
		// index, idx.
		run(AudioCacheSaver.class);
		assertEquals("idx", got.await(A + "SAVED").getStringExtra(X + "FILENAME"));
		assertEquals(path, read("idx").getItemPath(u));
		assertTrue(shadowOf(service).isForegroundStopped());
		server.stop(0);
	}

	@Test
	public void downloadOfACachedFileFetchesNothingAndWithoutANetworkFails() throws Exception {
		TestSupport got = TestSupport.listen(A + "ALREADY_IN_CACHE");
		File have = file("have.mp3");
		entry("u", have.getPath());
		// ERROR on a cached key is reset to READY when its file is found on disk.
		api.setStatus("u", ERROR);
		start("DOWNLOAD", "FROM_URI", "u");
		assertEquals(have.getPath(), got.await(A + "ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
		assertEquals(READY, api.getItem("u").status);
		assertNull(shadowOf(app).getNextStartedService());

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		have.delete();
		// With no active network and the file gone, download returns false and starts nothing.
		assertFalse(api.download("u", false, false, null));
		assertNull(shadowOf(app).getNextStartedService());
		// Neither went to the foreground, which only a downloader's result would end.
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void deleteRemovesTheFileInTheBackgroundOrReportsThatItCannot() throws Exception {
		TestSupport got = TestSupport.listen(A + "DELETED", A + "ERROR");
		File have = file("have.mp3");
		entry("u", have.getPath());
		start("DELETE", "FROM_URI", "u");
		assertEquals("u", got.await(A + "DELETED").getStringExtra(X + "FROM_URI"));
		assertFalse(have.exists());
		assertFalse(api.isCached("u"));

		File full = new File(app.getCacheDir(), "full");
		full.mkdir();
		// A directory that holds a file can't be removed with File.delete, so deleting v fails.
		file("full/x");
		entry("v", full.getPath());
		// deleteItem returns true because the request is taken. The failure is then reported as an
		// ERROR carrying the path.
		assertTrue(api.deleteItem("v"));
		assertEquals(app.getString(R.string.unable_to_delete_file, full.getPath()),
			got.await(A + "ERROR").getStringExtra(X + "ERROR_MESSAGE"));
		assertTrue(api.isCached("v"));
		entry("w", file("w").getPath());
		api.deleteItem("w");
		// The service is destroyed right after the request for w, yet the wait below still expects
		// that deletion's DELETED broadcast as the third one.
		controller.destroy();
		TestSupport.until(() -> got.received.size() == 3);
	}

	@Test
	public void saveCacheWritesTheIndexToTheNamedFileAndOnlyIfChangedSkipsAnUnchangedOne() throws Exception {
		TestSupport got = TestSupport.listen(A + "SAVED");
		open("s");
		// Changing an item marks the index changed, so the first ONLY_IF_CHANGED save goes ahead.
		api.setStatus("k", DOWNLOADING);
		start(new Intent().putExtra(X + "ONLY_IF_CHANGED", true), "SAVE_CACHE");
		run(AudioCacheSaver.class);
		assertEquals("s", got.await(A + "SAVED").getStringExtra(X + "FILENAME"));
		assertEquals(DOWNLOADING, read("s").getItem("k").status);

		// Nothing has changed since that save, so no saver is started.
		start(new Intent().putExtra(X + "ONLY_IF_CHANGED", true), "SAVE_CACHE");
		assertNull(shadowOf(app).getNextStartedService());
		// Without ONLY_IF_CHANGED the save runs anyway, and FILENAME sends it to "t" instead of
		// the open index.
		start("SAVE_CACHE", "FILENAME", "t");
		run(AudioCacheSaver.class);
		assertEquals(DOWNLOADING, read("t").getItem("k").status);
	}

	@Test
	public void aBoundClientOpensAFileAndLoadCacheReloadsIt() throws Exception {
		TestSupport got = TestSupport.listen(A + "LOADED", A + "ERROR");
		write("l", "k");
		// setUp left no map under "l", so loadCache starts an AudioCacheLoader to read the file.
		api.loadCache("l", false);
		run(AudioCacheLoader.class);
		assertEquals("l", got.await(A + "LOADED").getStringExtra(X + "FILENAME"));
		assertTrue(api.isCached("k"));
		assertEquals("/p/k", api.getItemPath("k"));

		write("l", "k", "k2");
		// LOAD_CACHE with no FILENAME rereads the open file, which now also holds k2.
		start("LOAD_CACHE");
		run(AudioCacheLoader.class);
		TestSupport.until(() -> api.isCached("k2"));
		write("a", "k3");
		start("LOAD_CACHE", "FILENAME", "a");
		run(AudioCacheLoader.class);
		TestSupport.until(() -> api.isCached("k3"));

		// A name with no file behind it ends in an ERROR broadcast.
		api.loadCache("none", false);
		run(AudioCacheLoader.class);
		got.await(A + "ERROR");
	}

	@Test
	public void aMergeAndDeleteLoadJoinsThatFileToTheOpenIndexAndDeletesIt() throws Exception {
		TestSupport got = TestSupport.listen(A + "LOADED");
		open("cur");
		entry("k1", "/p/k1");
		write("old", "k2");
		// The loader intent is built by hand with MERGE_AND_DELETE rather than started through the
		// service.
		run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class).putExtra(X + "FILENAME", "old")
			.putExtra(X + "MERGE_AND_DELETE", true));
		assertEquals("old", got.await(A + "LOADED").getStringExtra(X + "FILENAME"));
		assertTrue(api.isCached("k1") && api.isCached("k2"));
		assertTrue(AudioCacheService.getCache("cur").isCached("k2"));
		assertNull(AudioCacheService.getCache("old"));
		// The file is deleted asynchronously, hence the wait. Afterwards isNotFound reports it
		// missing.
		TestSupport.until(() -> !app.getFileStreamPath("old").exists());
		assertTrue(AudioCacheService.isNotFound(app, "old"));
	}

	@Test
	public void aDownloadForAnotherFileIsRecordedThereByTheUpdater() throws Exception {
		HttpServer server = TestSupport.serve(200, "audio/mpeg", new byte[] {1});
		TestSupport got = TestSupport.listen(A + "DOWNLOADED");
		open("b");
		String u = TestSupport.url(server, "/b.mp3");
		// The download is issued while b is open, and opening a right after leaves its result
		// belonging to an index that's no longer open.
		api.download(u, false, false, null);
		open("a");
		Intent fetch = run(FileDownloader.class);
		assertEquals("b", fetch.getStringExtra(X + "AUDIO_CACHE_FILENAME"));
		got.actions();
		// With b no longer open the service broadcasts nothing itself and starts an
		// AudioCacheUpdater instead.
		assertNull(got.find(A + "DOWNLOADED"));
		run(AudioCacheUpdater.class);
		assertEquals(u, got.await(A + "DOWNLOADED").getStringExtra(X + "FROM_URI"));
		// The updater writes the entry, with the downloader's TO_PATH, into file b, and the open
		// index a never sees it.
		assertTrue(read("b").isCached(u));
		assertEquals(fetch.getStringExtra(X + "TO_PATH"), read("b").getItemPath(u));
		assertFalse(api.isCached(u));
		server.stop(0);
	}

	@Test
	public void pastItsCapacityTheIndexDropsItsEldestAndDeletesItsFile() throws Exception {
		TestSupport got = TestSupport.listen(A + "DELETED", A + "ERROR");
		File have = file("have.mp3");
		entry("k0", have.getPath());
		entry("k1", "/gone/k1.mp3");
		// No index is opened here. The loop adds defaultCacheSize READY keys after k0 and k1 to
		// the service's own cache, enough to push both out as the eldest.
		for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) api.setStatus("n" + i, READY);
		assertEquals(have.getPath(), got.await(A + "DELETED").getStringExtra(X + "TO_PATH"));
		assertFalse(have.exists());
		// k1's path never existed, so deleting it fails and the ERROR names key k1, with the path
		// in the message.
		Intent error = got.await(A + "ERROR");
		assertEquals("k1", error.getStringExtra(X + "FILE"));
		assertEquals(app.getString(R.string.unable_to_delete_file, "/gone/k1.mp3"), error.getStringExtra(X + "ERROR_MESSAGE"));
		assertFalse(api.isLoaded("k0") || api.isLoaded("k1"));
	}

	@Test
	public void aPendingDownloadIsCountedOnceAndTheLastToEndStopsTheForeground() throws Exception {
		HttpServer server = TestSupport.serve(404, "text/plain", new byte[] {0});
		TestSupport got = TestSupport.listen(A + "ERROR");
		String u = TestSupport.url(server, "/u.mp3"), v = TestSupport.url(server, "/v.mp3");
		assertTrue(api.download(u, false, false, null));
		// The same URI queued twice starts one downloader, yet the second call still returns true.
		assertTrue(api.download(u, false, false, null));
		api.download(v, false, false, null);
		Intent fetchU = next(FileDownloader.class), fetchV = next(FileDownloader.class);
		assertNull(shadowOf(app).getNextStartedService());

		// The cancellation arrives as FileDownloader's own broadcast would, with fetchU's extras
		// copied so it names u.
		LocalBroadcastManager.getInstance(app).sendBroadcast(
			new Intent(FileDownloader.BROADCAST_CANCELLED).addCategory(Intent.CATEGORY_DEFAULT).putExtras(fetchU));
		TestSupport.until(() -> api.getItem(u).status == CANCELLED);
		// v is still pending, so the foreground stays on.
		assertFalse(shadowOf(service).isForegroundStopped());
		run(FileDownloader.class, fetchV);
		assertTrue(got.await(A + "ERROR").getStringExtra(X + "FILE").startsWith("HTTP status 404"));
		assertEquals(ERROR, api.getItem(v).status);
		// v was the last pending download, so ending it stops the foreground even though it
		// failed.
		assertTrue(shadowOf(service).isForegroundStopped());
		api.download(u, false, false, null);
		assertEquals(u, next(FileDownloader.class).getStringExtra(X + "FROM_URI"));
		server.stop(0);
	}

	@Test
	public void pastCapacityTheMapDeletesOnlyDownloadedFilesAndMergeKeepsDownloadedEntries() throws Exception {
		List<String> deleted = new ArrayList<>();
		// Capacity 2, with a listener that records the key followed by the deletion result, such
		// as "atrue".
		AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + result));
		File have = file("have.mp3");
		map.setStatus("n", QUEUED);
		map.setItemPath("a", have.getPath());
		map.setItemDownloaded("a", true);
		map.setStatus("c", READY);
		// Three entries in a capacity-2 map drop n, the eldest. It was never downloaded, so the
		// listener isn't called.
		assertTrue(deleted.isEmpty() && !map.isLoaded("n"));
		// Adding d evicts a, now the eldest. It was downloaded, so its file is deleted and the
		// listener records "atrue".
		map.setStatus("d", READY);
		assertEquals(Arrays.asList("atrue"), deleted);
		assertFalse(have.exists());

		map.setItemDownloaded("c", true);
		AudioCacheMap other = new AudioCacheMap(2, null);
		other.setStatus("c", ERROR);
		other.setItemDownloaded("d", true);
		// c is downloaded here, so the merge keeps it at READY rather than taking other's ERROR. d
		// arrives from other as cached.
		map.mergeFrom(other);
		assertEquals(READY, map.getItem("c").status);
		assertTrue(map.isCached("c") && map.isCached("d"));
	}
}

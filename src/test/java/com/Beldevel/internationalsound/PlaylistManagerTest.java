/*
 * Tests the playlist manager service by calling its intent handler directly under Robolectric and
 * checking three results: the status it persists (readStatus), the local broadcasts caught by a
 * TestSupport recorder, and the shared current playlist. Before each test, reset clears the
 * current playlist and AudioService.playlist and registers a fresh recorder. The helpers build the
 * job intents: job makes an explicit action intent, load goes through createLoadIntent, and expand
 * adds the track array resources. got() turns the recorded broadcasts into short "ACTION value"
 * strings so that whole sequences can be compared at once.
 */
package com.Beldevel.internationalsound;

import static com.Beldevel.internationalsound.Audio515218_PlaylistManager.*;
import static com.Beldevel.internationalsound.PlaylistStatus.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * P is the action prefix and B the broadcast prefix derived from it, while X spells out the
	 * extra-key prefix in full; SOURCE is what text() gives for the playlist built by source()
	 * before any tracks are added.
	 */
	private static final String P = getActionPrefix(), B = P + "broadcast.", X = "com.Beldevel.internationalsound.PlaylistManager.extra.",
		SOURCE = "src|Radio|tmp|UTF-8|true|special";
	private final Application app = RuntimeEnvironment.getApplication();
	private TestSupport rec;

	@Before
	public void reset() {
		// The current playlist and AudioService.playlist are static, so both are cleared to make
		// every test start with no playlist.
		setCurrentPlaylist(null);
		AudioService.playlist = null;
		rec = TestSupport.listen(B + "PLAYLIST_LOADED", B + "PLAYLIST_NOT_LOADED", B + "PLAYLIST_EXPANDED",
			B + "PLAYLIST_SAVED", B + "ERROR");
	}

	/** The broadcasts so far, as "ACTION STATUS", or "ACTION PLAYLIST_ID" if no status. */
	private List<String> got() {
		List<String> got = new ArrayList<>();
		// Called for its side effect: it idles the main looper, so pending local broadcasts reach
		// the recorder before it is read.
		rec.actions();
		for (Intent i : rec.received) {
			String extra = i.getStringExtra(X + "STATUS");
			// Loaded and expanded broadcasts carry a playlist id instead of a status, and the
			// saved broadcast carries neither, which is how "PLAYLIST_SAVED null" arises.
			if (extra == null) extra = i.getStringExtra(X + "PLAYLIST_ID");
			// Stripping B leaves the short action name, so a broadcast whose action is B + "ERROR"
			// with status ERROR_LOADING becomes "ERROR ERROR_LOADING".
			got.add(i.getAction().substring(B.length()) + " " + extra);
		}
		return got;
	}

	private Playlist source() {
		Playlist source = new Playlist();
		source.playlistId = "src";
		source.name = "Radio";
		source.tempPlaylistDirectory = "tmp";
		source.playlistEncoding = "UTF-8";
		source.copyHttpIfAllHttp = true;
		source.specialPlaylistSource = "special";
		// Making it current gives the expand and save jobs a playlist to work on.
		setCurrentPlaylist(source);
		return source;
	}

	private void write(String name, long timestamp) throws Exception {
		// The second track has only a title, so its file, description and type load as null, as
		// the load test expects.
		Files.write(new File(app.getFilesDir(), name).toPath(), ("timestamp=" + timestamp + "\nid=pid\nname=Mix\n"
			+ "track.0.title=One\ntrack.0.file=f1\ntrack.0.description=d1\ntrack.0.type=audio\ntrack.1.title=Two\n").getBytes());
	}

	private static String text(Playlist pl) {
		// Fields are joined with "|", and unset fields print as "null", so missing values stay
		// visible in comparisons.
		String s = pl.playlistId + "|" + pl.name + "|" + pl.tempPlaylistDirectory + "|" + pl.playlistEncoding + "|"
			+ pl.copyHttpIfAllHttp + "|" + pl.specialPlaylistSource;
		for (AudioItem t : pl.tracks) s += "\n" + t.file + "|" + t.title + "|" + t.description + "|" + t.type;
		return s;
	}

	private Intent job(String action, String file) {
		// The intent names the manager class explicitly, and the file name may be null when a job
		// needs none.
		return new Intent(P + "action." + action, null, app, Audio515218_PlaylistManager.class).putExtra(X + "FILENAME", file);
	}

	private Intent load(String file) {
		return createLoadIntent(app, file);
	}

	private Intent expand(String file) {
		// Saving after expanding is requested only when a file name is given, so expand(null)
		// expands without writing anything.
		return job("EXPAND", file).putExtra(X + "FILES_RES_ID", R.array.track_files)
			.putExtra(X + "TITLES_RES_ID", R.array.track_titles)
			.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
			.putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types)
			.putExtra(X + "SAVE_AFTER_EXPANDING", file != null);
	}

	private static Audio515218_PlaylistManager service() {
		// create() runs the service's onCreate, so it is ready before onHandleIntent is called on
		// it directly.
		return Robolectric.buildIntentService(Audio515218_PlaylistManager.class).create().get();
	}

	private PlaylistStatus run(Intent intent) {
		// The handler runs synchronously on the test thread, so the status read next is already
		// final.
		service().onHandleIntent(intent);
		return readStatus(app);
	}

	@Test
	public void loadHandsOutTheSavedPlaylist() throws Exception {
		// A timestamp one second old is well inside the default maximum age.
		write("saved", System.currentTimeMillis() - 1000);
		assertEquals(FRESH, run(load("saved")));
		assertEquals(asList("PLAYLIST_LOADED pid"), got());
		assertSame(getCurrentPlaylist(), AudioService.playlist);
		assertEquals("pid|Mix|null|null|false|null\nf1|One|d1|audio\nnull|Two|null|null", text(getCurrentPlaylist()));
	}

	@Test
	public void loadWithoutAPlaylistFileLoadsNothing() throws Exception {
		assertEquals(NOT_FOUND, run(load("missing")));
		// An empty file name gives an error broadcast, not the not-found result that a missing
		// file gives.
		assertEquals(ERROR_LOADING, run(load("")));
		assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING"), got());
		Files.write(new File(app.getFilesDir(), "junk").toPath(), "no playlist here".getBytes());
		run(load("junk")); // its status is not specified
		// The third broadcast belongs to the junk file, and only its action is checked.
		assertEquals("PLAYLIST_NOT_LOADED", got().get(2).split(" ")[0]);
		assertNull(getCurrentPlaylist());
	}

	@Test
	public void loadIsStaleOlderThanTheMaximumAgeOrDatedInTheFuture() throws Exception {
		long now = System.currentTimeMillis(), hour = 3600000L;
		write("old", now - 25 * hour);
		write("recent", now - 23 * hour);
		write("future", now + hour);
		// At 25 hours old, the file is past the 24-hour default limit.
		assertEquals(STALE, run(job("LOAD", "old"))); // default: 24 h
		assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), got());
		assertNull(getCurrentPlaylist());
		assertNull(AudioService.playlist);
		assertEquals(STALE, run(job("LOAD", "future")));
		assertEquals(FRESH, run(job("LOAD", "recent")));
		// Raising the limit to 26 hours makes the same 25-hour-old file fresh.
		assertEquals(FRESH, run(job("LOAD", "old").putExtra(X + "MAX_AGE_MILLISECS", 26 * hour)));
		assertEquals(FRESH, run(load("old"))); // 0: never stale
	}

	@Test
	public void expandBuildsTheCurrentPlaylistFromTheTrackArrays() {
		source();
		assertEquals(EXPANDED, run(expand(null)));
		assertEquals(asList("PLAYLIST_EXPANDED src"), got());
		assertSame(getCurrentPlaylist(), AudioService.playlist);
		// The expected tracks come from the R.array resources passed in by expand(), and they
		// follow the source playlist's own fields.
		assertEquals(SOURCE + "\nhttp://radio.example.com:8000/|World Radio|Music from around the world, live.|shoutcast"
			+ "\nhttp://audio.example.com/welcome.mp3|Welcome|A short welcome to the app.|audio"
			+ "\nhttp://live.example.com/stream|Live Stream|A live stream without track details.|stream",
			text(getCurrentPlaylist()));
	}

	@Test
	public void saveWritesTheCurrentPlaylistToItsFile() {
		source().tracks.add(new AudioItem("f", "t", "d", "audio"));
		assertEquals(SAVED, run(job("SAVE", "mine")));
		setCurrentPlaylist(null);
		assertEquals(FRESH, run(load("mine")));
		assertEquals(SOURCE + "\nf|t|d|audio", text(getCurrentPlaylist()));
		assertEquals(asList("PLAYLIST_SAVED null", "PLAYLIST_LOADED src"), got());
	}

	@Test
	public void expandAndSaveFailWithoutAPlaylistOrAName() {
		assertEquals(ERROR_EXPANDING, run(expand(null)));
		assertEquals(ERROR_SAVING, run(job("SAVE", "nothing")));
		source();
		assertEquals(ERROR_SAVING, run(job("SAVE", "")));
		assertEquals(asList("ERROR ERROR_EXPANDING", "ERROR ERROR_SAVING", "ERROR ERROR_SAVING"), got());
	}

	@Test
	public void cancelStopsALoadOrAnExpansion() throws Exception {
		write("saved", System.currentTimeMillis());
		Audio515218_PlaylistManager s = service();
		// The cancel request goes through onStartCommand before the load is handled, so the
		// handler sees it and leaves no current playlist.
		s.onStartCommand(job("CANCEL", null), 0, 1);
		s.onHandleIntent(load("saved"));
		assertEquals(CANCELLED_LOADING, readStatus(app));
		assertNull(getCurrentPlaylist());
		Playlist source = source();
		// A new service instance gets its own cancel request ahead of the expansion, and the
		// source playlist stays current.
		s = service();
		s.onStartCommand(job("CANCEL", null), 0, 1);
		s.onHandleIntent(expand(null));
		assertEquals(CANCELLED_EXPANDING, readStatus(app));
		assertSame(source, getCurrentPlaylist());
		assertEquals(asList("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), got());
	}

	@Test
	public void statusOutlivesTheServiceAndAnswersTheQueries() {
		List<String> seen = new ArrayList<>();
		// Each preference change records the status plus flags: E for expanding, L for loading or
		// expanding, S for saving or expanding.
		OnSharedPreferenceChangeListener watch = (prefs, key) -> seen.add(readStatus(app) + (isExpanding(app) ? " E" : "")
			+ (isLoadingOrExpanding(app) ? " L" : "") + (isSavingOrExpanding(app) ? " S" : ""));
		// The preference file name is the action prefix without its last character.
		app.getSharedPreferences(P.substring(0, P.length() - 1), 0).registerOnSharedPreferenceChangeListener(watch);
		source();
		// The controller is kept so that destroy() can run later, showing that the status survives
		// the service.
		var c = Robolectric.buildIntentService(Audio515218_PlaylistManager.class).create();
		c.get().onHandleIntent(expand(null));
		c.get().onHandleIntent(job("SAVE", "pl"));
		c.get().onHandleIntent(load(""));
		c.destroy();
		// Each job first writes an in-progress status and then its outcome; expanding counts as
		// both loading and saving, but expanded and saved do not.
		assertEquals(asList("EXPANDING E L S", "EXPANDED", "SAVING S", "SAVED", "LOADING L", "ERROR_LOADING"), seen);
		assertEquals(ERROR_LOADING, readStatus(app));
	}

	@Test
	public void anExpandedAndSavedPlaylistLoadsWithTheSameTracks() {
		String file = Audio515218.PLAYLIST_FILE_NAME;
		source();
		// Because expand() is given a file name, it also saves, so the final status is SAVED and
		// not EXPANDED.
		assertEquals(SAVED, run(expand(file)));
		Playlist expanded = getCurrentPlaylist();
		setCurrentPlaylist(null);
		assertEquals(FRESH, run(load(file)));
		assertEquals(text(expanded), text(getCurrentPlaylist()));
		assertEquals(asList("PLAYLIST_EXPANDED src", "PLAYLIST_SAVED null", "PLAYLIST_LOADED src"), got());
	}
}

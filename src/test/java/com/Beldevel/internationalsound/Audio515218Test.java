/*
 * Robolectric tests of the main screen. They cover the track list built from the playlist manager
 * and the track-info dialog it opens for plain, Shoutcast and tagged-file items. launch plays
 * Android's part: it drains started services into Audio515218_PlaylistManager on the test thread
 * and idles the main looper after each one, so tasks posted to the main thread run before the next
 * service. Local HTTP servers from TestSupport stand in for stream hosts, and TestSupport.until
 * waits for work done off the test thread.
 */
package com.Beldevel.internationalsound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio515218Test {

	/**
	 * Launches the screen as the launcher does and runs the playlist services it starts, as Android
	 * would.
	 */
	static Audio515218 launch() {
		final Audio515218 audio = Robolectric.buildActivity(Audio515218.class,
			new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// Keeps going until no started service is left, since handling one intent can start
		// another.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			// onHandleIntent is called directly on the test thread, so each intent is fully
			// handled before the loop continues.
			Robolectric.buildIntentService(Audio515218_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return audio;
	}

	private static List<String> titles(Audio515218 audio) {
		final ListView tracks = audio.findViewById(R.id.tracks);
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < tracks.getCount(); i++) titles.add(tracks.getItemAtPosition(i).toString());
		return titles;
	}

	private static String shown(int viewId) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(viewId)).getText().toString();
	}

	@Before
	public void setUp() {
		// The current playlist is static and outlives a test, so clearing it makes every launch
		// begin from the manager's initial state.
		Audio515218_PlaylistManager.setCurrentPlaylist(null);
	}

	@Test
	public void listsThePlaylistsTracksExpandedFirstThenLoaded() {
		final String[] expected = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.track_titles);
		assertEquals(List.of(expected), titles(launch()));
		// The first launch finds nothing stored, so it builds and writes the playlist and ends at
		// SAVED. The second launch reuses it and reports FRESH, with the same titles both times.
		assertEquals(PlaylistStatus.SAVED, Audio515218_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
		assertEquals(List.of(expected), titles(launch()));
		assertEquals(PlaylistStatus.FRESH, Audio515218_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void aTrackWithNothingToLookUpShowsItsTitleAndDescription() throws Exception {
		final Audio515218 audio = launch();
		final ListView tracks = audio.findViewById(R.id.tracks);
		// Item 2 has nothing to look up, so the dialog shows its stored title and description and
		// an artist line with nothing after the label.
		tracks.performItemClick(null, 2, 2);
		TestSupport.until(() -> audio.showingTrackInfo);
		assertEquals("Live Stream", shown(R.id.track_info_title));
		assertEquals("A live stream without track details.", shown(R.id.track_info_description));
		assertEquals("Artist: ", shown(R.id.track_info_artist));
	}

	@Test
	public void aShoutcastStreamShowsTheServersCurrentSong() throws Exception {
		// The body is comma-separated. The test expects everything after the sixth comma, inner
		// comma included, to be shown as the song: "Artist - Song, Live".
		final HttpServer server = TestSupport.serve(200, "text/html", "<html><body>3,1,5,100,2,128,Artist - Song, Live</body></html>".getBytes());
		try {
			final Audio515218 audio = Robolectric.buildActivity(Audio515218.class).setup().get();
			// requestTrackInfo is called directly rather than through the list, with a URL ending
			// in /;stream.mp3 on the local server.
			audio.requestTrackInfo(new AudioItem(TestSupport.url(server, "/;stream.mp3"), "Radio", "A station", "shoutcast"));
			TestSupport.until(() -> audio.showingTrackInfo);
			assertEquals("Now playing: Artist - Song, Live", shown(R.id.track_info_shoutcast));
			assertEquals("Radio", shown(R.id.track_info_title));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void anAudioFileShowsItsTags() throws Exception {
		final String file = RuntimeEnvironment.getApplication().getFilesDir() + "/song.mp3";
		// The shadow returns these tags for this exact path. Album is left unset, so it reads as
		// empty.
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		final Audio515218 audio = Robolectric.buildActivity(Audio515218.class).setup().get();
		audio.requestTrackInfo(new AudioItem(file, "Song", "A song", "audio"));
		TestSupport.until(() -> audio.showingTrackInfo);
		assertEquals("Artist: The Artist", shown(R.id.track_info_artist));
		// A missing tag still produces its label, with nothing after it.
		assertEquals("Album: ", shown(R.id.track_info_album));
		assertEquals("Year: 1999", shown(R.id.track_info_year));
		assertEquals("Song", shown(R.id.track_info_title));
	}

	@Test
	public void aFailedLookupDropsDialog3AndToastsKeepingOnlyAReturnedPage() throws Exception {
		final String page = "<html><body>Not here</body></html>";
		final HttpServer server = TestSupport.serve(404, "text/html", page.getBytes());
		try {
			final Audio515218 audio = Robolectric.buildActivity(Audio515218.class).setup().get();
			audio.requestTrackInfo(new AudioItem(TestSupport.url(server, "/"), "Radio", "", "shoutcast"));
			// Dialog 3 is already showing while the lookup is still in flight.
			assertTrue(shadowOf(audio).getDialogById(3).isShowing());
			TestSupport.until(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(audio.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			// After the failure the dialog has been removed, not just hidden.
			assertNull(shadowOf(audio).getDialogById(3));
			// The 404 page's body is kept in lastBadHtml, and the track-info dialog never opened.
			assertEquals(page, audio.lastBadHtml);
			assertFalse(audio.showingTrackInfo);

			// No page came back (nothing listens on the port any more): the page kept stays.
			server.stop(0);
			ShadowToast.reset();
			audio.requestTrackInfo(new AudioItem(TestSupport.url(server, "/"), "Radio", "", "shoutcast"));
			// Waiting for the toast confirms the failed request has finished before lastBadHtml is
			// checked.
			TestSupport.until(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(page, audio.lastBadHtml);
		} finally {
			server.stop(0);
		}
	}
}

/*
 * Runs the audio screen. On creation it registers a local receiver for the playlist broadcasts and
 * asks Audio515218_PlaylistManager to load the saved playlist file. A not-loaded answer builds the
 * playlist from the track arrays in res, while any other answer refills the list from the
 * manager's current playlist. Tapping a track shows dialog 3 and looks up the track's info on a
 * new thread, from a Shoutcast status page, from the file's tags, or from the item alone. Each
 * outcome is posted to the main thread, which fills the trackInfo fields and opens dialog 2, or
 * shows a failure toast.
 */
package com.Beldevel.internationalsound;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The audio screen: lists the playlist's tracks, and shows the info of the track chosen.
 */
public class Audio515218 extends Activity {
	/**
	 * The app file the playlist is saved to and loaded from.
	 */
	static final String PLAYLIST_FILE_NAME = "audio_playlist";

	/**
	 * Written by the page-loading thread in ShoutcastInfoListener.onError, so it is volatile.
	 */
	volatile String lastBadHtml;
	/**
	 * These fields hold the values dialog 2 shows. The dialog runnables write them on the main
	 * thread and refreshTrackInfoViews reads them.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set true once dialog 2 is filled and opened, and false when resetTrackInfoDialog drops it.
	 */
	boolean showingTrackInfo;
	/**
	 * The inflated dialog 2 layout. It stays null until prepareTrackInfoDialog inflates it, and
	 * becomes null again after each reset.
	 */
	private View trackInfoView;
	private ArrayAdapter<AudioItem> trackAdapter;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// NOT_LOADED starts building the playlist from res. LOADED and EXPANDED both refill
			// the adapter with whatever getCurrentPlaylist holds when the broadcast arrives.
			if ((Audio515218_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
				expandPlaylist();
			} else {
				// Clearing first keeps a second broadcast from adding the tracks twice.
				trackAdapter.clear();
				trackAdapter.addAll(Audio515218_PlaylistManager.getCurrentPlaylist().tracks);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio);
		trackAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		final ListView trackList = findViewById(R.id.tracks);
		trackList.setAdapter(trackAdapter);
		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				requestTrackInfo(trackAdapter.getItem(position));
			}
		});
		final IntentFilter filter = new IntentFilter(Audio515218_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(Audio515218_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(Audio515218_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		// A filter must list every category an intent carries, so the default category lets
		// broadcasts with it match, such as those AudioCacheSaver.broadcast sends.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load starts, so its answer has a receiver waiting. onDestroy
		// unregisters it so no broadcast reaches a destroyed activity.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audio515218_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/**
	 * No saved playlist: expands the tracks in res into one, and saves it.
	 */
	private void expandPlaylist() {
		// The current playlist becomes this empty one, with the file's id and the app's name,
		// before the expansion starts.
		final Playlist source = new Playlist();
		source.playlistId = PLAYLIST_FILE_NAME;
		source.name = getString(R.string.app_name);
		Audio515218_PlaylistManager.setCurrentPlaylist(source);
		// Each of the four res arrays holds one entry per track, in step. SAVE_AFTER_EXPANDING
		// with FILENAME asks for the result to be written to PLAYLIST_FILE_NAME.
		startService(new Intent(Audio515218_PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, Audio515218_PlaylistManager.class)
			.putExtra("com.Beldevel.internationalsound.PlaylistManager.extra.FILES_RES_ID", R.array.track_files)
			.putExtra("com.Beldevel.internationalsound.PlaylistManager.extra.TITLES_RES_ID", R.array.track_titles)
			.putExtra("com.Beldevel.internationalsound.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.track_descriptions)
			.putExtra("com.Beldevel.internationalsound.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.track_types)
			.putExtra("com.Beldevel.internationalsound.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME)
			.putExtra("com.Beldevel.internationalsound.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
	}

	/**
	 * Shows dialog 3 while the track's info is looked up off the main thread.
	 */
	void requestTrackInfo(final AudioItem item) {
		// Dialog 3 stays up until one of the result runnables removes it.
		showDialog(3);
		// The lookup does network or file input, so it runs on a new thread; each tap starts its
		// own.
		new Thread(new Runnable() {
			@Override
			public void run() {
				lookUpTrackInfo(item);
			}
		}).start();
	}

	/**
	 * Ends on the main thread in dialog 2, or in the failure toast.
	 */
	private void lookUpTrackInfo(final AudioItem item) {
		try {
			// item.type picks the path. "shoutcast" fetches the status page on this thread,
			// "audio" reads the file's tags, and any other type shows only the title and
			// description.
			if ("shoutcast".equals(item.type)) {
				// load returns false on every error, so the toast follows. On success the listener
				// has already posted dialog 2.
				if (!PageLoader.load(item.file, new ShoutcastInfoListener(this, item))) runOnUiThread(new TrackInfoFailureToast(this));
			} else if ("audio".equals(item.type)) {
				// The tags are read on this thread; only the result goes to the main thread.
				final TrackInfo trackInfo = TrackInfo.read(item.file);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new TrackInfoDialogCallback(Audio515218.this, item).onTrackInfo(trackInfo);
					}
				});
			} else {
				runOnUiThread(new PlainTrackInfoDialog(this, item));
			}
		} catch (IOException | RuntimeException e) {
			// Catching RuntimeException too means any failure in the lookup still removes dialog
			// 3, by way of the toast.
			runOnUiThread(new TrackInfoFailureToast(this));
		}
	}

	/**
	 * Shows a Shoutcast server's current song in dialog 2.
	 */
	static void showTrackInfo(final Audio515218 audio, final AudioItem item, final LoadResult lr) {
		audio.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The callback clears trackInfoShoutcast and opens dialog 2. So the song is set
				// afterwards and the open dialog's views are refreshed; in the reverse order the
				// song would show empty.
				new TrackInfoDialogCallback(audio, item).onTrackInfo(null);
				audio.trackInfoShoutcast = lr.song;
				audio.refreshTrackInfoViews();
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// showDialog keeps what this returns for each id, so dialog 2 is built only once until
		// resetTrackInfoDialog removes it.
		if (id == 2) {
			prepareTrackInfoDialog();
			return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, null).create();
		}
		if (id == 3) {
			return new AlertDialog.Builder(this).setMessage(R.string.getting_track_info).create();
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Drops dialog 2 and its views, so that the next one is built anew.
	 */
	void resetTrackInfoDialog() {
		// Dropping the kept dialog makes the next showDialog(2) call onCreateDialog again with a
		// newly inflated view.
		removeDialog(2);
		trackInfoView = null;
		showingTrackInfo = false;
	}

	/**
	 * Makes the views of dialog 2, showing the current values.
	 */
	void prepareTrackInfoDialog() {
		if (trackInfoView == null) trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
		refreshTrackInfoViews();
	}

	/**
	 * Copies the trackInfo fields into the views. Artist, album, year and song pass through format
	 * strings that take the value as argument; title and description are set as they are. Before
	 * inflation it does nothing, and prepareTrackInfoDialog fills the views once it has made them.
	 */
	void refreshTrackInfoViews() {
		if (trackInfoView == null) return;
		((TextView) trackInfoView.findViewById(R.id.track_info_title)).setText(trackInfoTitle);
		((TextView) trackInfoView.findViewById(R.id.track_info_artist)).setText(getString(R.string.track_info_artist, trackInfoArtist));
		((TextView) trackInfoView.findViewById(R.id.track_info_album)).setText(getString(R.string.track_info_album, trackInfoAlbum));
		((TextView) trackInfoView.findViewById(R.id.track_info_year)).setText(getString(R.string.track_info_year, trackInfoYear));
		((TextView) trackInfoView.findViewById(R.id.track_info_shoutcast)).setText(getString(R.string.track_info_shoutcast, trackInfoShoutcast));
		((TextView) trackInfoView.findViewById(R.id.track_info_description)).setText(trackInfoDescription);
	}

	/**
	 * Receives PageLoader's answer on the page-loading thread; showTrackInfo moves the result to
	 * the main thread.
	 */
	static final class ShoutcastInfoListener implements PageLoader.ResultListener {
		final Audio515218 audio;
		final AudioItem item;

		ShoutcastInfoListener(Audio515218 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onResult(LoadResult lr) {
			Audio515218.showTrackInfo(audio, item, lr);
		}

		@Override
		public final void onError(String html, int errorCode) {
			// Only error codes -3 and -1 keep the returned HTML in lastBadHtml; other codes drop it.
			if (errorCode == -3 || errorCode == -1)
				audio.lastBadHtml = html;
		}
	}

	/**
	 * Fills dialog 2 with the read tags for "audio" tracks. For Shoutcast tracks it gets null,
	 * which blanks the tag fields.
	 */
	static final class TrackInfoDialogCallback implements TrackInfoCallback {
		final Audio515218 audio;
		final AudioItem item;

		TrackInfoDialogCallback(Audio515218 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is dismissed before dialog 2 opens.
			audio.removeDialog(3);
			// Resetting first makes dialog 2 rebuild with a new view instead of reusing the last
			// one.
			audio.resetTrackInfoDialog();
			
			audio.trackInfoTitle = item.title;
			if (trackInfo != null)
			{
				audio.trackInfoArtist = trackInfo.artist;
				audio.trackInfoAlbum = trackInfo.album;
				audio.trackInfoYear = trackInfo.year;
			} else {
				// A null result blanks artist, album and year so earlier values don't linger.
				audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
			}
			// Always blank here; for Shoutcast tracks, showTrackInfo sets the song afterwards.
			audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			audio.refreshTrackInfoViews();
			audio.showingTrackInfo = true;
			
			// Inflates the view the reset dropped and fills it with the fields just set, before
			// showDialog asks onCreateDialog for it.
			audio.prepareTrackInfoDialog();
			audio.showDialog(2);
		}
	}

	/**
	 * Opens dialog 2 with only the title and description, for tracks of neither known type.
	 */
	static final class PlainTrackInfoDialog implements Runnable {
		final Audio515218 audio;
		final AudioItem item;

		PlainTrackInfoDialog(Audio515218 audio, AudioItem item) {
			this.audio = audio;
			this.item = item;
		}

		@Override
		public final void run() {
			audio.removeDialog(3);
			audio.resetTrackInfoDialog();
			audio.prepareTrackInfoDialog();
			
			audio.trackInfoTitle = item.title;
			// Without any track details, every field except title and description is blanked.
			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = audio.trackInfoShoutcast = "";
			audio.trackInfoDescription = item.description;
			// The views were inflated before these fields were set, so this refresh is what puts
			// the new values in them.
			audio.refreshTrackInfoViews();
			audio.showingTrackInfo = true;
			
			audio.showDialog(2);
		}
	}

	/**
	 * Posted to the main thread on every lookup failure.
	 */
	static final class TrackInfoFailureToast implements Runnable {
		final Audio515218 audio;
		
		TrackInfoFailureToast(Audio515218 audio) {
			this.audio = audio;
		}

		@Override
		public final void run() {
			// Dismisses dialog 3, then shows a long toast reporting the failure.
			audio.removeDialog(3);
			Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}

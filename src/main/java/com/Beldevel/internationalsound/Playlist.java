/*
 * Holds a playlist in memory and converts it to and from a flat properties layout. PlaylistLoader
 * either fills its Properties from a Playlist and stores them, or loads them, after which the
 * Playlist constructor rebuilds the object. Tracks use numbered keys track.N.*. PlaylistExpander
 * builds a new playlist from four parallel arrays. Both helpers keep a volatile state that a
 * cancel can change from another thread.
 */
package com.Beldevel.internationalsound;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Properties;

/**
 * The audio screen's playlist: its id, name, the settings an expansion carries over, and its
 * tracks. PlaylistLoader keeps it in an app file as plain text (a properties file).
 */
final class Playlist {
	String playlistId;
	String name;
	String tempPlaylistDirectory;
	String playlistEncoding;
	boolean copyHttpIfAllHttp;
	String specialPlaylistSource;
	final ArrayList<AudioItem> tracks = new ArrayList<>();

	Playlist() {
	}

	/**
	 * The playlist that the loader read.
	 */
	Playlist(final PlaylistLoader loader, final Context context) {
		final Properties p = loader.properties;
		playlistId = p.getProperty("id");
		name = p.getProperty("name");
		tempPlaylistDirectory = p.getProperty("tempPlaylistDirectory");
		playlistEncoding = p.getProperty("playlistEncoding");
		// A missing key parses as false.
		copyHttpIfAllHttp = Boolean.parseBoolean(p.getProperty("copyHttpIfAllHttp"));
		specialPlaylistSource = p.getProperty("specialPlaylistSource");
		// The first index without a title ends the list. For three saved tracks, indices 0 to 2
		// are read and index 3 stops the loop; other missing keys come back as null.
		for (int i = 0; p.containsKey("track." + i + ".title"); i++)
			tracks.add(new AudioItem(p.getProperty("track." + i + ".file"), p.getProperty("track." + i + ".title"),
				p.getProperty("track." + i + ".description"), p.getProperty("track." + i + ".type")));
	}

	/**
	 * Loads a playlist file (PlaylistLoader()) or saves a playlist to one (PlaylistLoader(Playlist)).
	 */
	static final class PlaylistLoader {
		enum LoadState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

		/**
		 * Volatile, so a state set on one thread is seen on others.
		 */
		volatile LoadState state = LoadState.PENDING;
		/**
		 * When the playlist was saved, in milliseconds.
		 */
		long timestamp;
		final Properties properties = new Properties();

		PlaylistLoader() {
		}

		PlaylistLoader(final Playlist playlist) {
			put("id", playlist.playlistId);
			put("name", playlist.name);
			put("tempPlaylistDirectory", playlist.tempPlaylistDirectory);
			put("playlistEncoding", playlist.playlistEncoding);
			put("copyHttpIfAllHttp", Boolean.toString(playlist.copyHttpIfAllHttp));
			put("specialPlaylistSource", playlist.specialPlaylistSource);
			for (int i = 0; i < playlist.tracks.size(); i++) {
				final AudioItem track = playlist.tracks.get(i);
				put("track." + i + ".file", track.file);
				// A null title is written as empty, so its key exists and the read loop doesn't
				// stop at this track.
				put("track." + i + ".title", track.title == null ? "" : track.title);
				put("track." + i + ".description", track.description);
				put("track." + i + ".type", track.type);
			}
		}

		private void put(final String key, final String value) {
			// A null value leaves the key out, since Properties rejects null values.
			if (value != null) properties.setProperty(key, value);
		}

		boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/**
		 * A file without a timestamp holds no playlist: the state is then FAILED.
		 */
		void load(final Context context, final String fileName) throws IOException {
			state = LoadState.RUNNING;
			try (InputStream in = context.openFileInput(fileName)) {
				properties.load(in);
			}
			try {
				// parseLong(null) also throws NumberFormatException, so a file without the key
				// ends FAILED.
				timestamp = Long.parseLong(properties.getProperty("timestamp"));
				finish(LoadState.FINISHED);
			} catch (NumberFormatException e) {
				finish(LoadState.FAILED);
			}
		}

		void save(final Context context, final String fileName) throws IOException {
			state = LoadState.RUNNING;
			// Set just before writing, so it reads back as the save time.
			timestamp = System.currentTimeMillis();
			properties.setProperty("timestamp", Long.toString(timestamp));
			try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
				properties.store(out, null);
			}
			finish(LoadState.FINISHED);
		}

		/**
		 * A cancel that came in meanwhile stands.
		 */
		private void finish(final LoadState result) {
			// A cancel during save leaves CANCELLED, even though the file was written.
			if (!isCancelled()) state = result;
		}
	}

	/**
	 * Builds a playlist with the given id and name from the screen's track arrays.
	 */
	static final class PlaylistExpander {
		enum ExpandState { PENDING, RUNNING, CANCELLED, FINISHED }

		volatile ExpandState state = ExpandState.PENDING;
		/**
		 * These settings reach the playlist only through build, so they must be set before it.
		 */
		String tempPlaylistDirectory;
		String playlistEncoding;
		boolean copyHttpIfAllHttp;
		String specialPlaylistSource;
		private final Playlist playlist = new Playlist();

		PlaylistExpander(final String playlistId, final String name) {
			playlist.playlistId = playlistId;
			playlist.name = name;
		}

		/**
		 * One track for each entry; the four arrays are in step.
		 */
		PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
			state = ExpandState.RUNNING;
			// A cancel stops adding between tracks. titles, descriptions and types must be at
			// least as long as files.
			for (int i = 0; i < files.length && !isCancelled(); i++)
				playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
			return this;
		}

		/**
		 * The playlist, or null when cancelled or without tracks.
		 */
		Playlist build() {
			// An empty track list counts as no playlist.
			if (isCancelled() || playlist.tracks.isEmpty()) return null;
			playlist.tempPlaylistDirectory = tempPlaylistDirectory;
			playlist.playlistEncoding = playlistEncoding;
			playlist.copyHttpIfAllHttp = copyHttpIfAllHttp;
			playlist.specialPlaylistSource = specialPlaylistSource;
			state = ExpandState.FINISHED;
			return playlist;
		}

		void cancel() {
			// The volatile state lets addTracks on another thread see this before its next track.
			state = ExpandState.CANCELLED;
		}

		boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}
	}
}

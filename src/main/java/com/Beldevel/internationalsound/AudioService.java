package com.Beldevel.internationalsound;

/**
 * Stand-in for the app's audio player, which this code base doesn't hold: its playlist hooks keep
 * the playlist they are handed and do nothing more.
 */
final class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(final Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(final Playlist expanded) {
		playlist = expanded;
	}
}

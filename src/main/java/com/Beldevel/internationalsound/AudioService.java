/*
 * Keeps in a volatile static field the last playlist handed to either hook; loading and expanding
 * both just replace it.
 */
package com.Beldevel.internationalsound;

/**
 * Stand-in for the app's audio player, which this code base doesn't hold: its playlist hooks keep
 * the playlist they are handed and do nothing more.
 */
final class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(final Playlist handed) {
		playlist = handed;
	}

	static void onPlaylistExpanded(final Playlist handed) {
		playlist = handed;
	}
}

/*
 * Pairs the fetched status page with the song field parsed from it.
 */
package com.Beldevel.internationalsound;

/**
 * A page that PageLoader fetched, and the current song read from it.
 */
final class LoadResult {
	final String html;
	final String song;

	LoadResult(final String html, final String song) {
		this.html = html;
		this.song = song;
	}
}

/*
 * Reads an audio source's artist, album and year tags into an immutable value. Absent tags become
 * empty strings, and a source with no tags at all becomes null.
 */
package com.Beldevel.internationalsound;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of an audio file or URL.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	TrackInfo(final String artist, final String album, final String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags with MediaMetadataRetriever; null when there are none. A source that can't be
	 * read throws.
	 */
	static TrackInfo read(final String source) throws IOException {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(source, new HashMap<String, String>());
			final String artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
			final String album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
			final String year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
			// The concatenation is empty only if all three tags are. Artist "The Artist", album ""
			// and year "1999" give a TrackInfo, while three "" give null.
			return (artist + album + year).isEmpty() ? null : new TrackInfo(artist, album, year);
		} finally {
			// Runs even when setDataSource throws, so the retriever is released on every path.
			retriever.release();
		}
	}

	/**
	 * A missing tag reads as "".
	 */
	private static String tag(final MediaMetadataRetriever retriever, final int key) {
		final String value = retriever.extractMetadata(key);
		return value == null ? "" : value;
	}
}

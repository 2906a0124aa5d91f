/*
 * An immutable track record that Playlist reads and writes and the track list displays.
 */
package com.Beldevel.internationalsound;

/**
 * A track: its file or URL, title, description and type ("shoutcast" for a Shoutcast stream,
 * "audio" for an audio file or URL whose tags can be read).
 */
final class AudioItem {
	final String file;
	final String title;
	final String description;
	final String type;

	/**
	 * Any field may be null. Playlist writes a null title as an empty one and leaves other null
	 * fields out.
	 */
	AudioItem(final String file, final String title, final String description, final String type) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/**
	 * The title, as the track list shows it.
	 */
	@Override
	public String toString() {
		return title;
	}
}

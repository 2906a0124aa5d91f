/*
 * A single-method callback through which a tag lookup delivers its result.
 */
package com.Beldevel.internationalsound;

interface TrackInfoCallback {
	/**
	 * trackInfo is null when no tags could be read.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}

package com.Beldevel.internationalsound;

final class Audio515218$17 implements TrackInfoCallback {
	final Audio515218 audio;
	final AudioItem item;

	Audio515218$17(Audio515218 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is dismissed before dialog 2 opens.
		audio.removeDialog(3);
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
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		
		audio.prepareTrackInfoDialog();
		audio.showDialog(2);
	}
}

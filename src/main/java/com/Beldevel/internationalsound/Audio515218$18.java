package com.Beldevel.internationalsound;

final class Audio515218$18 implements Runnable {
	final Audio515218 audio;
	final AudioItem item;

	Audio515218$18(Audio515218 audio, AudioItem item) {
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
		audio.refreshTrackInfoViews();
		audio.showingTrackInfo = true;
		
		audio.showDialog(2);
	}
}

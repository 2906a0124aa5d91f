package com.Beldevel.internationalsound;

final class Audio515218$16 implements PageLoader.ResultListener {
	final Audio515218 audio;
	final AudioItem item;

	Audio515218$16(Audio515218 audio, AudioItem item) {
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

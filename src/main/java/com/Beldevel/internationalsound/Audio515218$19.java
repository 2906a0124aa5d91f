package com.Beldevel.internationalsound;

import android.widget.Toast;

final class Audio515218$19 implements Runnable {
	final Audio515218 audio;
	
	Audio515218$19(Audio515218 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Dismisses dialog 3, then shows a long toast reporting the failure.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

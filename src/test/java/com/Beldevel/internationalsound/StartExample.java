/*
 * Launches the audio screen through Audio515218Test.launch and prints each entry of its track
 * list, one per line.
 */
package com.Beldevel.internationalsound;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example, run on its own (mvn test -Dtest=StartExample): launches the audio screen under
 * Robolectric as the launcher does, runs the services it starts as Android would, and prints the
 * titles it lists.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() {
		// getItemAtPosition yields the adapter's items, so each printed line is that item's
		// toString.
		final ListView tracks = Audio515218Test.launch().findViewById(R.id.tracks);
		for (int i = 0; i < tracks.getCount(); i++) System.out.println(tracks.getItemAtPosition(i));
	}
}

/*
 * Launches the Audio57356 screen through Host and checks what it shows before anything plays: the
 * toolbar title, one row per entry of the track title and description arrays, play shown and pause
 * hidden, the empty now-playing texts, one view in the ad area and the toolbar menu items. A
 * second test picks go-to-current-track with nothing playing and reads the toast.
 */
package com.velsafen.ajmal.adan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	@After
	public void tearDown() throws Exception
	{
		// @After runs even when the test fails, so a failed assertion still leaves Host reset
		// before the next test.
		Host.reset();
	}

	/**
	 * Reads a TextView's text under root; a missing id or a view of another type throws rather
	 * than giving null.
	 */
	private static String text(View root, int id)
	{
		return ((TextView)root.findViewById(id)).getText().toString();
	}

	/** The screen opens with its title, a row per track, the controls, the ad area and the menu. */
	@Test
	public void opensWithTracksControlsAndMenu()
	{
		Audio57356 screen = new Host().launch(new Intent().putExtra("fromNotification", true));

		Toolbar toolbar = (Toolbar)screen.findViewById(R.id.toolbar);
		assertEquals("Adan", toolbar.getTitle().toString());
		RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
		String[] titles = screen.getResources().getStringArray(R.array.Audio57356_track_titles);
		String[] descriptions = screen.getResources().getStringArray(R.array.Audio57356_track_descriptions);
		assertEquals(titles.length, list.getAdapter().getItemCount());
		for (int i = 0; i < titles.length; i++) {
			// findViewByPosition finds only rows that are laid out, so this loop needs every track
			// to fit on the screen.
			View row = list.getLayoutManager().findViewByPosition(i);
			assertEquals(titles[i], text(row, R.id.title));
			assertEquals(descriptions[i], text(row, R.id.description));
		}
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		for (int id : new int[]{R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
			assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
		}
		assertEquals("No track", text(screen.getWindow().getDecorView(), R.id.track_title));
		assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
		// The AdManager shown adds its banner only when the ad area is empty, so repeated calls
		// still leave exactly one view.
		assertEquals(1, ((LinearLayout)screen.findViewById(R.id.contentAdLayout)).getChildCount());

		Menu menu = toolbar.getMenu();
		for (int id : new int[]{R.id.share, R.id.goto_current_track, R.id.stop, R.id.shuffle_mode_on, R.id.repeat_mode_all}) {
			assertNotNull(menu.findItem(id));
		}
		// without a saved playlist there is nothing to refresh
		assertNull(menu.findItem(R.id.refresh));
	}

	/** Going to the current track shows the code's toast. */
	@Test
	public void gotoCurrentTrackShowsToast()
	{
		Audio57356 screen = new Host().launch(null);

		screen.onOptionsItemSelected(((Toolbar)screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.goto_current_track));

		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}
}

/*
 * Checks the screen the launcher opens: the drawer lists the menuItems strings in order, the
 * header shows today's date, the schedule is an expandable list and the action bar is visible.
 */
package org.android.tvprogpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.format.DateFormat;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;

public class StartTest extends AppCase {
	@Test
	public void launcherStartsTheMainScreen() throws Exception {
		TvProgram activity = start();
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		String[] titles = activity.getResources().getStringArray(R.array.menuItems);
		// The count of four is fixed apart from the array, so adding a menu entry means changing
		// both.
		assertEquals(4, drawer.getAdapter().getCount());
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], drawer.getAdapter().getItem(i));
		assertEquals(DateFormat.format("EEEE, dd MMMM yyyy", Calendar.getInstance()).toString(),
				((TextView) activity.findViewById(R.id.calend_view)).getText().toString());
		assertTrue(activity.findViewById(R.id.main_schedule_list) instanceof ExpandableListView);
		assertTrue(activity.getSupportActionBar().isShowing());
	}
}

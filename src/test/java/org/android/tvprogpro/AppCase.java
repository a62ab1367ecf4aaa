/*
 * Base for the Robolectric tests. Before each test it creates a temporary folder and serves it
 * over HTTP on a free loopback port through FeedServer. It then routes the JVM's plain-HTTP
 * traffic there through the http.proxyHost and http.proxyPort properties, so the folder answers
 * each URL the app fetches, by path. After each test the server is stopped. Helpers seed channels
 * and schedules through the content resolver and launch TvProgram from its launch intent. They
 * also read the schedule list back as "kk:mm name" strings, which row builds and assertRows
 * compares, polling the main looper until the asynchronous load has filled the list.
 */
package org.android.tvprogpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import feed.FeedServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Points the app's feed at an in-process FeedServer, and starts TvProgram as the launcher does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	/**
	 * Epoch seconds, taken once when the class is initialised rather than per test, so offsets
	 * such as NOW - 3600 are relative to that moment.
	 */
	static final long NOW = System.currentTimeMillis() / 1000;
	Path folder;
	HttpServer server;

	@Before
	public void startFeed() throws Exception {
		// A fresh folder per test, so feed files written by one test are never served to another.
		folder = Files.createTempDirectory("feed");
		// Port 0 lets the system choose a free port; the actual port is read back from getAddress.
		server = FeedServer.start(folder, 0);
		// Java's URL connections send plain http requests to this proxy whatever host they name,
		// so SyncTest can redirect a single request by changing only the port.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	@After
	public void stopFeed() {
		// Delay 0 stops the server at once; the temporary folder is left on disk.
		server.stop(0);
	}

	/** Stores a channel whose programmes, named by the channel and their index, start at the given seconds. */
	static void insertChannel(String name, long... times) {
		// The channel goes in first because each schedule row needs the id the provider assigns,
		// read from the last path segment of the returned URI.
		ContentValues values = new ContentValues();
		values.put(TvTables.ChannelTable.NAME, name);
		values.put(TvTables.ChannelTable.IMAGE, "");
		Uri channel = RuntimeEnvironment.getApplication().getContentResolver()
				.insert(TvTables.ChannelTable.CHANNELS_CONTENT_URI, values);
		long id = Long.parseLong(channel.getLastPathSegment());
		// Names count from 0 in argument order, so insertChannel("A", t1, t2) stores "A 0" at t1
		// and "A 1" at t2.
		int i = 0;
		for (long time : times) {
			values = new ContentValues();
			values.put(TvTables.ScheduleTable.CHANNEL_ID, id);
			values.put(TvTables.ScheduleTable.NAME, name + " " + (i++));
			values.put(TvTables.ScheduleTable.TIME, time);
			RuntimeEnvironment.getApplication().getContentResolver()
					.insert(TvTables.ScheduleTable.SCHEDULES_CONTENT_URI, values);
		}
	}

	TvProgram start() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// setup drives the activity through create, start, post-create, resume and visible, as a
		// real launch would.
		return Robolectric.buildActivity(TvProgram.class, launch).setup().get();
	}

	static AlarmManager alarms() {
		return (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static void drawer(TvProgram activity, int item) {
		// The tests use drawer index 0 to sync, 1 to toggle reminders, 2 for preferences and 3 to
		// exit.
		shadowOf((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(item);
	}

	/** A sync has shown its dialog and dismissed it. */
	static boolean synced() {
		// Returns false when no dialog has been shown yet; any dismissed dialog counts, so callers
		// rely on the sync dialog being the latest one.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && !dialog.isShowing();
	}

	/** Waits until the group's rows, each "kk:mm name", are the expected ones. */
	static void assertRows(TvProgram activity, final int group, String... expected) throws Exception {
		final ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.main_schedule_list);
		final List<String> rows = Arrays.asList(expected);
		// If polling times out, assertEquals runs once more so the failure shows expected and
		// actual rows instead of just "timed out".
		try {
			waitFor(() -> rows.equals(rows(list, group)));
		} catch (AssertionError e) {
			assertEquals(rows, rows(list, group));
		}
	}

	static List<String> rows(ExpandableListView list, int group) {
		List<String> rows = new ArrayList<String>();
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// A missing group gives an empty list, so assertRows with no expected rows passes when the
		// group is absent or empty.
		if (group >= adapter.getGroupCount())
			return rows;
		for (int i = 0; i < adapter.getChildrenCount(group); i++) {
			// Builds each child view fresh, without a convertView, so rows are read even for a
			// collapsed group that is not on screen.
			View row = adapter.getChildView(group, i, false, null, list);
			rows.add(((TextView) row.findViewById(R.id.time_text)).getText() + " "
					+ ((TextView) row.findViewById(R.id.desc_text)).getText());
		}
		return rows;
	}

	/** Seconds at the given time on the day that is offset days from today. */
	static long at(int offset, int hour, int minute) {
		// In the default time zone, at(1, 0, 30) is 00:30 tomorrow.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, offset);
		return at(day, hour, minute);
	}

	static long at(Calendar day, int hour, int minute) {
		// Cloning leaves the caller's Calendar unchanged; milliseconds are not reset, and the
		// division by 1000 drops them.
		Calendar c = (Calendar) day.clone();
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		return c.getTimeInMillis() / 1000;
	}

	static String row(long time, String name) {
		// Seconds become the milliseconds that DateFormat expects, and the pattern matches the
		// list's time column so whole rows can be compared as strings.
		return DateFormat.format("kk:mm", time * 1000) + " " + name;
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 500 tries 10 ms apart, about five seconds; each try first runs every task due on
		// the paused main looper.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call())
				return;
			Thread.sleep(10);
		}
		// One final check, so a condition that becomes true during the last sleep still passes.
		assertTrue("timed out", done.call());
	}
}

/*
 * Checks loading the schedule feed over HTTP. writeChannels puts an XML feed at FEED in the served
 * folder, and a sync runs at launch, from drawer item 0, or through LoaderService started by the
 * weekly alarm. Channel and schedule names are then read back from the provider. It also covers
 * replacing stored data, channel logos loaded on background threads, an unreachable server and the
 * service's notifications.
 */
package org.android.tvprogpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

public class SyncTest extends AppCase {
	static final String FEED = "root/informer/xml/all/week/wday";
	/**
	 * Start of each channel's first programme in the last written feed, in epoch seconds as the
	 * app stores it.
	 */
	long start;

	/** An indented feed of the given channels, each with three programmes a minute apart from start, which is today. */
	void writeChannels(String... channels) throws Exception {
		// Midnight or 100 minutes ago, whichever is later, so every programme stays on today; the
		// timestamps written are an hour earlier, so a start of 12:00 is written as 11:00, 11:01
		// and 11:02.
		start = Math.max(at(0, 0, 0), NOW - 6000);
		StringBuilder xml = new StringBuilder("<tv>");
		for (String channel : channels) {
			// Logo requests go through the proxy with the path /<name>.png, so a file <name>.png
			// in the folder is served, and a missing one gets 404.
			xml.append("\n <channel name=\"" + channel + "\" image=\"http://logos/" + channel + ".png\">");
			// SyncTask adds an hour to each timestamp.
			for (int i = 0; i < 3; i++)
				xml.append("\n  <p timestamp=\"" + (start - 3600 + i * 60) + "\">" + channel + " " + i + "</p>");
			xml.append("\n </channel>");
		}
		Path file = folder.resolve(FEED);
		Files.createDirectories(file.getParent());
		Files.write(file, xml.append("</tv>").toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Joins one column over every row in the provider's default order, each followed by a comma,
	 * such as "One,Two,"; an empty table gives "".
	 */
	static String stored(Uri uri, String column) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
		StringBuilder values = new StringBuilder();
		while (c.moveToNext())
			values.append(c.getString(c.getColumnIndex(column))).append(',');
		c.close();
		return values.toString();
	}

	@Test
	public void syncLoadsTheFeedIntoTheListAndReplacesIt() throws Exception {
		writeChannels("One", "Two");
		// Only Two has a logo file at first, so One's logo request gets 404.
		Files.copy(Paths.get("src/main/res/drawable/ic_tv_notif.png"), folder.resolve("Two.png"));
		TvProgram activity = start();
		waitFor(() -> synced());
		assertEquals("One,Two,", stored(TvTables.ChannelTable.CHANNELS_CONTENT_URI, "name"));
		// The programmes come back interleaved across channels by start time, not grouped by
		// channel.
		assertEquals("One 0,Two 0,One 1,Two 1,One 2,Two 2,",
				stored(TvTables.ScheduleTable.SCHEDULES_CONTENT_URI, "name"));
		assertRows(activity, 1, row(start, "Two 0"), row(start + 60, "Two 1"), row(start + 120, "Two 2"));
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.main_schedule_list);
		// Waits until the second visible row, Two's group, has drawn its logo.
		waitFor(() -> list.getChildCount() > 1
				&& ((ImageView) list.getChildAt(1).findViewById(R.id.chan_logo)).getDrawable() != null);
		// A row recycled for another channel keeps that channel's logo when the earlier one's download ends later.
		Files.copy(Paths.get("src/main/res/drawable/drawer_shadow.png"), folder.resolve("One.png"));
		// Group 1's row is reused as the convertView, first for group 0 and then for group 1
		// again, as list recycling would do.
		View row = list.getChildAt(1);
		ImageView logo = (ImageView) row.findViewById(R.id.chan_logo);
		Drawable before = logo.getDrawable();
		Drawable current;
		// A socket with a backlog of one that answers only when the test writes, holding One's
		// logo download open.
		try (ServerSocket late = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// The proxy points here only for One's logo request, and switches back to the feed
			// server once that connection is accepted.
			System.setProperty("http.proxyPort", "" + late.getLocalPort());
			list.getExpandableListAdapter().getGroupView(0, false, row, list);
			try (Socket socket = late.accept()) {
				System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
				// Binding Two to the same row starts Two's load, which finishes first and changes
				// the drawable.
				list.getExpandableListAdapter().getGroupView(1, false, row, list);
				waitFor(() -> logo.getDrawable() != before);
				current = logo.getDrawable();
				BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				while (!request.readLine().isEmpty());
				socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				// Completes One's download late, with a valid image.
				socket.getOutputStream().write(Files.readAllBytes(folder.resolve("One.png")));
			}
		}
		// Waits until no thread whose class name ends in $ImageLoader is left, so the late One
		// result has been handled before the check.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(thread -> thread.getClass().getName().endsWith("$ImageLoader")));
		// The row still shows Two's logo, proving the late One image was not applied to it.
		assertSame(current, logo.getDrawable());

		// A feed with a single channel; the resync from drawer item 0 replaces all stored channels
		// and schedules, which leaves group 1 empty.
		writeChannels("Three");
		drawer(activity, 0);
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		waitFor(() -> !progress.isShowing());
		assertEquals("Three,", stored(TvTables.ChannelTable.CHANNELS_CONTENT_URI, "name"));
		assertEquals("Three 0,Three 1,Three 2,", stored(TvTables.ScheduleTable.SCHEDULES_CONTENT_URI, "name"));
		assertRows(activity, 0, row(start, "Three 0"), row(start + 60, "Three 1"), row(start + 120, "Three 2"));
		assertRows(activity, 1);
	}

	@Test
	public void unreachableFeedKeepsTheStoredChannels() throws Exception {
		// Time 1 is one second after the epoch; any stored row will do here.
		insertChannel("Kept", 1L);
		TvProgram activity = start();
		// With the server stopped, requests to the proxy port fail to connect.
		server.stop(0);
		drawer(activity, 0);
		waitFor(() -> synced());
		assertEquals("Kept,", stored(TvTables.ChannelTable.CHANNELS_CONTENT_URI, "name"));
		assertEquals("Kept 0,", stored(TvTables.ScheduleTable.SCHEDULES_CONTENT_URI, "name"));
		// The weekly reload ends with no "loaded" notification.
		LoaderService service = Robolectric.buildService(LoaderService.class).create().get();
		// Called directly with a null intent and startId 1.
		service.onStartCommand(null, 0, 1);
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void weeklyAlarmStartsLoaderService() throws Exception {
		insertChannel("Old");
		start();
		// The feed is written after start, so only the service's reload loads it.
		writeChannels("One", "Two");
		// getNextScheduledAlarm removes the alarm it returns; the weekly reload repeats every
		// seven days from a time in the future.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms()).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.getIntervalMs());
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
		alarm.operation.send();
		// Sending the PendingIntent only records the service intent, so the test builds
		// LoaderService from it and calls onStartCommand itself.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		LoaderService service = Robolectric.buildService(LoaderService.class, started).create().get();
		service.onStartCommand(started, 0, 1);
		NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// While loading, notification 2 shows str_load; once the service stops itself that
		// notification is gone and notification 0 shows str_loaded.
		assertEquals(service.getString(R.string.str_load),
				shadowOf(shadowOf(notifications).getNotification(2)).getContentTitle());
		waitFor(() -> shadowOf(service).isStoppedBySelf());
		assertEquals("One,Two,", stored(TvTables.ChannelTable.CHANNELS_CONTENT_URI, "name"));
		assertNull(shadowOf(notifications).getNotification(2));
		assertEquals(service.getString(R.string.str_loaded),
				shadowOf(shadowOf(notifications).getNotification(0)).getContentTitle());
	}
}

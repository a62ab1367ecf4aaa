/*
 * Drives TvProgram's main screen over schedules seeded directly into the provider. It checks which
 * rows a day shows under the list_mode and shift_mode preferences, and how the header buttons step
 * through the days. It also covers the preferences screen and its result, the item dialog's
 * search, watch and reminder actions, and reminder alarms and notifications. VideoActivity
 * playback and exit complete it. Each test seeds data before start() so the first load sees it,
 * then changes preferences or clicks views and waits on the rows.
 */
package org.android.tvprogpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.text.format.DateFormat;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

public class ScheduleTest extends AppCase {
	static String header(TvProgram activity) {
		return ((TextView) activity.findViewById(R.id.calend_view)).getText().toString();
	}

	/**
	 * The group is expanded first, because getFlatListPosition only finds children of expanded
	 * groups; the flat position then reaches the app as a child click.
	 */
	static void tap(TvProgram activity, int group, int child) {
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.main_schedule_list);
		list.expandGroup(group);
		list.performItemClick(null, list.getFlatListPosition(
				ExpandableListView.getPackedPositionForChild(group, child)), 0);
	}

	@Test
	public void dayListFollowsListAndShiftModes() throws Exception {
		// With list_mode set, the day shows every programme dated today, including those already
		// over, but not yesterday's noon or tomorrow's 00:30.
		prefs().edit().putBoolean("list_mode", true).commit();
		insertChannel("A", at(-1, 12, 0), at(0, 0, 30), at(0, 12, 0), at(1, 0, 30));
		TvProgram activity = start();
		assertRows(activity, 0, row(at(0, 0, 30), "A 1"), row(at(0, 12, 0), "A 2"));
		// shift_mode is read on the next reload, which a header click triggers; the day then
		// starts after midnight, so today's 00:30 drops out and tomorrow's 00:30 joins.
		prefs().edit().putBoolean("shift_mode", true).commit();
		activity.findViewById(R.id.calend_view).performClick();
		assertRows(activity, 0, row(at(0, 12, 0), "A 2"), row(at(1, 0, 30), "A 3"));
	}

	@Test
	public void withoutListModeOnlyWhatIsStillOnShowsAndStartedIsRed() throws Exception {
		long midnight = at(0, 0, 0);
		// The middle start is clamped to midnight so it stays today even in the first hour after
		// midnight; the last start is 23:59:59 today.
		insertChannel("A", NOW - 3 * 3600, Math.max(midnight, NOW - 3600), midnight + 86399);
		TvProgram activity = start();
		// Without list_mode, A 0 is left out because A 1 started after it, while A 1 is still on
		// and A 2 is yet to come.
		assertRows(activity, 0, row(Math.max(midnight, NOW - 3600), "A 1"), row(midnight + 86399, "A 2"));
		ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.main_schedule_list);
		// The programme already on is drawn red and the one still to come green.
		assertEquals(Color.RED, ((TextView) list.getExpandableListAdapter().getChildView(0, 0, false, null, list)
				.findViewById(R.id.time_text)).getCurrentTextColor());
		assertEquals(Color.GREEN, ((TextView) list.getExpandableListAdapter().getChildView(0, 1, true, null, list)
				.findViewById(R.id.time_text)).getCurrentTextColor());
	}

	@Test
	public void forwardAndBackStepTheDayWithinTheWeek() throws Exception {
		prefs().edit().putBoolean("list_mode", true).commit();
		Calendar next = Calendar.getInstance();
		// roll changes only the day of the week and wraps within the current week, so on the
		// week's last day next lands six days back, matching how forward steps.
		next.roll(Calendar.DAY_OF_WEEK, true);
		insertChannel("A", at(0, 12, 0), at(next, 12, 0));
		TvProgram activity = start();
		String today = header(activity);
		assertRows(activity, 0, row(at(0, 12, 0), "A 0"));
		activity.findViewById(R.id.forward).performClick();
		assertEquals(DateFormat.format("EEEE, dd MMMM yyyy", next).toString(), header(activity));
		assertRows(activity, 0, row(at(next, 12, 0), "A 1"));
		activity.findViewById(R.id.back).performClick();
		assertEquals(today, header(activity));
		assertRows(activity, 0, row(at(0, 12, 0), "A 0"));
		// Seven steps cycle through every day of the week back to today, showing that stepping
		// wraps rather than running on.
		for (int i = 0; i < 7; i++)
			activity.findViewById(R.id.forward).performClick();
		assertEquals(today, header(activity));
		activity.findViewById(R.id.forward).performClick();
		// After stepping off today, a click on the header returns to today.
		activity.findViewById(R.id.calend_view).performClick();
		assertEquals(today, header(activity));
		assertRows(activity, 0, row(at(0, 12, 0), "A 0"));
	}

	@Test
	public void preferencesSetTheSummaryAndReloadTheList() throws Exception {
		insertChannel("A", at(1, 0, 30));
		TvProgram activity = start();
		drawer(activity, 2);
		// Robolectric only records the started intent, so the test builds SetPrefs itself from it.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		SetPrefs prefsActivity = Robolectric.buildActivity(SetPrefs.class, request.intent).setup().get();
		assertEquals(3, prefsActivity.getPreferenceScreen().getPreferenceCount());
		ListPreference internet = (ListPreference) prefsActivity.findPreference("internet_mode");
		// Before a value is chosen the summary is the generic text; afterwards it is the matching
		// pref_array_strings entry, here index 2 for value "2".
		assertEquals(prefsActivity.getString(R.string.summary_internet_preference), internet.getSummary());
		internet.setValue("2");
		assertEquals(prefsActivity.getResources().getStringArray(R.array.pref_array_strings)[2], internet.getSummary());
		// Changing internet_mode leaves the result cancelled, while checking shift_mode sets
		// RESULT_OK.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(prefsActivity).getResultCode());
		((CheckBoxPreference) prefsActivity.findPreference("shift_mode")).setChecked(true);
		assertEquals(Activity.RESULT_OK, shadowOf(prefsActivity).getResultCode());
		// Returning RESULT_OK reloads the list with shift_mode on, so tomorrow's 00:30 now shows
		// in group 0.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertRows(activity, 0, row(at(1, 0, 30), "A 0"));
	}

	@Test
	public void itemDialogSearchesWatchesAndSetsReminders() throws Exception {
		// later is 23:59:59 today, so it has not started yet; started is an hour ago, or midnight,
		// so it is already on.
		long later = at(0, 0, 0) + 86399, started = Math.max(at(0, 0, 0), NOW - 3600);
		insertChannel("A", started);
		insertChannel("B", later);
		TvProgram activity = start();
		// Channels become groups in insertion order, so B is group 1.
		assertRows(activity, 1, row(later, "B 0"));
		tap(activity, 1, 0);
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.array_options)),
				Arrays.asList(shadowOf(options).getItems()));

		// Item 0 searches for the programme name. With internet_mode unset nothing starts, with
		// "1" it sends a web-search intent, and with "2" it opens a search URL in which "B 0"
		// becomes B%200.
		shadowOf(options).clickOnItem(0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		prefs().edit().putString("internet_mode", "1").commit();
		shadowOf(options).clickOnItem(0);
		Intent search = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
		assertEquals("B 0", search.getStringExtra(SearchManager.QUERY));
		prefs().edit().putString("internet_mode", "2").commit();
		shadowOf(options).clickOnItem(0);
		assertEquals(Uri.parse("http://yandex.ru/yandsearch?text=B%200"), shadowOf(activity).getNextStartedActivity().getData());

		// Item 1 opens VideoActivity on the channel's stream address, which ends in 2 for B, the
		// second channel inserted.
		shadowOf(options).clickOnItem(1);
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		assertEquals(Uri.parse("http://stream.invalid/channel2"), video.getData());

		// Item 2 sets an alarm at the programme's start in milliseconds, aimed at AlarmReceiver,
		// and shows the str_alarm_set toast.
		shadowOf(options).clickOnItem(2);
		ShadowAlarmManager.ScheduledAlarm reminder = shadowOf(alarms()).peekNextScheduledAlarm();
		assertEquals(later * 1000, reminder.getTriggerAtMs());
		assertEquals(AlarmReceiver.class.getName(),
				shadowOf(reminder.operation).getSavedIntent().getComponent().getClassName());
		assertEquals(activity.getString(R.string.str_alarm_set), ShadowToast.getTextOfLatestToast());

		// A programme already on gets the cannot_set dialog instead of a reminder, and the earlier
		// alarm stays the next one scheduled.
		tap(activity, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals(activity.getString(R.string.cannot_set),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(later * 1000, shadowOf(alarms()).peekNextScheduledAlarm().getTriggerAtMs());
	}

	@Test
	public void reminderNotifiesAndCanBeCancelled() throws Exception {
		long later = at(0, 0, 0) + 86399;
		insertChannel("B", later);
		TvProgram activity = start();
		assertRows(activity, 0, row(later, "B 0"));
		// With no reminder set, drawer item 1 only shows the str_alarm_no toast.
		drawer(activity, 1);
		assertEquals(activity.getString(R.string.str_alarm_no), ShadowToast.getTextOfLatestToast());
		tap(activity, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);

		// Sends the reminder's PendingIntent directly instead of advancing the clock, then waits
		// for notification 1 to appear.
		shadowOf(alarms()).peekNextScheduledAlarm().operation.send();
		NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(notifications).getNotification(1) != null);
		ShadowNotification notification = shadowOf(shadowOf(notifications).getNotification(1));
		// The title is the start time and the text is the programme name; tapping the notification
		// opens TvProgram.
		assertEquals(DateFormat.format("kk:mm", later * 1000), notification.getContentTitle());
		assertEquals("B 0", notification.getContentText());
		assertEquals(TvProgram.class.getName(), shadowOf(shadowOf(notifications).getNotification(1).contentIntent)
				.getSavedIntent().getComponent().getClassName());

		// With a reminder pending, item 1 cancels it and shows str_alarm_set_off. The next alarm
		// left is then the seven-day repeating one, and a second press finds nothing to cancel.
		drawer(activity, 1);
		assertEquals(activity.getString(R.string.str_alarm_set_off), ShadowToast.getTextOfLatestToast());
		assertEquals(AlarmManager.INTERVAL_DAY * 7, shadowOf(alarms()).peekNextScheduledAlarm().getIntervalMs());
		drawer(activity, 1);
		assertEquals(activity.getString(R.string.str_alarm_no), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void videoPlaysTheAddressWithAControllerAndPauses() {
		ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class)
						.setData(Uri.parse("http://stream.invalid/channel1"))).setup();
		VideoView view = (VideoView) controller.get().findViewById(R.id.myvideoview);
		assertEquals("http://stream.invalid/channel1", shadowOf(view).getVideoURIString());
		// mMediaController is VideoView's private field, read by reflection to check that a
		// controller was attached.
		assertNotNull(ReflectionHelpers.getField(view, "mMediaController"));
		assertEquals(ShadowVideoView.START, shadowOf(view).getCurrentVideoState());
		// Pausing the activity pauses playback as well.
		controller.pause();
		assertEquals(ShadowVideoView.PAUSE, shadowOf(view).getCurrentVideoState());
	}

	@Test
	public void exitFinishes() throws Exception {
		TvProgram activity = start();
		// Drawer item 3 finishes the activity.
		drawer(activity, 3);
		assertTrue(activity.isFinishing());
	}
}

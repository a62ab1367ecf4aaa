/*
 * Shows a TV schedule as an expandable list for the day held in mcal. A CursorLoader supplies the
 * channel rows, and for each channel the adapter queries that day's programmes, filtered by the
 * shift and list preferences. Clicking a programme stores its cursor and group index, then opens a
 * choice dialog: search the title on the web, play the stream at that index in the bundled
 * playlist, or set a wake-up alarm at the start time. The drawer starts a sync through SyncTask,
 * whose callbacks show and hide a loading dialog, and it can also cancel the alarm, open
 * preferences or quit. onCreate also schedules a weekly repeating start of LoaderService.
 */
package org.android.tvprogpro;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class TvProgram extends ActionBarActivity implements SyncTask.TripleRunnable,
		LoaderManager.LoaderCallbacks<Cursor>, ExpandableListView.OnChildClickListener {

	private ExpandableListView mExListView;
	private SimpleCursorTreeAdapter mSmpl;

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	private ListView mDrawerList;
	private String[] mLeftTitles;

	/**
	 * Cursor returned by the adapter for the clicked child, positioned on that row; the choice
	 * dialog's handler reads the title and time from it when an option is picked, so onChildClick
	 * must set it before the dialog is shown.
	 */
	private Cursor mChildClicked;

	private AlertDialog mPrDialog;
	/**
	 * The day being displayed; forward and back roll it, tapping the date resets it to now, and
	 * both the header and every child query read it.
	 */
	private Calendar mcal = Calendar.getInstance();
	private SharedPreferences mPref;

	public static final String TIME = "IS_EVEN";
	public static final String NAME = "NAME";
	/**
	 * Group position of the clicked child, used directly as the index into mlines, so the nth
	 * channel row plays the nth playlist entry.
	 */
	private int mParentIndex;

	/**
	 * Holds the alarm set from the dialog, or null; selectItem(1) cancels it and clears it.
	 */
	private PendingIntent mPm = null;
	private PendingIntent mLoadAlarmIntent;
	private AdView madView = null;
	/**
	 * Lines of the bundled playlist that do not contain #EXT, kept in file order.
	 */
	private ArrayList<String> mlines = new ArrayList<String>();

	/**
	 * Broadcast with the boolean extra "alarmSet": true after an alarm is set, false after it is
	 * cancelled.
	 */
	private static final String INTENT_CHANGE_ALARM = "android.intent.action.ALARM_CHANGED";

	private static final int MAIN_LOADER = 1;
	private static final int RESULT_GET_PREFS = 2;
	private static final int DIALOG_CHOOSE = 3;
	private static final int DIALOG_RUN = 4;

	/**
	 * Each call starts a new thread, with no pooling or caching. process tags the view with the
	 * address before the thread starts, so when a recycled view is rebound to another logo, only
	 * the newest download is shown.
	 */
	private static class ImageLoader extends Thread {
		public static void process(ImageView v, String value) {
			v.setTag(value);
			ImageLoader il = new ImageLoader(v, value);
			il.start();
		}

		private ImageView imageView;
		private String imageUrl;

		private ImageLoader(ImageView v, String value) {
			imageView = v;
			imageUrl = value;
		}

		/**
		 * Runs on its own thread because network access is not allowed on the UI thread. The
		 * bitmap is handed back through post so the view is only touched on the UI thread, and only
		 * while the view's tag is still this address. On IOException the view keeps what it showed.
		 */
		public void run() {
			try {
				URL url = new URL(imageUrl);
				InputStream in = url.openConnection().getInputStream();
				final Bitmap bmp = BitmapFactory.decodeStream(in);
				in.close();
				imageView.post(new Runnable() {
					@Override
					public void run() {
						if (imageUrl.equals(imageView.getTag()))
							imageView.setImageBitmap(bmp);

					}
				});
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		SimpleCursorTreeAdapter smpl = (SimpleCursorTreeAdapter) parent
				.getExpandableListAdapter();
		// getChild returns the children cursor moved to that row; the instanceof test also rejects
		// null.
		mChildClicked = smpl.getChild(groupPosition, childPosition);
		if (mChildClicked instanceof Cursor) {
			mParentIndex = groupPosition;
			showDialog(DIALOG_CHOOSE);
		}
		return true;
	}

	@Override
	public void onInit() {
		// The dialog cannot be cancelled, so it stays up until SyncTask calls onFinal or onError.
		mPrDialog = new AlertDialog.Builder(this).setCancelable(false)
				.setMessage(R.string.str_load).create();
		mPrDialog.show();

	}

	@Override
	public void onFinal() {
		if (mPrDialog != null)
			mPrDialog.dismiss();

	}

	@Override
	public void onError() {
		onFinal();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		CursorLoader loader = null;
		switch (id) {
		case MAIN_LOADER:
			// Only the channel rows are loaded here; each channel's programmes come from
			// getChildrenCursor in the adapter.
			loader = new CursorLoader(this,
					TvTables.ChannelTable.CHANNELS_CONTENT_URI, new String[] {
							TvTables.ChannelTable._ID, TvTables.ChannelTable.NAME,
							TvTables.ChannelTable.IMAGE }, null, null, null);
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		switch (loader.getId()) {
		case MAIN_LOADER:
			mSmpl.changeCursor(cursor);
			// An empty channel table starts a sync, as if the first drawer entry were picked.
			if (cursor.getCount() == 0)
				selectItem(0);
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		switch (loader.getId()) {
		case MAIN_LOADER:
			// Passing null makes the adapter release the cursor it held.
			mSmpl.changeCursor(null);
			break;

		}

	}

	/**
	 * locTime is in Unix seconds and is scaled to milliseconds. A negative result means the start
	 * is already past: locTime 1000 with now at 1,500,000 ms gives 1,000,000 - 1,500,000 =
	 * -500,000.
	 */
	private long getTimeDiff(long locTime) {
		Calendar loccal = Calendar.getInstance();
		long curTime = loccal.getTimeInMillis();
		return locTime * 1000 - curTime;
	}

	private final void updateInterface() {

		// restartLoader is used rather than initLoader so the channel query runs again and the
		// children are queried afresh against the current mcal and preferences.
		getSupportLoaderManager().restartLoader(MAIN_LOADER, null, this);

	}

	private void doStart() {
		((TextView) findViewById(R.id.calend_view)).setText(DateFormat.format(
				"EEEE, dd MMMM yyyy", mcal));
		updateInterface();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case RESULT_GET_PREFS:
			// The child queries depend on the preferences, so the list is reloaded only when the
			// preferences screen returns OK.
			if (resultCode == RESULT_OK)
				doStart();
			break;
		}

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		switch (id) {

		case DIALOG_CHOOSE:
			builder = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.string_choose_option))
					.setItems(R.array.array_options,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int item) {
									switch (item) {
									case 0:
										String locSearch = mChildClicked
												.getString(mChildClicked
														.getColumnIndex(TvTables.ScheduleTable.NAME));
										// The stored mode is parsed as an int; the default "0"
										// matches neither case, so nothing is started.
										int locIMode = Integer
												.parseInt(mPref
														.getString(
																getString(R.string.pref_internet_mode),
																"0"));
										switch (locIMode) {
										case 1:
											startActivity(new Intent(
													Intent.ACTION_WEB_SEARCH)
													.putExtra(
															SearchManager.QUERY,
															locSearch));
											break;
										case 2:
											// The title is URL-encoded into the query string of
											// the search page.
											startActivity(new Intent(
													Intent.ACTION_VIEW, Uri
															.parse("http://yandex.ru/yandsearch?text="
																	+ Uri.encode(locSearch))));
											break;
										}
										break;

									case 1:
										startActivity(new Intent(
												TvProgram.this,
												VideoActivity.class)
												.setData(Uri.parse(mlines
														.get(mParentIndex))));
										break;
									case 2:
										long locTimeTmp = mChildClicked
												.getLong(mChildClicked
														.getColumnIndex(TvTables.ScheduleTable.TIME));

										// A programme that has already started cannot get an
										// alarm, so the notice dialog is shown instead.
										if (getTimeDiff(locTimeTmp) < 0) {
											showDialog(DIALOG_RUN);
										} else {
											long locTime = locTimeTmp * 1000;
											Calendar loccal = Calendar
													.getInstance();
											loccal.setTimeInMillis(locTime);
											// NAME carries the item title and TIME its start
											// time formatted as kk:mm.
											Intent pmIntent = new Intent(
													TvProgram.this,
													AlarmReceiver.class)
													.putExtra(
															NAME,
															mChildClicked
																	.getString(mChildClicked
																			.getColumnIndex(TvTables.ScheduleTable.NAME)))
													.putExtra(
															TIME,
															DateFormat
																	.format("kk:mm",
																			loccal));

											// With request code 0 and FLAG_UPDATE_CURRENT, the
											// same PendingIntent is reused and its extras are
											// replaced. Setting it again on AlarmManager replaces
											// the earlier alarm, so at most one programme alarm is
											// pending.
											mPm = PendingIntent.getBroadcast(
													TvProgram.this, 0,
													pmIntent,
													PendingIntent.FLAG_UPDATE_CURRENT);
											AlarmManager alm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
											// RTC_WAKEUP fires at the wall-clock time in
											// milliseconds and wakes the device.
											alm.set(AlarmManager.RTC_WAKEUP,
													locTime, mPm);
											sendBroadcast(new Intent(
													INTENT_CHANGE_ALARM)
													.putExtra(
															"alarmSet",
															true));
											Toast.makeText(
													TvProgram.this,
													getString(R.string.str_alarm_set),
													Toast.LENGTH_SHORT).show();
										}
										break;
									}

								}
							});
			dialog = builder.create();
			break;
		case DIALOG_RUN:
			dialog = new AlertDialog.Builder(this)
					.setMessage(getString(R.string.cannot_set))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.str_ok), null)
					.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	public void onCreate(Bundle data) {
		super.onCreate(data);
		try {
			// Reads the asset playlist and skips every line containing #EXT, so header and info
			// lines never reach mlines; any other line is kept, including a blank one. On
			// IOException, mlines keeps whatever was read before the failure.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					getAssets().open("mobile.m3u")));
			while (true) {
				String line = reader.readLine();
				if (line == null)
					break;
				else if (line.contains("#EXT"))
					continue;
				else
					mlines.add(line);
			}
			reader.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		setContentView(R.layout.main);
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setHomeButtonEnabled(true);
		mLeftTitles = getResources().getStringArray(R.array.menuItems);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// Icons are chosen by position and match the cases in selectItem: 0 sync, 1 cancel alarm,
		// 2 preferences, 3 exit.
		mDrawerList.setAdapter(new ArrayAdapter<String>(this,
				R.layout.main_list, R.id.right_text, mLeftTitles) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				ImageView iv = (ImageView) v.findViewById(R.id.left_image);
				switch (position) {
				case 0:
					iv.setImageResource(android.R.drawable.ic_menu_revert);
					break;
				case 1:
					iv.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
					break;
				case 2:
					iv.setImageResource(android.R.drawable.ic_menu_preferences);
					break;
				case 3:
					iv.setImageResource(android.R.drawable.ic_lock_power_off);
					break;
				}

				return v;
			}
		});
		mDrawerList.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mDrawerLayout.closeDrawer(mDrawerList);
				selectItem(position);

			}

		});
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.app_name, R.string.app_name);
		mDrawerLayout.setDrawerListener(mDrawerToggle);
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				Gravity.START);
		// Group rows bind the channel name and image; child rows bind the programme name and time.
		// The cursor starts as null and is supplied by onLoadFinished.
		mSmpl = new SimpleCursorTreeAdapter(this, null, R.layout.upper,
				new String[] { TvTables.ChannelTable.NAME, TvTables.ChannelTable.IMAGE }, new int[] {
						R.id.chan_text, R.id.chan_logo }, R.layout.groups,
				new String[] { TvTables.ScheduleTable.NAME, TvTables.ScheduleTable.TIME }, new int[] {
						R.id.desc_text, R.id.time_text }) {

			@Override
			public void setViewText(TextView v, String text) {
				// The time column arrives as Unix seconds in text. It is coloured red if the
				// programme has started and green otherwise, then shown as kk:mm.
				if (v.getId() == R.id.time_text) {
					long locTime = Long.parseLong(text);
					if (getTimeDiff(locTime) < 0) {
						v.setTextColor(Color.RED);
					} else {
						v.setTextColor(Color.GREEN);
					}
					Calendar loccal = Calendar.getInstance();
					loccal.setTimeInMillis(locTime*1000);
					v.setText(DateFormat.format("kk:mm",loccal));
				} else {
					super.setViewText(v, text);
				}

			}

			@Override
			public void setViewImage(ImageView v, String value) {
				// The channel image column holds an address, which is fetched off the UI thread;
				// other image views use the default binding.
				if (v.getId() == R.id.chan_logo)
					ImageLoader.process(v, value);
				else {
					super.setViewImage(v, value);
				}
			}

			@Override
			protected Cursor getChildrenCursor(Cursor c) {
				ArrayList<String> whereArgs = new ArrayList<String>();
				// Builds yyyy-MM-dd from mcal, adding 1 because Calendar months count from 0:
				// MONTH 2 becomes "03", and day 5 becomes "05".
				String curDate = mcal.get(Calendar.YEAR) + "-"
						+ new DecimalFormat("00")
								.format(mcal.get(Calendar.MONTH) + 1) + "-"
						+ new DecimalFormat("00").format(mcal
								.get(Calendar.DAY_OF_MONTH));
				whereArgs.add(Long.valueOf(
						c.getLong(c.getColumnIndex(TvTables.ChannelTable._ID))).toString());
				whereArgs.add(curDate);
				// Matches the channel id and compares SQLite's local-time DATE of the start time
				// with curDate. With the shift preference on, two hours are subtracted first, so a
				// programme at 01:30 counts toward the previous day.
				StringBuilder whereString = new StringBuilder()
						.append(TvTables.ScheduleTable.CHANNEL_ID + "=?")
						.append(" AND ")
						.append("DATE(" + TvTables.ScheduleTable.TIME
								+ ",'unixepoch','localtime'");
				if (mPref.getBoolean(getString(R.string.pref_shift_mode), false))
					whereString.append(",'-2 hours'");
				whereString.append(")=?");
				// Unless list mode is on, only programmes whose start plus two hours is at or
				// after mcal's moment in seconds are kept. A programme that began up to two hours
				// before that moment therefore still shows.
				if (!mPref.getBoolean(
						getString(R.string.pref_list_mode), false)) {
					
					whereString
							.append(" AND ")
							.append("strftime('%s'," + TvTables.ScheduleTable.TIME
									+ ",'unixepoch','+2 hours') >= ?");
					String curTime = "" + mcal.getTimeInMillis() / 1000;
					whereArgs.add(curTime);
				}
				String[] whereArray = new String[whereArgs.size()];
				whereArray = whereArgs.toArray(whereArray);
				Cursor childc = getContentResolver().query(
						TvTables.ScheduleTable.SCHEDULES_CONTENT_URI,
						new String[] { TvTables.ScheduleTable._ID, TvTables.ScheduleTable.NAME,
								TvTables.ScheduleTable.TIME }, whereString.toString(), whereArray, null);

				return childc;
			}
		};

		mExListView = (ExpandableListView) findViewById(R.id.main_schedule_list);
		mExListView.setAdapter(mSmpl);
		mExListView.setOnChildClickListener(this);
		doStart();
		findViewById(R.id.forward).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// roll on DAY_OF_WEEK stays inside the same week: stepping forward from
						// the last day of the week wraps to its first day, and stepping back does
						// the reverse.
						mcal.roll(Calendar.DAY_OF_WEEK, true);
						doStart();

					}
				});

		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mcal.roll(Calendar.DAY_OF_WEEK, false);
				doStart();

			}
		});
		findViewById(R.id.calend_view).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A fresh Calendar returns the display to today and the current time,
						// which the list-mode filter also uses.
						mcal = Calendar.getInstance();
						doStart();

					}
				});
		madView = (AdView) findViewById(R.id.adView);

		AlarmManager alm = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The existing alarm is cancelled before being set, so repeated onCreate calls do not
		// stack alarms. The first trigger is the first day of the current week, moved one week
		// ahead at the current time of day, and it then repeats about every seven days.
		mLoadAlarmIntent = PendingIntent.getService(this, 0, new Intent(this,
				LoaderService.class), PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar sysTime = Calendar.getInstance();
		sysTime.set(Calendar.DAY_OF_WEEK, sysTime.getFirstDayOfWeek());
		sysTime.add(Calendar.WEEK_OF_MONTH, 1);
		alm.cancel(mLoadAlarmIntent);
		alm.setInexactRepeating(AlarmManager.RTC_WAKEUP, sysTime.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY * 7, mLoadAlarmIntent);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Brings the drawer indicator in line with the drawer state after any restore.
		mDrawerToggle.syncState();
	}

	@Override
	public void onResume() {
		super.onResume();
		AdRequest adRequest = new AdRequest.Builder().build();
		// A new ad request is made on every resume.
		madView.loadAd(adRequest);
		madView.resume();
	}

	@Override
	public void onPause() {
		madView.pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		madView.destroy();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Positions match the drawer titles and icons set in onCreate; any other position does
	 * nothing.
	 */
	private void selectItem(int pos) {
		switch (pos) {
		case 0:
			new SyncTask(this, this).execute();
			break;

		case 1:
			// mPm is only non-null if an alarm was set through this activity instance, so an alarm
			// set before the activity was recreated is reported as absent.
			if (mPm instanceof PendingIntent) {
				AlarmManager alm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				alm.cancel(mPm);
				mPm.cancel();
				mPm = null;
				sendBroadcast(new Intent(INTENT_CHANGE_ALARM).putExtra(
						"alarmSet", false));
				Toast.makeText(this, getString(R.string.str_alarm_set_off),
						Toast.LENGTH_SHORT).show();

			} else
				Toast.makeText(this, getString(R.string.str_alarm_no),
						Toast.LENGTH_SHORT).show();
			break;
		case 2:
			startActivityForResult(new Intent(this, SetPrefs.class),
					RESULT_GET_PREFS);
			break;

		case 3:

			finish();
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes the home button to open or close the drawer; other items go to the
		// default handling.
		if (mDrawerToggle.onOptionsItemSelected(item))
			return true;
		return super.onOptionsItemSelected(item);
	}
}

/*
 * Runs a SyncTask and reports its progress through notifications: the task calls onInit before
 * loading, then onFinal on success or onError on failure or cancel. onInit shows an ongoing
 * notification under LOAD_ID. Both endings remove it and stop the service, and onFinal also posts
 * a dismissible completion notice. Destroying the service cancels the running task.
 */
package org.android.tvprogpro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class LoaderService extends Service implements SyncTask.TripleRunnable {
	/**
	 * Id of the ongoing load notification; the completion notice uses id 0 and AlarmReceiver uses
	 * 1, so none of them replaces another.
	 */
	private static final int LOAD_ID = 2;
	
	private SyncTask mSyncTask;
	private Notification mNotif;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start command creates and runs a fresh task; START_NOT_STICKY means the system does
		// not restart the service if it is killed before finishing.
		mSyncTask = new SyncTask(this, this);
		mSyncTask.execute();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		if (mSyncTask != null) {
			// Passing true interrupts the background thread; the cancelled task then reaches
			// onError through SyncTask.onCancelled.
			mSyncTask.cancel(true);
		}
	}

	@Override
	public void onInit() {
		final String lText = getResources().getString(R.string.str_load);
		final PendingIntent lContentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, TvProgram.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
		
		// Ongoing with auto-cancel off, so the user cannot dismiss it; it stays until onFinal or
		// onError cancels LOAD_ID.
		final NotificationCompat.Builder lBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_tv_notif)
		        .setContentIntent(lContentIntent)
		        .setContentTitle(lText)
		        .setContentText(lText)
		        .setTicker(lText)
		        .setAutoCancel(false)
		        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
		        .setOngoing(true);
		mNotif= lBuilder.build();
		final NotificationManager lNotifiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		lNotifiManager.notify(LOAD_ID, mNotif);
	}

	@Override
	public void onFinal() {
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(LOAD_ID);
		
		final String lText = getResources().getString(R.string.str_loaded);
		final PendingIntent lContentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, TvProgram.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
		
		final NotificationCompat.Builder lBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_tv_notif)
		        .setContentIntent(lContentIntent)
		        .setContentTitle(lText)
		        .setContentText(lText)
		        .setTicker(lText)
		        .setAutoCancel(true)
		        .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS)
		        .setOngoing(false);
		final NotificationManager  lNotifiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		lNotifiManager.notify(0, lBuilder.build());
		
		stopSelf();
	}

	@Override
	public void onError() {
		((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(LOAD_ID);
		stopSelf();
	}
}

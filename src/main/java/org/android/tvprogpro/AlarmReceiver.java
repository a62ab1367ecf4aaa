/*
 * Turns a broadcast carrying TvProgram.TIME and TvProgram.NAME extras into a notification, with
 * the time as title and the name as text; tapping it opens TvProgram.
 */
package org.android.tvprogpro;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {
	/**
	 * Fixed id, so each new alarm notification replaces the one still showing.
	 */
	private static final int ALARM_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle lBundle = intent.getExtras();
		// An intent with no extras posts nothing.
		if(lBundle != null) {
			// FLAG_ACTIVITY_CLEAR_TOP reuses an existing TvProgram in the task and drops any
			// activities above it.
			final PendingIntent lContentIntent = PendingIntent.getActivity(
					context, 0, new Intent(context, TvProgram.class).setFlags(
							Intent.FLAG_ACTIVITY_CLEAR_TOP), 0);
			final NotificationCompat.Builder lBuilder = new NotificationCompat.Builder(
					context).setAutoCancel(true)
					.setSmallIcon(R.drawable.ic_tv_notif)
					.setContentTitle(lBundle.getString(TvProgram.TIME))
					.setContentText(lBundle.getString(TvProgram.NAME))
					.setDefaults(Notification.DEFAULT_ALL)
					.setContentIntent(lContentIntent);

			final NotificationManager lNotifiManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			lNotifiManager.notify(ALARM_ID, lBuilder.build());
		}
	}
}

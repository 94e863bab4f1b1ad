/*
 * Schedules a repeating wakeup alarm that broadcasts to HasFareStartedTaxiServiceReceiver about
 * once a minute. onCreate gets the AlarmManager, and onStartCommand builds the PendingIntent and
 * calls onHandleIntent directly to cancel the old alarm and set the new one before stopping. Both
 * are static fields shared by these calls.
 */
package com.alletec.eurotaxi;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

public class HasFareStartedTaxiService extends IntentService {
	public static final String ACTION_REFRESH_HASFARE_TAXI_ALARM = "com.alletec.eurotaxi.ACTION_REFRESH_HASFARE_TAXI_ALARM";
	static PendingIntent alarmIntent;
	static String TAG = "HAS FARE STARTED TAXI SERVICE";
	static AlarmManager alarmManager;

	public HasFareStartedTaxiService() {
		super(HasFareStartedTaxiService.class.getName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (Constant.DEBUG) {
			Log.i(TAG, "ON START COMMAND");
		}
		Intent mIntent = new Intent(this, HasFareStartedTaxiServiceReceiver.class);
		// Same target and request code 0 on every start give an equal PendingIntent, so the cancel
		// in onHandleIntent removes the earlier schedule.
		alarmIntent = PendingIntent.getBroadcast(this, 0, mIntent, 0);
		// super.onStartCommand is not called, so nothing is queued to the IntentService worker.
		// The alarm is scheduled here, on the calling thread, and the service then stops.
		this.onHandleIntent(mIntent);
		int sdk = Build.VERSION.SDK_INT;
		stopSelf(startId);
		// Asks the system to recreate the service if its process is killed, though stopSelf has
		// already ended this start.
		return START_STICKY;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Example: with elapsedRealtime at 5,000 ms, the first broadcast is due near 6,000 ms and
		// then about every 60,000 ms; inexact repeating lets the system shift these times.
		int updateFrequency = 60 * 1000;
		long timeToRefresh = SystemClock.elapsedRealtime() + 1000;
		if (Constant.DEBUG) {
			Log.i(TAG, "ALARM MANAGER TIME TO REFRESH: " + timeToRefresh);
			Log.i(TAG, "ALARM MANAGER UPDATE FREQ: " + updateFrequency);
		}
		alarmManager.cancel(alarmIntent);
		alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToRefresh, updateFrequency, alarmIntent);// 1Minuto
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		int sdk = Build.VERSION.SDK_INT;
	}
}

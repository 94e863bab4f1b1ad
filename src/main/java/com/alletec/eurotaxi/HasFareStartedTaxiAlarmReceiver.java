/*
 * Broadcast receiver that starts HasFareStartedTaxiService on every intent it gets; the intent's
 * action is only logged in debug builds, never checked.
 */
package com.alletec.eurotaxi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class HasFareStartedTaxiAlarmReceiver extends BroadcastReceiver {

	private String TAG = "HasFareStartedTaxiAlarmReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Constant.DEBUG) {
			Log.i(TAG, "HAS FARE TAXI ALARM RECEIVER INTENT: " + intent.getAction());
		}
		context.startService(new Intent(context, HasFareStartedTaxiService.class));
	}// END OnReceive

}

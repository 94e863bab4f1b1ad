package com.alletec.eurotaxi.webservices;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.util.Log;

import com.alletec.eurotaxi.Constant;
import com.alletec.eurotaxi.R;

/**
 * Tells whether the device can give a location, from the GPS and network providers, and offers
 * the location settings when it cannot.
 */
public class GPSTracker {

    private Context context;
    private String TAG = "GPS TRACKER";

    public GPSTracker(Context context) {
        this.context = context;
    }

    /**
     * True when the GPS or the network location provider is enabled.
     */
    public boolean canGetLocation() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (Constant.DEBUG) Log.i(TAG, "GPS: " + gpsEnabled + " NETWORK: " + networkEnabled);
        return gpsEnabled || networkEnabled;
    }

    /**
     * Asks the user to switch location on; the settings button opens the location settings.
     */
    public void showSettingsAlert(final Context context) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.gps_settings_title)
                .setMessage(R.string.gps_settings_message)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .show();
    }
}

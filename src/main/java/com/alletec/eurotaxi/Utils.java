package com.alletec.eurotaxi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Small helpers shared by the screens: app and device details, the operator phone list and the
 * soft keyboard.
 */
public class Utils {

    private static final String TAG = "UTILS";

    /**
     * The app's versionName, or "" when the package cannot be read.
     */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * The device id from the telephony service, or "" without READ_PHONE_STATE or when the system
     * refuses it.
     */
    public static String getImei(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return "";
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm != null ? tm.getDeviceId() : null;
            return imei != null ? imei : "";
        } catch (SecurityException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Manufacturer and model, e.g. "samsung SM-G960F"; the model alone when it already names the
     * manufacturer.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return model;
        }
        return manufacturer + " " + model;
    }

    /**
     * The Android release, e.g. "15".
     */
    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Reads the stored phone list: JSON array text such as ["+244 1","+244 2"], or the fallback
     * form [+244000000000] whose numbers are not quoted. Null or empty text gives an empty array.
     */
    public static String[] getPhoneArray(String phoneList) {
        if (phoneList == null) {
            return new String[0];
        }
        String text = phoneList.trim();
        if (text.startsWith("[") && text.endsWith("]")) {
            text = text.substring(1, text.length() - 1).trim();
        }
        if (text.isEmpty()) {
            return new String[0];
        }
        // Quoted entries are read as JSON; unquoted ones are split by hand, because the JSON
        // reader would turn "+244000000000" into a number and drop the plus sign.
        if (text.contains("\"")) {
            try {
                JSONArray array = new JSONArray("[" + text + "]");
                String[] phones = new String[array.length()];
                for (int i = 0; i < array.length(); i++) {
                    phones[i] = array.getString(i);
                }
                return phones;
            } catch (JSONException e) {
                if (Constant.DEBUG) Log.i(TAG, "PHONE LIST NOT JSON: " + phoneList);
            }
        }
        String[] phones = text.split(",");
        for (int i = 0; i < phones.length; i++) {
            phones[i] = phones[i].replace("\"", "").trim();
        }
        return phones;
    }

    public static void showSoftKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Answers true when the device has an active, connected network.
     */
    public static class isOnline extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            ConnectivityManager cm = (ConnectivityManager) MyApplication.getAppContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = cm != null ? cm.getActiveNetworkInfo() : null;
            boolean online = network != null && network.isConnected();
            if (Constant.DEBUG) Log.i(TAG, "ONLINE: " + online);
            return online;
        }
    }
}

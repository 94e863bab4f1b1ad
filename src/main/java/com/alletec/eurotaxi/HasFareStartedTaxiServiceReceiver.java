/*
 * Polls the server for the state of the current taxi fare whenever a broadcast arrives, then turns
 * that state into app broadcasts and a status notification. onReceive loads the default shared
 * preferences and the stored token, holds the broadcast open with goAsync, and starts a thread
 * that calls getFare. getFare hands the token to an NvTaxiHasFareStarted request, with this
 * receiver as its delegate. finishedHasFareStarted then reads the fare state and addresses from
 * preferences, broadcasts one action per state, and posts a notification only when the state
 * differs from the one last seen. That last state lives in static fields, so the change check
 * spans receiver instances for as long as the process lives.
 */
package com.alletec.eurotaxi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alletec.eurotaxi.interfaces.NVTaxiHasFareStartedInterface;
import com.alletec.eurotaxi.webservices.NvTaxiHasFareStarted;

import org.json.JSONArray;
import org.json.JSONObject;

//BROADCAST RECEIVER TO DOWNLOAD HASFARE FROM SERVER

public class HasFareStartedTaxiServiceReceiver extends BroadcastReceiver implements NVTaxiHasFareStartedInterface {
    /**
     * Actions sent by sendIntent, one per fare state string, plus ACTION_NOFARE for a "NoFare"
     * reply; ACTION_REFRESH_HASFARE_TAXI_ALARM is not sent from this class.
     */
    public static final String ACTION_CANCELED = "com.alletec.eurotaxi.ACTION_CANCELED";
    public static final String ACTION_CONCLUDED = "com.alletec.eurotaxi.ACTION_CONCLUDED";
    public static final String ACTION_DROPOFF_PLACE = "com.alletec.eurotaxi.ACTION_DROPOFF_PLACE";
    public static final String ACTION_EXECUTING = "com.alletec.eurotaxi.ACTION_EXECUTING";
    public static final String ACTION_INITIATED = "com.alletec.eurotaxi.ACTION_INITIATED";
    public static final String ACTION_NOFARE = "com.alletec.eurotaxi.ACTION_NOFARE";
    public static final String ACTION_PENDING = "com.alletec.eurotaxi.ACTION_PENDING";
    public static final String ACTION_PICKUP_PLACE = "com.alletec.eurotaxi.ACTION_PICKUP_PLACE";
    public static final String ACTION_REFRESH_HASFARE_TAXI_ALARM = "com.alletec.eurotaxi.ACTION_REFRESH_HASFARE_TAXI_ALARM";
    public static final String ACTION_REJECTED = "com.alletec.eurotaxi.ACTION_REJECTED";
    /**
     * Fixed id passed to notify, so each fare notification replaces the previous one instead of
     * stacking.
     */
    static int NOTIFICATION_ID = 100;
    private final Handler handler = new Handler();
    static String TAG = "HASFARETAXISERVICERECEIVER";
    boolean firstTime;
    boolean online;
    String username;
    /**
     * Static and reassigned on every onReceive, so finishedHasFareStarted reads and writes through
     * whichever preferences and editor the latest broadcast loaded.
     */
    private static SharedPreferences app_preferences;
    private static SharedPreferences.Editor editor;
    private String token;
    Context context;
    private static String ultimaActualizacao;
    private static String currentDateTime;
    private static String inicio;
    private static String fim;
    private static String estado;
    private static String obs;
    private static String descr;
    private static String responseText;
    private static String farePickup;
    private static String fareDropoff;
    /**
     * State that last triggered a notification, or "" after a reset; it is null until the first
     * state is seen, and being static it survives between receiver instances.
     */
    private static String oldStatus;
    /**
     * State from the current reply, compared against oldStatus to decide whether to notify.
     */
    private static String newStatus;
    static String id;
    static String poiName;
    static String poiLat;
    static String poiLon;
    static String fromUsername;
    static String message;
    static String messageDateTimeSent;
    static long rowId;
    public static int notifcounter = 0;
    static boolean sendNotif = false;
    static boolean vibrate = false;
    private boolean notificationAlreadySent;
    static Uri defaultstr;
    static boolean poiMsg = false;
    static boolean getTasks = false;
    static boolean getTaskType = false;
    static boolean updateInboxCursor = false;
    static boolean getUsers = false;
    public static int notificationCounter = 0;
    static JSONArray mJSONArray = null;
    private static String msgCode;
    private static String taskDetails;
    private static String dataCriacao;
    private static String taskCode;
    private static String taskName;
    private static String userName;
    private static String empresa;
    private static String tipoTarefa;
    private static String criadoPor;
    private static String atribuidoA;
    private static String actualizadoPor;
    private static String lastUpdate;
    private static String mdPass;
    private static String numeroContacto;
    private static String nomeContacto;
    private static String statusread;
    private static String termname;
    private static String codigo;
    private static Cursor mItemCursor;
    private static JSONObject camposExtra;
    private static JSONArray formValues;
    private static String imei;
    /** Keeps the broadcast, and so the process, alive until finishedHasFareStarted has run. */
    private PendingResult pendingResult;


    @Override
    public void onReceive(Context context, Intent intent) {
        if (Constant.DEBUG)
        Log.i(TAG, "ONRECEIVE HASFARESTARTEDTAXISERVICERECEIVER: " + intent.getAction());
        // Kept in a field because getFare, sendIntent and the notification calls all use it after
        // onReceive has returned.
        this.context = context;

        app_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = app_preferences.edit();

        // Null when no token has been stored; it is passed to the request unchanged.
        token = app_preferences.getString("token", null);

        // The web service call runs off the main thread. The result arrives in
        // finishedHasFareStarted, which relies on the context and token fields set above, so they
        // must be assigned before the thread starts; it finishes the broadcast held here.
        pendingResult = goAsync();
        Thread t = new Thread() {
            public void run() {
                getFare();
            }
        };
        t.start();
    }

    /**
     * Clears notificationCounter unless the intent carries EXTRA_TEXT.
     */
    protected void onNewIntent(Intent intent) {
        if (!intent.hasExtra(Intent.EXTRA_TEXT)) {
            notificationCounter = 0;
        }
    }

    //DOWNLOAD FARE STATE
    public void getFare() {
        // A new request object is built for every poll, and its delegate is set before execute so
        // the request has this receiver to report to.
        NvTaxiHasFareStarted checkFare = new NvTaxiHasFareStarted(context);
        checkFare.delegateHasFareStarted = this;
        checkFare.execute(token);
    }

    /**
     * Handles the request result. "Ok" in any case means the fare state and addresses are read
     * from preferences. "NoFare", matched exactly, means there is no active fare. Null or any
     * other text only finishes the broadcast. pendingResult.finish runs last on every path that
     * returns normally, releasing the broadcast held by onReceive.
     */
    @Override
    public void finishedHasFareStarted(String response) {
        if (Constant.DEBUG)
            Log.i(TAG, "FINISHED HAS FARE STARTED STATUS: " + response);
        if (response != null) {
            if (response.equalsIgnoreCase("Ok")) {
                // An empty or missing state skips every branch below, so neither an intent nor a
                // notification is sent.
                String farestate = app_preferences.getString("farestate", "");

                if (Constant.DEBUG)
                    Log.i(TAG, "RECEIVER FARE STATE: " + farestate);

                if (!farestate.isEmpty()) {
                    farePickup = app_preferences.getString("farepickup", "");
                    fareDropoff = app_preferences.getString("faredropoff", "");

                    // PROCESS NOTIFICATIONS ACCORDING TO STATE;

                    if (farestate.equals("pendente")) {
                        farePickup = app_preferences.getString("farepickup", "");
                        fareDropoff = app_preferences.getString("faredropoff", "");

                        // notificationAlreadySent is only logged; the change check below uses
                        // oldStatus, not this flag.
                        notificationAlreadySent = app_preferences.getBoolean("notifsent", false);
                        if (Constant.DEBUG) {
                            Log.i(TAG, "ONRECEIVE NOTIF SENT: " + notificationAlreadySent);
                            Log.i(TAG, "SEND INTENT: " + response);
                            Log.i(TAG, "FARE STATE: " + farestate);
                            Log.i(TAG, "NEW STATUS: " + newStatus);
                            Log.i(TAG, "OLD STATUS: " + oldStatus);
                        }
                        // Marks that a fare exists and that a notification has been handled;
                        // commit writes synchronously, so the values are stored before the
                        // notification and broadcast go out.
                        editor.putBoolean("farecreated", true);
                        editor.putBoolean("notifsent", true);

                        editor.commit();

                        newStatus = farestate;
                        // Example: the first poll returns "pendente" while oldStatus is null, so a
                        // new fare notification is posted and oldStatus becomes "pendente". The
                        // next poll with "pendente" posts nothing but still broadcasts
                        // ACTION_PENDING.
                        if (!newStatus.equals(oldStatus)) {
                            if (Constant.DEBUG)
                                Log.i(TAG, "SEND NOTIFICATION");

                            oldStatus = newStatus;

                            sendNotification(context, farePickup, fareDropoff,  context.getResources().getString(R.string.new_fare));

                        }

                        // Broadcast on every poll in this state, not only on a change, so
                        // listeners hear the state each time it is polled.
                        sendIntent(ACTION_PENDING);

                    }
                    // The state checks are separate ifs, but a state string can match at most one
                    // of them.
                    if (farestate.equals("iniciada")) {
                        newStatus = farestate;

                        if (Constant.DEBUG) {
                            Log.i(TAG, "SEND INTENT: " + response);
                            Log.i(TAG, "FARE STATE: " + farestate);
                            Log.i(TAG, "NEW STATUS: " + newStatus);
                            Log.i(TAG, "OLD STATUS: " + oldStatus);
                        }

                        if (!newStatus.equals(oldStatus)) {
                            oldStatus = newStatus;
                            // Replaces both addresses with empty text if either is null, so the
                            // notification shows the label and a blank rather than the word "null"
                            // that string concatenation would produce.
                            if (farePickup == null || fareDropoff == null) {
                                farePickup = "";
                                fareDropoff = "";
                            }

                            sendNotification(context, farePickup, fareDropoff, context.getResources().getString(R.string.driver_initiated));
                        }

                        sendIntent(ACTION_INITIATED);
                    }
                    if (farestate.equals("local_recolha")) {
                        if (Constant.DEBUG)
                            Log.i(TAG, "SEND INTENT: " + response);

                        newStatus = farestate;
                        if (Constant.DEBUG)
                            Log.i(TAG, "NEW: " + newStatus);
                        // Same change test as the other states: notify once when the state becomes
                        // "local_recolha", and broadcast on every poll.
                        if (!newStatus.equals(oldStatus)) {
                            oldStatus = newStatus;
                            if (farePickup == null || fareDropoff == null) {
                                farePickup = "";
                                fareDropoff = "";
                            }

                            if (Constant.DEBUG)
                                Log.i(TAG, "SEND NOTIFICATION");
                            sendNotification(context, farePickup, fareDropoff, context.getResources().getString(R.string.driver_arrived));

                        }

                        sendIntent(ACTION_PICKUP_PLACE);
                    }
                    if (farestate.equals("execucao")) {
                        if (Constant.DEBUG)
                            Log.i(TAG, "SEND INTENT: " + response);
                        newStatus = farestate;
                        if (Constant.DEBUG)
                            Log.i(TAG, "NEW: " + newStatus);
                        // Same pattern for "execucao": one notification on entering the state,
                        // ACTION_EXECUTING on every poll.
                        if (!newStatus.equals(oldStatus)) {
                            oldStatus = newStatus;
                            if (farePickup == null || fareDropoff == null) {
                                farePickup = "";
                                fareDropoff = "";
                            }

                            if (Constant.DEBUG)
                                Log.i(TAG, "SEND NOTIFICATION");
                            sendNotification(context, farePickup, fareDropoff, context.getResources().getString(R.string.driver_executing));
                        }

                        sendIntent(ACTION_EXECUTING);
                    }
                    if (farestate.equals("local_destino")) {
                        if (Constant.DEBUG)
                            Log.i(TAG, "SEND INTENT: " + response);
                        newStatus = farestate;
                        // Same pattern for "local_destino": one notification on entering the
                        // state, ACTION_DROPOFF_PLACE on every poll.
                        if (!newStatus.equals(oldStatus)) {
                            oldStatus = newStatus;
                            if (farePickup == null || fareDropoff == null) {
                                farePickup = "";
                                fareDropoff = "";
                            }

                            sendNotification(context, farePickup, fareDropoff, context.getResources().getString(R.string.driver_dropoff));
                        }

                        sendIntent(ACTION_DROPOFF_PLACE);
                    }
                    // A fare that ends as "concluida" or "cancelada" leaves oldStatus at that
                    // value; only a "NoFare" reply after "pendente" clears it.
                    if (farestate.equals("concluida")) {
                        if (Constant.DEBUG)
                            Log.i(TAG, "SEND INTENT: " + response);
                        newStatus = farestate;
                        if (!newStatus.equals(oldStatus)) {
                            oldStatus = newStatus;
                            if (farePickup == null || fareDropoff == null) {
                                farePickup = "";
                                fareDropoff = "";
                            }

                            sendNotification(context, farePickup, fareDropoff, context.getResources().getString(R.string.driver_concluded));
                        }

                        sendIntent(ACTION_CONCLUDED);
                    }
                    if (farestate.equals("cancelada")) {
                        if (Constant.DEBUG)
                            Log.i(TAG, "SEND INTENT: " + response);
                        newStatus = farestate;
                        if (!newStatus.equals(oldStatus)) {
                            oldStatus = newStatus;
                            if (farePickup == null || fareDropoff == null) {
                                farePickup = "";
                                fareDropoff = "";
                            }

                            sendNotification(context, farePickup, fareDropoff, context.getResources().getString(R.string.driver_canceled));
                        }

                        sendIntent(ACTION_CANCELED);
                    }
                }
            } else if (response.equals("NoFare")) {
                // Case-sensitive match, unlike the case-insensitive "Ok" test above.
                sendIntent(ACTION_NOFARE);
                if (Constant.DEBUG)
                    Log.i(TAG, "OLD STATUS: " + oldStatus);

                // Only a pending fare is forgotten. Resetting oldStatus to "" lets the next
                // "pendente" notify again, so pendente, then NoFare, then pendente posts two
                // notifications. Any other last state is kept.
                if(oldStatus != null) {
                    if (oldStatus.equals("pendente")) {
                        oldStatus = "";
                    }
                }
            }
        }
        // Must run once the result is handled; otherwise the broadcast stays open until the
        // system's broadcast timeout.
        pendingResult.finish();
    }

    /**
     * Sends an implicit broadcast that carries only the action and the default category, using the
     * context stored by the last onReceive.
     */
    public void sendIntent(String intentAction) {
        Intent intent = new Intent();
        intent.setAction(intentAction);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        context.sendBroadcast(intent);
    }

    /**
     * Static, so it can post a fare notification from any context without a receiver instance. It
     * always opens the trip fragment of MainActivity and reuses one channel and one notification
     * id.
     */
    public static void sendNotification(Context context, String farePickup, String fareDropoff, String title) {

        if (Constant.DEBUG)
            Log.i(TAG, "SEND NOTIFICATION");

        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtra("tripFragment", "TripFragment");

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across notifications
        // and refreshes its tripFragment extra, so tapping any notification opens MainActivity the
        // same way.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        //Creating notification channel if >= Oreo and not created yet
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel("channel-01") == null) {

            NotificationChannel channel = new NotificationChannel("channel-01",
                    "EurotaxiChannel",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setShowBadge(true);

            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel-01");
        // The second setDefaults call replaces DEFAULT_ALL with DEFAULT_LIGHTS, because
        // setDefaults sets the flags rather than adding to them. Sound then comes from setSound,
        // using the default notification tone on the notification stream.
        builder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.notification_icon)
                .setTicker(context.getResources().getString(R.string.app_name))
                .setContentTitle(title)
                .setContentText(context.getResources().getString(R.string.from)  + " " + farePickup)
                .setSubText(context.getResources().getString(R.string.to)  + " " + fareDropoff)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setContentIntent(pendingIntent)
                .setSound(defaultSoundUri, AudioManager.STREAM_NOTIFICATION)
                .setContentInfo("")
                .setAutoCancel(true);

            //Builds a notification, and issues it under NOTIFICATION_ID.
            Notification notification = builder.build();
            notificationManager.notify(NOTIFICATION_ID, notification);
    }
}

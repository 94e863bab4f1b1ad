/*
 * Receives Firebase Cloud Messaging pushes and turns them into notifications that open
 * MainActivity, with extras chosen from an action string. A message with a notification payload is
 * shown at once, its title and body optionally taken from app string resources by localization
 * key. A data-only message is read as JSON for its action, id, type and a per-language title and
 * body, then reported to a campaign log web service. Its notification is posted only when that
 * asynchronous request answers through finishedSendLogCampaign. The returned id, kept only on an
 * OK status, becomes the notification id and campaign extra, and the fields shared between receive
 * and reply are guarded by the service lock.
 */
package com.alletec.eurotaxi;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.alletec.eurotaxi.interfaces.NvTaxiSendLogCampaignInterface;
import com.alletec.eurotaxi.webservices.NvTaxiSendLogCampaign;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class NVTaxiTaxiFirebaseMessagingService extends FirebaseMessagingService implements NvTaxiSendLogCampaignInterface {

    private static final String TAG = "NVTaxiFirebaseService";

    private SharedPreferences app_preferences;
    private String userToken;
    /**
     * action, type, titleNotif and bodyNotif carry a data-only message from onMessageReceived to
     * finishedSendLogCampaign. Each log request's delegate sets them back to its own message
     * before the reply is handled, under the service's lock, as onMessageReceived writes them.
     */
    private String action;
    private String type;
    private String titleNotif;
    private String bodyNotif;
    private String logId = "";

    /**
     * Two paths: with a notification payload, sendNotification runs within this call; with only
     * data, this call just starts the log request, and the notification follows from its callback.
     */
    @Override
    public synchronized void onMessageReceived(RemoteMessage remoteMessage) {

        try {

            if (Constant.DEBUG)
                Log.d(TAG, "ON MESSAGE RECEIVED");

            if (Constant.DEBUG)
                Log.d(TAG, "From: " + remoteMessage.getFrom());

            // Check if message contains a data payload.
            if (remoteMessage.getData().size() > 0) {

                if (Constant.DEBUG)
                    Log.d(TAG, "Message data payload: " + remoteMessage.getData());


                Map<String, String> params = remoteMessage.getData();
                // Every value in the map is a plain string, so each language entry stays JSON text
                // here and is parsed again when picked below.
                JSONObject object = new JSONObject(params);
                if (Constant.DEBUG)
                    Log.e("JSON_OBJECT: ", object.toString());

                if (Constant.DEBUG)
                    Log.e("ACTION: ", remoteMessage.getData().get("action"));

            }

            // Check if message contains a notification payload.
            if (remoteMessage.getNotification() != null) {
                if (Constant.DEBUG)
                    Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
                if (Constant.DEBUG)
                    Log.d(TAG, "Message Notification TitleLocalizationKey: " + remoteMessage.getNotification().getTitleLocalizationKey());
                if (Constant.DEBUG)
                    Log.d(TAG, "Message Notification BodyLocalizatonKey: " + remoteMessage.getNotification().getBodyLocalizationKey());
                if (Constant.DEBUG)
                    Log.d(TAG, "Message Notification TitleLocalizatonArgs: " + remoteMessage.getNotification().getTitleLocalizationArgs());
                if (Constant.DEBUG)
                    Log.d(TAG, "Message Notification BodyLocalizationArgs: " + remoteMessage.getNotification().getBodyLocalizationArgs());

                // Without a localization key the plain title and body are shown. The action passed
                // to sendNotification comes from the data payload; without an "action" key it is
                // empty, which opens MainActivity with no extras.
                String title_app = remoteMessage.getNotification().getTitle();

                if (remoteMessage.getNotification().getTitleLocalizationKey() != null) {

                    // getIdentifier yields 0 when no string has this name; getString(0) then
                    // throws, and the outer catch drops the message with nothing shown.
                    int stringResourceId = getResourceId(remoteMessage.getNotification().getTitleLocalizationKey(), "string", getPackageName());

                    // The localization args fill the format placeholders of the resource string,
                    // e.g. "%1$s" receives the first arg.
                    title_app = getResources().getString(stringResourceId, remoteMessage.getNotification().getTitleLocalizationArgs());

                }
                String body_app = remoteMessage.getNotification().getBody();

                if (remoteMessage.getNotification().getBodyLocalizationKey() != null) {
                    // Same lookup as for the title; a missing body resource also ends in the outer
                    // catch.
                    int stringResourceIdBody = getResourceId(remoteMessage.getNotification().getBodyLocalizationKey(), "string", getPackageName());
                    body_app = getResources().getString(stringResourceIdBody, remoteMessage.getNotification().getBodyLocalizationArgs());
                }

                if (Constant.DEBUG)
                    Log.d(TAG, "TITLE MSG: " + title_app);
                if (Constant.DEBUG)
                    Log.d(TAG, "BODY MSG: " + body_app);

                //NOTIFICATION
                String notifAction = remoteMessage.getData().get("action");
                // Campaign id and type are empty for this path, and sendNotification always posts
                // under id 100, so each such message replaces the previous one on screen.
                sendNotification(title_app, body_app, notifAction != null ? notifAction : "", "", "");

            } else {

                try {
                    if (Constant.DEBUG)
                        Log.d(TAG, "NOTIFICATION NULL");

                    // Only the language code is kept, e.g. "pt" for a Portuguese locale, matched
                    // against the top-level keys of the data payload.
                    String language = Locale.getDefault().getLanguage().toLowerCase();

                    if (Constant.DEBUG)
                        Log.d(TAG, "LANGUAGE: " + language);

                    Map<String, String> params = remoteMessage.getData();
                    JSONObject object = new JSONObject(params);

                    // A missing "action", "id" or "tipo" key makes getString throw, and the inner
                    // catch drops the message before any log request.
                    action = object.getString("action");
                    String id = object.getString("id");
                    type = object.getString("tipo");

                    JSONObject msg = null;

                    // Prefer the device language, then fall back to pt, en, fr, es
                    if (object.has(language)) {
                        if (Constant.DEBUG)
                            Log.d(TAG, "JSON HAS CURRENT LANGUAGE");

                        msg = new JSONObject(object.getString(language));
                    } else if (object.has("pt")) {
                        msg = new JSONObject(object.getString("pt"));
                    } else if (object.has("en")) {
                        msg = new JSONObject(object.getString("en"));
                    } else if (object.has("fr")) {
                        msg = new JSONObject(object.getString("fr"));
                    } else if (object.has("es")) {
                        msg = new JSONObject(object.getString("es"));
                    }

                    // If none of the checked keys exists, msg is still null and this line throws,
                    // so nothing is logged or shown. Example: device language "de" with keys "pt"
                    // and "en" picks the "pt" entry. The chosen entry must hold "Titulo" and
                    // "Texto".
                    titleNotif = msg.getString("Titulo");
                    bodyNotif = msg.getString("Texto");

                    if (Constant.DEBUG)
                        Log.d(TAG, "ACTION: " + object.getString("action"));
                    if (Constant.DEBUG)
                        Log.d(TAG, "TITLE: " + titleNotif);
                    if (Constant.DEBUG)
                        Log.d(TAG, "BODY: " + bodyNotif);
                    if (Constant.DEBUG)
                        Log.d(TAG, "ID: " + id);

                    // No notification is posted here; it is built in finishedSendLogCampaign only
                    // after this request replies.
                    logCampaign(action, id, type);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        } catch (Exception e) {
            // Swallows any failure on either path, such as a missing resource, so one bad message
            // does not crash the service.
            e.printStackTrace();
        }
    }

    private int getResourceId(String pVariableName, String pResourcename, String pPackageName) {
        // A name that does not exist gives 0, not -1; -1 comes only when the lookup itself throws.
        try {
            return getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }


    @Override
    public void onNewToken(String token) {
        if (Constant.DEBUG)
            Log.d(TAG, "Refreshed token: " + token);

        sendRegistrationToServer(token);
    }

    private void handleNow() {
        if (Constant.DEBUG)
            Log.d(TAG, "Short lived task is done.");
    }

    public void sendRegistrationToServer(String token) {
    }

    //LOG CAMPAIGN
    public void logCampaign(String accao, String id, String tipo_campanha){

        //RECOVER USER TOKEN
        app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The session token is read afresh on each log request from the "token" preference, and is
        // "" when none is stored.
        userToken = app_preferences.getString("token", "");


        // The result comes back through finishedSendLogCampaign on this service, with this
        // message, though another may have arrived before the reply.
        final String title = titleNotif, body = bodyNotif;
        NvTaxiSendLogCampaign vConn_logCampaign = new NvTaxiSendLogCampaign(MyApplication.getAppContext());
        vConn_logCampaign.delegateLogCampaign = new NvTaxiSendLogCampaignInterface() {
            @Override
            public void finishedSendLogCampaign(String ids, String output) {
                // Locks the outer service, the same monitor as the synchronized onMessageReceived,
                // so a newer message cannot overwrite the fields between restoring them here and
                // reading them in the call below.
                synchronized (NVTaxiTaxiFirebaseMessagingService.this) {
                    action = accao;
                    type = tipo_campanha;
                    titleNotif = title;
                    bodyNotif = body;
                    NVTaxiTaxiFirebaseMessagingService.this.finishedSendLogCampaign(ids, output);
                }
            }
        };
        // Seven positional strings: token, app version, platform name, an empty fourth value, then
        // action, campaign id and campaign type.
        String[] params = {userToken, Utils.getVersion(MyApplication.getAppContext()), "Android", "", accao, id, tipo_campanha};
        // The thread pool executor lets several log requests run at once instead of queuing on
        // AsyncTask's default serial executor.
        vConn_logCampaign.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }


    @Override
    public void finishedSendLogCampaign(String ids, String output) {
        if (Constant.DEBUG)
            Log.i(TAG, "FINISHED LOG CAMPAIGN STATUS: " + output);
        if (Constant.DEBUG)
            Log.i(TAG, "FINISHED LOG CAMPAIGN ID: " + ids);
        logId = "";

        // Only a case-insensitive "OK" status keeps the returned id; e.g. ("57", "ok") gives logId
        // "57", while ("57", "ERROR") or a null status leaves "".
        if(output != null && output.equalsIgnoreCase("OK")){
            logId = ids;
        }

        // Reads the fields the delegate has just restored, so the notification shows the message
        // that started this request.
        sendNotificationCampaign(titleNotif, bodyNotif, action, logId, type);
    }


    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String title, String messageBody, String action, String campaign_id, String campaign_type) {

        if (Constant.DEBUG)
            Log.d(TAG, "SEND NOTIFICATION!!!!!!!!");

        if (Constant.DEBUG)
            Log.d(TAG, "TITLE: " + title);
        if (Constant.DEBUG)
            Log.d(TAG, "BODY: " + messageBody);
        if (Constant.DEBUG)
            Log.d(TAG, "ACTION: " + action);
        if (Constant.DEBUG)
            Log.d(TAG, "ID: " + campaign_id);
        if (Constant.DEBUG)
            Log.d(TAG, "TYPE: " + campaign_type);

        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is required to start an activity from a service context; with CLEAR_TASK any
        // existing task is cleared and MainActivity starts fresh.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // Matching is case-insensitive ("marketing" selects the MARKETING branch); any other
        // value, including "", adds no extras.
        if(action.toUpperCase().equals("CURRENT_FARE")){
            intent.putExtra("tripFragment","TripFragment");
        }else if(action.toUpperCase().equals("FARES")){
            intent.putExtra("action", "fares");
        }else if(action.toUpperCase().equals("RESERVATIONS")){
            intent.putExtra("action", "reservations");
        }else if(action.toUpperCase().equals("MARKETING")){
            intent.removeExtra("campaign_id");
            intent.removeExtra("campaign_type");
            intent.putExtra("action", "marketing");
            intent.putExtra("campaign_id", campaign_id);
            intent.putExtra("campaign_type", campaign_type);
        }

        // FLAG_ONE_SHOT lets this PendingIntent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder;
        notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setLargeIcon(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), R.drawable.ic_launcher))
                        .setSmallIcon(R.drawable.notification_icon)
                        .setTicker(MyApplication.getAppContext().getResources().getString(R.string.app_name))
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(messageBody);

        notificationBuilder.setStyle(bigTextStyle);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating the channel on every call is harmless, since creating a channel whose id
            // already exists keeps that channel.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "EurotaxiChannel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 100 means a new plain notification replaces an earlier one still on screen.
        notificationManager.notify(100, notificationBuilder.build());
    }


    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotificationCampaign(String title, String messageBody, String action, String campaign_id, String campaign_type) {

        if (Constant.DEBUG)
            Log.d(TAG, "SEND NOTIFICATION CAMPAIGN!!!!!!!!");

        if (Constant.DEBUG)
            Log.d(TAG, "TITLE: " + title);
        if (Constant.DEBUG)
            Log.d(TAG, "BODY: " + messageBody);
        if (Constant.DEBUG)
            Log.d(TAG, "ACTION: " + action);
        if (Constant.DEBUG)
            Log.d(TAG, "ID: " + campaign_id);
        if (Constant.DEBUG)
            Log.d(TAG, "TYPE: " + campaign_type);

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        if(action.toUpperCase().equals("CURRENT_FARE")){
            intent.putExtra("tripFragment","TripFragment");
        }else if(action.toUpperCase().equals("FARES")){
                intent.putExtra("action", "fares");
        }else if(action.toUpperCase().equals("RESERVATIONS")){
            intent.putExtra("action", "reservations");
        }else if(action.toUpperCase().equals("MARKETING")){
            // These extras are set before the empty-id substitution below, so after a failed log
            // the campaign_id extra stays "" while the notification id becomes 0.
            intent.putExtra("action", "marketing");
            intent.putExtra("campaign_id", campaign_id);
            intent.putExtra("campaign_type", campaign_type);
        }

        int notificationId = 0;
        // A failed or non-OK log passes "", which maps to 0 here, so all such campaign
        // notifications share id 0 and replace one another.
        if(campaign_id.isEmpty()){
            campaign_id = "0";
        }

        // A successful log id such as "42" gives notification id 42, so different campaigns stay
        // side by side.
        notificationId = Integer.parseInt(campaign_id);

        // Using the notification id as request code gives each campaign its own PendingIntent and
        // extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setLargeIcon(BitmapFactory.decodeResource(MyApplication.getAppContext().getResources(), R.drawable.ic_launcher))
                        .setSmallIcon(R.drawable.notification_icon)
                        .setTicker(MyApplication.getAppContext().getResources().getString(R.string.app_name))
                        .setContentTitle(title)
                        .setContentText(messageBody)
                        .setSound(defaultSoundUri)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.bigText(messageBody);

        notificationBuilder.setStyle(bigTextStyle);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "EurotaxiChannel",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Posting under the campaign id replaces only an earlier notification of the same
        // campaign.
        notificationManager.notify(notificationId, notificationBuilder.build());

    }
}

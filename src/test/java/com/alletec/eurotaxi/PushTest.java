package com.alletec.eurotaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Random;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push: the token and topics registered at start (J13), and messages delivered by FCM (J14). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    @Test
    public void registersPushTokenAndTopics() throws Exception {
        FirebaseMessaging topics = FirebaseMessaging.getInstance();
        for (String topic : topics.getSubscribedTopics()) {
            topics.unsubscribeFromTopic(topic);
        }
        App.start();
        String push = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        String token = App.token();
        // Sent once more after registering, now with the client's token the stand-in keeps it under.
        Backend.until(() -> MenuTest.sent("RegistarTokenCliente", "Token", token, "TokenPush", push)
                && topics.getSubscribedTopics().equals(Set.of("android", "geral")));
    }

    /** J14, a notification payload; an unknown localization key shows nothing. */
    @Test
    public void notificationOpensTheNamedScreen() throws Exception {
        App.start();
        deliver("gcm.notification.title_loc_key", "no_such_text", "action", "FARES");
        assertEquals(0, notifications().getActiveNotifications().length);

        deliver("gcm.notification.title_loc_key", "driver_arrived",
                "gcm.notification.body_loc_key", "msg_token_fmt", "gcm.notification.body_loc_args", "[\"abc\"]",
                "action", "FARES");
        Notification shown = shadowOf(notifications()).getNotification(100);
        assertEquals(MenuTest.string(R.string.driver_arrived), shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Token de notificações: abc", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        MainActivity activity = App.start(open).get(); // registered: the app opens straight to the screen
        Backend.until(() -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)
                instanceof GetCurrentFaresFragment);
    }

    /** J14, a notification payload without an action: shown, and it opens the menu. */
    @Test
    public void notificationWithoutActionIsShown() {
        App.start();
        deliver("gcm.notification.title_loc_key", "driver_arrived");
        Notification shown = shadowOf(notifications()).getNotification(100);
        assertEquals(MenuTest.string(R.string.driver_arrived), shown.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(shadowOf(shown.contentIntent).getSavedIntent().hasExtra("action"));
    }

    /** J14, a data-only campaign: logged, shown under the logged id, acted on when opened; missing keys drop it. */
    @Test
    public void campaignIsLoggedShownAndActedOn() throws Exception {
        App.start();
        String token = App.token();
        String id = String.valueOf(1000 + new Random().nextInt(100000));
        String text = new JSONObject().put("Titulo", "Viagens a metade do preço").put("Texto", "Só hoje").toString();
        deliver("action", "MARKETING", "tipo", "promo", "pt", text); // no id
        deliver("action", "MARKETING", "id", id, "tipo", "promo", "pt", text);
        Backend.until(() -> shadowOf(notifications()).getNotification(Integer.parseInt(id)) != null);
        assertEquals(1, notifications().getActiveNotifications().length); // the first was dropped
        assertTrue(MenuTest.sent("LogCampaign", "Token", token, "Id", id, "Action", "MARKETING", "Tipo", "promo"));
        Notification shown = shadowOf(notifications()).getNotification(Integer.parseInt(id));
        assertEquals("Viagens a metade do preço", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Só hoje", shown.extras.getString(Notification.EXTRA_TEXT));

        App.start(shadowOf(shown.contentIntent).getSavedIntent());
        Backend.until(() -> MenuTest.sent("ActionCampaign", "Token", token, "Id", id, "Action", "marketing", "Tipo", "promo"));
    }

    /** Delivers a message the way FCM does: a MESSAGING_EVENT intent with the message as extras. */
    private static void deliver(String... extras) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "/topics/geral");
        for (int i = 0; i < extras.length; i += 2) {
            bundle.putString(extras[i], extras[i + 1]);
        }
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(bundle);
        Robolectric.buildService(NVTaxiTaxiFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}

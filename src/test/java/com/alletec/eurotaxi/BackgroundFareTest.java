/*
 * Drives the app's background fare polling under Robolectric and checks the screens its
 * notifications open. Each test starts MainActivity through App.start and pauses it, so only the
 * alarm path polls, then moves the fare on the backend through FareTest's control helper. fire
 * sends the alarm's PendingIntent, waits with Backend.until for a new broadcast of the expected
 * action, then reads and clears the notifications, so each call sees only what that poll posted.
 * The @After hook pauses the activities so their timers stop before the next test.
 */
package com.alletec.eurotaxi;

import static com.alletec.eurotaxi.FareTest.broadcast;
import static com.alletec.eurotaxi.FareTest.control;
import static com.alletec.eurotaxi.FareTest.insertFare;
import static com.alletec.eurotaxi.FareTest.prefs;
import static com.alletec.eurotaxi.FareTest.screen;
import static com.alletec.eurotaxi.FareTest.sent;
import static com.alletec.eurotaxi.FareTest.string;
import static com.alletec.eurotaxi.Backend.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The fare followed in the background (alarm, service, receiver, notifications) and the screens a notification opens. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundFareTest {
    /**
     * Set by each test; open relies on it holding the activity under test.
     */
    private ActivityController<MainActivity> c;

    /** Leaves the screen, so the activity's timers (fare poll, banner, driver poll) stop before the next test. */
    @After
    public void leave() {
        App.leave();
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** The manifest's receiver starts the service, as the system would for this broadcast. */
    private void startsService(Intent broadcast) {
        // The looper is idled so the manifest receiver runs, then the recorded service start is
        // taken off the queue; Robolectric records startService calls instead of running the
        // service, so the test builds it and calls startCommand itself.
        app.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HasFareStartedTaxiService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(HasFareStartedTaxiService.class, started).create().startCommand(0, 1);
    }

    /** Fires the alarm and waits for the poll's broadcast; the titles of the notifications then posted. */
    private List<String> fire(PendingIntent alarm, String action) throws Exception {
        // Counts are compared rather than flags, so a broadcast of the same action from an earlier
        // poll does not end the wait.
        int before = sent(action);
        alarm.send();
        until(() -> sent(action) > before);
        List<String> titles = new java.util.ArrayList<>();
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        // Clearing here makes the next fire return only the notifications its own poll posted.
        notifications.cancelAll();
        return titles;
    }

    /** J15: boot or the refresh broadcast sets the repeating alarm; each poll broadcasts, each state change notifies once. */
    @Test
    public void alarmNotifiesEachStateChange() throws Exception {
        c = App.start();
        MainActivity activity = c.get();
        c.pause(); // the app leaves the screen: only the alarm polls now
        // Both broadcasts start the service; the repeating alarm is checked only after the second.
        startsService(new Intent(Intent.ACTION_BOOT_COMPLETED));
        startsService(new Intent(MainActivity.ACTION_REFRESH_HASFARE_TAXI_ALARM));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // 60 * 1000 = 60000 ms, one poll a minute.
        assertEquals(60 * 1000, alarm.getIntervalMs());
        assertEquals(HasFareStartedTaxiServiceReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // getNextScheduledAlarm removed the alarm it returned, so an empty list means only one
        // alarm was left scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty()); // the second start replaced the first alarm

        // With no fare, the poll broadcasts NOFARE and posts nothing.
        assertEquals(List.of(), fire(alarm.operation, MainActivity.ACTION_NOFARE));
        String id = insertFare(activity, "");
        assertEquals(List.of(string(R.string.new_fare)), fire(alarm.operation, MainActivity.ACTION_PENDING));
        assertEquals(List.of(), fire(alarm.operation, MainActivity.ACTION_PENDING)); // no change, no notification
        // No poll runs between the assignment and the first state change, so the assignment is not
        // checked on its own.
        control("assign", id, "Name", "Rui", "Contact", "+244923111222", "Marca", "Toyota", "Modelo", "Corolla",
                "Matricula", "LD-12-34");
        String[] states = {"iniciada", "local_recolha", "execucao", "local_destino", "concluida"};
        String[] actions = {MainActivity.ACTION_INITIATED, MainActivity.ACTION_PICKUP_PLACE, MainActivity.ACTION_EXECUTING,
                MainActivity.ACTION_DROPOFF_PLACE, MainActivity.ACTION_CONCLUDED};
        int[] titles = {R.string.driver_initiated, R.string.driver_arrived, R.string.driver_executing,
                R.string.driver_dropoff, R.string.driver_concluded};
        // The three arrays run in parallel: for i = 0, the state "iniciada" must broadcast
        // ACTION_INITIATED and post one notification titled driver_initiated, and the saved
        // farestate must follow each step.
        for (int i = 0; i < states.length; i++) {
            control("state", id, "State", states[i]);
            assertEquals(List.of(string(titles[i])), fire(alarm.operation, actions[i]));
            assertEquals(states[i], prefs().getString("farestate", ""));
        }
        // Once the fare is concluida, the next poll broadcasts NOFARE and posts nothing.
        assertEquals(List.of(), fire(alarm.operation, MainActivity.ACTION_NOFARE));

        String next = insertFare(activity, "");
        assertEquals(List.of(string(R.string.new_fare)), fire(alarm.operation, MainActivity.ACTION_PENDING));
        // Notifications are cleared first and broadcast() waits for the CANCELED action, so the
        // first notification read afterwards is the cancellation's.
        control("state", next, "State", "cancelada");
        notifications.cancelAll();
        alarm.operation.send();
        until(() -> broadcast(MainActivity.ACTION_CANCELED));
        Notification cancelled = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(string(R.string.driver_canceled), cancelled.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(string(R.string.from) + " Rua A, Luanda", cancelled.extras.getString(Notification.EXTRA_TEXT));
        // This tripFragment extra is the one notificationOpensItsScreenOnce feeds back into
        // MainActivity.
        assertEquals("TripFragment", shadowOf(cancelled.contentIntent).getSavedIntent().getStringExtra("tripFragment"));
    }

    /** The alarm's broadcast lasts until the poll's reply is handled, as the system keeps the process only that long. */
    @Test
    public void alarmBroadcastLastsUntilTheReply() {
        c = App.start();
        c.pause();
        int before = sent(MainActivity.ACTION_NOFARE);
        // -1 marks that the final receiver has not run yet.
        int[] atEnd = {-1};
        // The anonymous receiver is the ordered broadcast's result receiver, so it runs only after
        // the app's receiver has finished the broadcast.
        app.sendOrderedBroadcast(new Intent(app, HasFareStartedTaxiServiceReceiver.class), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                atEnd[0] = sent(MainActivity.ACTION_NOFARE);
            }
        }, null, 0, null, null);
        until(() -> atEnd[0] >= 0);
        // A count above before shows that the poll's NOFARE broadcast was sent before the
        // broadcast finished.
        assertTrue(atEnd[0] > before);
    }

    /** Opens MainActivity from a notification while it runs (singleTop); the screen then shown. */
    private Fragment open(Intent notification) {
        // Pausing, delivering the intent and resuming mimics a notification reaching the running
        // activity as a new intent.
        c.pause().newIntent(notification).resume();
        shadowOf(Looper.getMainLooper()).idle();
        return screen(c.get());
    }

    /** J16: each notification extra opens its screen once, and the extra is removed. */
    @Test
    public void notificationOpensItsScreenOnce() {
        c = App.start();
        MainActivity activity = c.get();
        Intent notification = new Intent(app, MainActivity.class);

        Fragment trips = open(notification.putExtra("action", "fares"));
        assertTrue(trips instanceof GetCurrentFaresFragment);
        assertEquals(string(R.string.menu_trips), activity.getTitle());
        // The extra is gone, so the resume below must keep the same fragment rather than reopen
        // it.
        assertFalse(activity.getIntent().hasExtra("action"));
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(trips, screen(activity));

        assertTrue(open(new Intent(notification).putExtra("action", "reservations")) instanceof GetCurrentFaresFragment);
        assertEquals(string(R.string.menu_reservations), activity.getTitle());

        Fragment trip = open(new Intent(notification).putExtra("action", "current_fare")
                .putExtra("FARE_ID", "77").putExtra("FARE_DRIVER_STATE", "iniciada"));
        assertTrue(trip instanceof Trip);
        // The fare id from the notification is saved under fareIdNotif.
        assertEquals("77", prefs().getString("fareIdNotif", ""));
        assertEquals(string(R.string.menu_fare), activity.getTitle());
        // The depth is compared after the resume to show that no second Trip was pushed.
        int depth = activity.getSupportFragmentManager().getBackStackEntryCount();
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(trip, screen(activity));
        assertEquals(depth, activity.getSupportFragmentManager().getBackStackEntryCount());

        // Clearing the back stack first ensures the Trip asserted below comes from the
        // tripFragment extra and not from the earlier notification.
        activity.getSupportFragmentManager().popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment fromAlarm = open(new Intent(app, MainActivity.class).putExtra("tripFragment", "TripFragment"));
        assertTrue(fromAlarm instanceof Trip);
        assertFalse(activity.getIntent().hasExtra("tripFragment"));
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(fromAlarm, screen(activity));
    }
}

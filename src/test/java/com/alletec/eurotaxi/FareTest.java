/*
 * Drives MainActivity under Robolectric against the Backend test server through a fare's life. A
 * fare is inserted through the app's own NvTaxiInsertFare task, and Backend.control then assigns a
 * driver or changes the fare's state. The app's polls carry each change into the local fares
 * table, the preferences, the broadcasts and the Trip screen: the fare poll after a resume, the
 * alarm broadcast and the driver poll. Static helpers read dialogs, views, map markers, local
 * tables and recorded requests. Requests are filtered by App.token(), so only this client's
 * traffic counts. Each test keeps its activity in c, and leave() runs after every test.
 */
package com.alletec.eurotaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.alletec.eurotaxi.Backend.until;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.alletec.eurotaxi.interfaces.NvTaxiFareInterface;
import com.alletec.eurotaxi.webservices.NvTaxiInsertFare;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The current fare: the poll, the Trip screen, its end (rated or cancelled) and the lists. */
@RunWith(RobolectricTestRunner.class)
public class FareTest {
    /**
     * The activity controller each test sets from App.start(); openTrip pauses and resumes it to
     * make the fare poll run.
     */
    private ActivityController<MainActivity> c;

    /** Leaves the screen, so the activity's timers (fare poll, banner, driver poll) stop before the next test. */
    @After
    public void leave() {
        App.leave();
    }

    /**
     * The application's default preferences, where the tests read fare fields such as
     * farecreatedid, farepickup, farestate and mapselect.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Sends InsertFareV2 through the app's task with the params SummaryFragment passes; the new id. */
    static String insertFare(MainActivity activity, String reserve) {
        // One-element arrays let the anonymous callback hand its result to the waiting code, since
        // a lambda or inner class may capture only effectively final locals.
        final String[] status = {null};
        final boolean[] done = {false};
        NvTaxiInsertFare task = new NvTaxiInsertFare(activity);
        task.delegateInsertFare = new NvTaxiFareInterface() {
            public void finishedInsertFare(String output) {
                status[0] = output;
                done[0] = true;
            }

            public void finishedGetFarePrice(String output) {
            }
        };
        // The pickup address and position come first, then the dropoff address and position;
        // reserve is "" for an immediate fare or a date-time string for a reservation, as
        // tripsAndReservationsAreListed passes.
        task.execute(App.token(), "Rua A, Luanda", "-8.8383", "13.2344", "Rua B, Luanda", "-8.8147", "13.2302",
                "", "1", "1", "1.0", reserve, "1");
        // Blocks until finishedInsertFare has run and accepts only the reply "Ok"; the id is then
        // read from the farecreatedid preference, or "" if that key is absent.
        Backend.waitFor(() -> done[0]);
        assertEquals("Ok", status[0]);
        return prefs().getString("farecreatedid", "");
    }

    /**
     * Builds the body from a numeric FareId plus alternating key and value pairs, then asserts the
     * exact reply. For example, control("state", "42", "State", "iniciada") sends
     * {"FareId":42,"State":"iniciada"}. An odd number of pairs throws at pairs[i + 1], and a
     * non-numeric fareId throws NumberFormatException.
     */
    static void control(String action, String fareId, Object... pairs) throws Exception {
        JSONObject body = new JSONObject().put("FareId", Long.parseLong(fareId));
        for (int i = 0; i < pairs.length; i += 2) {
            body.put((String) pairs[i], pairs[i + 1]);
        }
        assertEquals("{\"Status\":\"Ok\"}", Backend.control(action, body));
    }

    /** The newest request body of this test's client that the stand-in received for a task, or null. */
    static JSONObject mine(String task) {
        // all() keeps the received order, so the last element is the newest request, and an empty
        // list gives null.
        List<JSONObject> all = all(task);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** The request bodies of this test's client that the stand-in received for a task, oldest first. */
    static List<JSONObject> all(String task) {
        try {
            JSONArray all = Backend.received(task);
            List<JSONObject> mine = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) {
                // optString gives "" for a body without Token, so such bodies never match a
                // registered token and are dropped.
                if (App.token().equals(all.getJSONObject(i).optString("Token"))) {
                    mine.add(all.getJSONObject(i));
                }
            }
            return mine;
        } catch (Exception e) {
            // JSON failures become AssertionError, so callers, several of them inside until
            // conditions, need no checked exceptions.
            throw new AssertionError(e);
        }
    }

    /**
     * Idles the main looper first, so that dialogs posted through handlers are showing. It returns
     * null when the latest dialog is not an androidx AlertDialog or when there is none.
     */
    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog latest = ShadowDialog.getLatestDialog();
        return latest instanceof AlertDialog ? (AlertDialog) latest : null;
    }

    static void click(int button) {
        // Throws NullPointerException if no androidx AlertDialog is showing. The idle afterwards
        // runs the work the click posted, such as a screen change or a request.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message() {
        // Returns null when there is no androidx dialog, so until conditions comparing strings
        // with equals stay false instead of throwing.
        return dialog() == null ? null : ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String text(Fragment fragment, int id) {
        return text(fragment.getView(), id);
    }

    /** A view's text, or null while the screen does not hold that view (an empty list's row). */
    static String text(View view, int id) {
        // A missing view gives null rather than an exception. The bare View that row() returns for
        // an empty list hits this branch.
        TextView text = view.findViewById(id);
        return text == null ? null : text.getText().toString();
    }

    /** The first row of a screen's list, as its adapter shows it. */
    static View row(Fragment fragment) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Builds row 0 through the adapter with no recycled view. With no adapter or an empty one
        // it returns a childless View, so text() on it yields null.
        return list.getAdapter() == null || list.getAdapter().isEmpty() ? new View(list.getContext()) : list.getAdapter().getView(0, null, list);
    }

    static boolean shown(Fragment fragment, int id) {
        // Checks only the view's own visibility flag, not its parents'; an id absent from the
        // screen throws NullPointerException.
        return fragment.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static GoogleMap map(Fragment trip) {
        // getMapAsync delivers the map through a posted callback, so the idle below is what fills
        // map[0]; if the callback still hasn't run, the result is null.
        final GoogleMap[] map = {null};
        ((MapView) trip.getView().findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        // Titles in getMarkers order, which the tests compare against expected lists.
        for (Marker m : map.getMarkers()) {
            titles.add(m.getTitle());
        }
        return titles;
    }

    /** The fareid and farestate columns of the local fares table. */
    static List<String> localFares() {
        // Initialises the database singleton before getInstance. Each row reads "fareid
        // farestate", for example "42 pendente".
        DBAdapter.initializeInstance(RuntimeEnvironment.getApplication());
        List<String> rows = new ArrayList<>();
        try (Cursor c = DBAdapter.getInstance().getAllFares()) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndexOrThrow("fareid")) + " " + c.getString(c.getColumnIndexOrThrow("farestate")));
            }
        }
        return rows;
    }

    /** The system's other poll: the broadcast the repeating alarm sends (see BackgroundFareTest). */
    static void alarmPoll() {
        Application app = RuntimeEnvironment.getApplication();
        // An explicit intent to HasFareStartedTaxiServiceReceiver delivers the alarm's broadcast
        // at once, without waiting for the repeating alarm.
        app.sendBroadcast(new Intent(app, HasFareStartedTaxiServiceReceiver.class));
    }

    static int sent(String action) {
        int n = 0;
        // Counts every broadcast recorded since the application started. The count only grows, so
        // callers compare it before and after an action.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            n += action.equals(i.getAction()) ? 1 : 0;
        }
        return n;
    }

    static boolean broadcast(String action) {
        return sent(action) > 0;
    }

    /** The menu marker: the plain ImageView MainActivity sets as action_fare's action view. */
    static View marker(View view) {
        // An exact class match, so ImageView subclasses are passed over. The search is
        // depth-first, the first match wins, and null means there is none.
        if (view.getClass() == ImageView.class) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = marker(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Back to the app with a pending fare: the fare poll finds it, the menu marker blinks, a tap opens Trip. */
    private Fragment openTrip() {
        // Recorded first because the count is cumulative: waiting for pending + 1 and then pending
        // + 2 proves that each resume's poll finished.
        int pending = sent(MainActivity.ACTION_PENDING);
        c.pause().resume(); // back to the app: the fare poll runs ~100 ms after the resume
        until(() -> sent(MainActivity.ACTION_PENDING) == pending + 1);
        c.pause().resume(); // the menu is rebuilt on resume, and the poll runs again
        until(() -> sent(MainActivity.ACTION_PENDING) == pending + 2);
        // Looked up after the second poll so that it is the rebuilt menu's view; a missing marker
        // fails with NullPointerException at the next assertion.
        View marker = marker(c.get().getWindow().getDecorView());
        assertNotNull("marker blinks", marker.getAnimation());
        marker.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment trip = screen(c.get());
        assertTrue(trip instanceof Trip);
        return trip;
    }

    /** J5: the poll stores the fare, the blinking marker opens Trip, and the poll's broadcasts move it. */
    @Test
    public void tripFollowsTheFare() throws Exception {
        c = App.start();
        MainActivity activity = c.get();
        String id = insertFare(activity, "");
        Fragment trip = openTrip();

        // After openTrip the local table holds exactly this fare, still in the pendente state.
        assertEquals(List.of(id + " pendente"), localFares());
        assertEquals("Rua A, Luanda", prefs().getString("farepickup", ""));
        assertEquals("Rua B, Luanda", prefs().getString("faredropoff", ""));
        assertNotNull(mine("HasFareStarted"));
        assertTrue(broadcast(MainActivity.ACTION_PENDING));
        assertEquals(string(R.string.menu_fare), activity.getTitle());
        // The Trip screen updates its state label asynchronously, and the labels are compared
        // upper-cased.
        until(() -> text(trip, R.id.fareState).equals(string(R.string.state_pending).toUpperCase()));
        GoogleMap map = map(trip);
        // Before a driver is assigned the map has only the pickup and dropoff markers, and the
        // follow and view-fare buttons stay hidden.
        assertEquals(List.of(string(R.string.pickup_place), string(R.string.dropoff_place)), titles(map));
        assertTrue(!shown(trip, R.id.noFares) && !shown(trip, R.id.buttonMapFollow) && !shown(trip, R.id.buttonViewFare));

        control("assign", id, "Name", "Rui", "Contact", "+244923111222", "Marca", "Toyota", "Modelo", "Corolla",
                "Matricula", "LD-12-34", "Latitude", -8.8300, "Longitude", 13.2400);
        alarmPoll(); // still pending: the broadcast reloads the fare with its driver
        until(() -> "Rui".equals(text(row(trip), R.id.name)));
        control("state", id, "State", "iniciada");
        alarmPoll();
        until(() -> text(trip, R.id.fareState).equals(string(R.string.state_started).toUpperCase())
                && titles(map).size() == 3);
        // getString also returns a numeric FareId as text, so the comparison with the string id
        // holds either way.
        assertEquals(id, mine("GetDriverPosition").getString("FareId"));
        Marker driver = map.getMarkers().get(0);
        assertEquals("Rui", driver.getTitle());
        assertEquals(new LatLng(-8.8300, 13.2400), driver.getPosition());
        assertTrue(shown(trip, R.id.buttonMapFollow) && shown(trip, R.id.buttonViewFare));

        trip.getView().findViewById(R.id.buttonMapFollow).performClick();
        // Follow centres the camera on the driver's marker, and the view-fare button then moves
        // the camera away from it.
        assertEquals(driver.getPosition(), map.getCameraPosition().target);
        trip.getView().findViewById(R.id.buttonViewFare).performClick();
        assertTrue(!driver.getPosition().equals(map.getCameraPosition().target));
        trip.getView().findViewById(R.id.buttonMapType).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        // The map-type button switches to satellite and keeps the choice as mapselect 1.
        assertEquals(1, prefs().getInt("mapselect", 0));

        int[] labels = {R.string.state_pickup_place, R.string.state_executing, R.string.state_dropoff_place};
        String[] states = {"local_recolha", "execucao", "local_destino"};
        // Each state moves both the label and the local farestate column. For example, i = 1 sends
        // execucao and waits for state_executing.
        for (int i = 0; i < states.length; i++) {
            control("state", id, "State", states[i]);
            alarmPoll();
            String label = string(labels[i]).toUpperCase();
            until(() -> text(trip, R.id.fareState).equals(label));
            assertEquals(List.of(id + " " + states[i]), localFares());
        }

        // Calling the driver: CALL_PHONE is asked for first; once granted, the tap places the call.
        View row = row(trip);
        assertEquals("LD-12-34", text(row, R.id.licenceplate));
        row.findViewById(R.id.imageCall).performClick();
        // The first tap, without CALL_PHONE, only requests that permission.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CALL_PHONE));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Telephony is declared as well before the second tap, which then starts ACTION_CALL with
        // the driver's contact as a tel: URI.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        row.findViewById(R.id.imageCall).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+244923111222", call.getDataString());
    }

    /** J6: a concluded fare asks for a rating; the Rating screen sends it with the fare id. */
    @Test
    public void concludedFareIsRated() throws Exception {
        c = App.start();
        String id = insertFare(c.get(), "");
        Fragment trip = openTrip();
        // Unlike tripFollowsTheFare, no Latitude or Longitude is sent with this assignment.
        control("assign", id, "Name", "Rui", "Contact", "+244923111222", "Marca", "Toyota", "Modelo", "Corolla",
                "Matricula", "LD-12-34");
        control("state", id, "State", "concluida");
        alarmPoll();
        // Both the concluded broadcast and the showing rating question are needed before the state
        // is checked.
        until(() -> broadcast(MainActivity.ACTION_CONCLUDED) && dialog() != null && dialog().isShowing());
        // A concluded fare leaves the local table, and Trip shows no_fares.
        assertEquals(List.of(), localFares());
        assertEquals(string(R.string.no_fares), text(trip, R.id.noFares));
        assertEquals(string(R.string.ask_rating_question), message());

        // The positive answer opens the Rating screen.
        click(DialogInterface.BUTTON_POSITIVE);
        Fragment rating = screen(c.get());
        assertTrue(rating instanceof Rating);
        ((RatingBar) rating.getView().findViewById(R.id.ratingBar)).setRating(4f);
        rating.getView().findViewById(R.id.buttonRating).performClick();
        // Confirms sending; the request goes out and success is announced by a new dialog.
        click(DialogInterface.BUTTON_POSITIVE);
        until(() -> string(R.string.send_rating_success).equals(message()));
        JSONObject sent = mine("Rating");
        assertEquals(id, sent.getString("FareId"));
        // The RatingBar's 4f travels as the string "4.0", together with this fare's id.
        assertEquals("4.0", sent.getString("Rating"));

        // OK on the success dialog finishes the activity and starts MainActivity again.
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(c.get().isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
    }

    /** J7: a cancelled fare shows the cancelled dialog, leaves the local table, and "no fares" shows. */
    @Test
    public void cancelledFareLeaves() throws Exception {
        c = App.start();
        String id = insertFare(c.get(), "");
        Fragment trip = openTrip();
        control("state", id, "State", "cancelada");
        alarmPoll();
        until(() -> broadcast(MainActivity.ACTION_CANCELED) && dialog() != null && dialog().isShowing());
        assertEquals(string(R.string.canceled_text), message());
        assertEquals(List.of(), localFares());
        // The default "?" tells an absent key from the "" the cancellation leaves in farestate.
        assertEquals("", prefs().getString("farestate", "?"));
        click(DialogInterface.BUTTON_POSITIVE);
        // Once the dialog is dismissed, Trip hides its main layout and shows only the no-fares
        // text.
        assertTrue(shown(trip, R.id.noFares) && !shown(trip, R.id.mainLinearLayout));
        assertEquals(string(R.string.no_fares), text(trip, R.id.noFares));
    }

    /** Back to the trip screen twice, then the fare is cancelled: the screen answers the broadcast once. */
    @Test
    public void tripAnswersEachBroadcastOnce() throws Exception {
        c = App.start();
        String id = insertFare(c.get(), "");
        openTrip();
        // Two more pause and resume cycles while Trip is showing, each waiting for a new pending
        // broadcast.
        for (int i = 0; i < 2; i++) {
            int pending = sent(MainActivity.ACTION_PENDING);
            c.pause().resume();
            until(() -> sent(MainActivity.ACTION_PENDING) > pending);
        }
        control("state", id, "State", "cancelada");
        alarmPoll();
        until(() -> broadcast(MainActivity.ACTION_CANCELED) && dialog() != null && dialog().isShowing());
        // Counts every shown dialog whose message is canceled_text. Exactly one means the repeated
        // resumes did not leave several receivers answering the same broadcast.
        int cancelled = 0;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            cancelled += string(R.string.canceled_text).equals(text(shown.getWindow().getDecorView(), android.R.id.message)) ? 1 : 0;
        }
        assertEquals(1, cancelled);
    }

    /** J8: the trips list's load fails after the user went back from it; the error still shows. */
    @Test
    public void tripsLoadFailsAfterLeaving() throws Exception {
        c = App.start();
        // Makes Backend fail requests, and the finally block turns this off so later tests are not
        // affected.
        Backend.control("config", new JSONObject().put("Outage", true));
        try {
            shadowOf(c.get()).clickMenuItem(R.id.action_trips);
            c.get().getSupportFragmentManager().executePendingTransactions(); // the list asks GetCurrentFares
            // Back is pressed before the GetCurrentFares reply arrives, yet the error toast must
            // still appear.
            pressBack(c.get());
            until(() -> string(R.string.error_ask_request_fare).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            Backend.control("config", new JSONObject().put("Outage", false));
        }
    }

    /** The branches the jobs rest on: NoFare, a refused rating, a new fare id, NoPosition, then FareClosed. */
    @Test
    public void pollBranches() throws Exception {
        c = App.start();
        MainActivity activity = c.get();
        // A resume with no fare at all produces the NOFARE broadcast and leaves farestate as "".
        c.pause().resume();
        until(() -> broadcast(MainActivity.ACTION_NOFARE));
        assertEquals("", prefs().getString("farestate", ""));
        View marker = marker(activity.getWindow().getDecorView());
        // Without a fare the marker does not blink, and tapping it opens Trip with only no_fares
        // shown.
        assertNull("no fare: the marker does not blink", marker.getAnimation());
        marker.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string(R.string.no_fares), text(screen(activity), R.id.noFares));
        assertTrue(!shown(screen(activity), R.id.mainLinearLayout));
        pressBack(activity);

        shadowOf(activity).clickMenuItem(R.id.action_rating); // no concluded fare: the rating is refused
        shadowOf(Looper.getMainLooper()).idle();
        screen(activity).getView().findViewById(R.id.buttonRating).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        until(() -> string(R.string.error_ask_request_fare).equals(ShadowToast.getTextOfLatestToast()));
        // The refused Rating request carries an empty FareId.
        assertEquals("", mine("Rating").getString("FareId"));
        pressBack(activity);

        // The first fare is inserted and a resume polls until the local table holds it.
        String first = insertFare(activity, "");
        c.pause().resume();
        until(() -> localFares().equals(List.of(first + " pendente")));
        String id = insertFare(activity, ""); // the newer open fare is the one reported: it replaces the first
        Fragment trip = openTrip();
        assertEquals(List.of(id + " pendente"), localFares());

        control("assign", id, "Name", "Rui", "Contact", "+244923111222", "Marca", "Toyota", "Modelo", "Corolla",
                "Matricula", "LD-12-34");
        // Records how many GetDriverPosition requests exist, so the wait below needs a new one.
        int asked = all("GetDriverPosition").size();
        alarmPoll();
        until(() -> "Rui".equals(text(row(trip), R.id.name)) && all("GetDriverPosition").size() > asked);
        // Advances the main looper's clock by one second and runs what falls due, so the driver
        // poll's reply is handled before the markers are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        GoogleMap map = map(trip);
        assertEquals(2, map.getMarkers().size()); // NoPosition: no driver marker

        // A position and the iniciada state are set before the alarm poll, so the driver poll has
        // a position to report.
        control("position", id, "Latitude", -8.8300, "Longitude", 13.2400);
        control("state", id, "State", "iniciada");
        alarmPoll();
        until(() -> text(trip, R.id.fareState).equals(string(R.string.state_started).toUpperCase()));
        // Once this count is unchanged at the end, no fare poll ran during the conclusion.
        int polls = all("HasFareStarted").size();
        control("state", id, "State", "concluida"); // no fare poll: the driver poll's FareClosed ends it
        until(() -> string(R.string.ask_rating_question).equals(message()));
        assertEquals(List.of(), localFares());
        assertEquals(polls, all("HasFareStarted").size());
    }

    /** The fareid and isreservation columns of the currentfares table. */
    static List<String> currentFares() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = DBAdapter.getInstance().getAllCurrentFares()) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndexOrThrow("fareid")) + " " + c.getString(c.getColumnIndexOrThrow("isreservation")));
            }
        }
        return rows;
    }

    /** J8: the trips and reservations lists, split by IsReserva, states translated; refresh and empty lists. */
    @Test
    public void tripsAndReservationsAreListed() throws Exception {
        c = App.start();
        MainActivity activity = c.get();
        // The reservations list opens first, and its empty GetCurrentFares reply shows
        // no_reservations.
        shadowOf(activity).clickMenuItem(R.id.action_reservation);
        until(() -> mine("GetCurrentFares") != null);
        assertEquals(string(R.string.no_reservations), text(screen(activity), R.id.noFares));
        shadowOf(activity).clickMenuItem(R.id.action_trips);
        shadowOf(Looper.getMainLooper()).idle();
        Fragment trips = screen(activity);
        assertTrue(trips instanceof GetCurrentFaresFragment);
        assertEquals(string(R.string.menu_trips), activity.getTitle());
        assertEquals(string(R.string.no_trips), text(trips, R.id.noFares));

        String trip = insertFare(activity, "");
        // A reservation for the next day at the current hour and minute with seconds zeroed, in
        // the form yyyy-MM-dd HH:mm:00; row R.id.request must later show this exact text.
        String when = LocalDateTime.now().plusDays(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:00"));
        String reservation = insertFare(activity, when);
        control("assign", trip, "Name", "Rui", "Contact", "+244923111222", "Marca", "Toyota", "Modelo", "Corolla",
                "Matricula", "LD-12-34");
        control("state", trip, "State", "iniciada");
        control("state", reservation, "State", "confirmada");

        shadowOf(activity).clickMenuItem(Menu.FIRST + 103); // the list's refresh item
        until(() -> "Rui".equals(text(row(trips), R.id.driverName)));
        // The local table holds both fares with the reservation first, yet the trips list shows
        // only the one that is not a reservation.
        assertEquals(List.of(reservation + " true", trip + " false"), currentFares());
        assertEquals(1, ((ListView) trips.getView().findViewById(android.R.id.list)).getCount());
        assertEquals(string(R.string.state_started).toUpperCase(), text(row(trips), R.id.state));
        assertEquals("Rua A, Luanda", text(row(trips), R.id.pickupPlace));
        assertTrue(!shown(trips, R.id.noFares));

        shadowOf(activity).clickMenuItem(R.id.action_reservation);
        // Waits for the reservations fragment to replace trips and for its first row to be filled.
        until(() -> screen(activity) != trips && row(screen(activity)).findViewById(R.id.state) != null);
        Fragment reservations = screen(activity);
        assertEquals(string(R.string.menu_reservations), activity.getTitle());
        assertEquals(1, ((ListView) reservations.getView().findViewById(android.R.id.list)).getCount());
        assertEquals(string(R.string.state_confirmed).toUpperCase(), text(row(reservations), R.id.state));
        assertEquals(when, text(row(reservations), R.id.request));
        // No driver was assigned to the reservation, so its row shows to_be_assigned.
        assertEquals(string(R.string.to_be_assigned), text(row(reservations), R.id.driverName));
    }

    /** J17: the up arrow and the back key pop the stack and restore title and arrow; on the menu, the exit dialog. */
    @Test
    public void backNavigation() {
        c = App.start();
        MainActivity activity = c.get();
        ActionBar bar = activity.getSupportActionBar();
        shadowOf(activity).clickMenuItem(R.id.action_reservation);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string(R.string.menu_reservations), activity.getTitle());
        // A pushed screen shows the up arrow.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Home pops the back stack to empty, and the title returns to app_name without the arrow.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(string(R.string.app_name), activity.getTitle());
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        shadowOf(activity).clickMenuItem(R.id.action_trips);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string(R.string.menu_trips), activity.getTitle());
        pressBack(activity);
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(string(R.string.app_name), activity.getTitle());
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // With the back stack empty, back shows the exit dialog, a platform AlertDialog, which
        // dialog() would not return.
        pressBack(activity);
        android.app.AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(exit.isShowing());
        assertEquals(string(R.string.exit), shadowOf(exit).getMessage());
    }

    /**
     * Sends a full key press, down then up, and idles so the resulting fragment pop or dialog runs
     * before the caller checks.
     */
    static void pressBack(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }
}

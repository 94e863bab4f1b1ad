/*
 * Robolectric tests that book taxis through MainActivity's screens end to end, then check the
 * refused and failed paths and late answers. setUp registers three known places with the geocoder
 * shadow, grants location, fixes the last GPS position at HOME, starts the app and waits until the
 * local categories table holds three rows. Each test moves between fragments by clicking views and
 * idling the main looper, and waits on asynchronous work with until instead of assuming it has
 * finished. It then checks the UI, shared preferences and the JSON requests Backend recorded. The
 * helpers share the activity and prefs fields, and shown, map and confirm each wait for their
 * screen, map or dialog before returning it.
 */
package com.alletec.eurotaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.alletec.eurotaxi.Backend.until;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;

import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * J3 (request a taxi now) and J4 (reserve a taxi): main menu → MapPickup → MapDestination →
 * SummaryFragment → InsertFareV2, driven through the buttons, the map stand-in, the Places field
 * and the spinners, against the backend stand-in; then the paths these screens refuse or fail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class BookingTest {
    /**
     * Coordinates registered with the geocoder in setUp. HOME is also the device's last known
     * position, so every pickup map starts there and resolves to HOME's address.
     */
    private static final LatLng HOME = new LatLng(-8.8147, 13.2302);
    private static final LatLng PORT = new LatLng(-8.7950, 13.2230);
    private static final LatLng SQUARE = new LatLng(-8.8203, 13.2424);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default preferences the app writes to, read to check what one screen saves for another:
     * banner, price, pickuplatitude, mapselect and farecreatedid.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Kept so a test can pause and resume the activity, as after a permission prompt.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Clearing first leaves each test with only the three places below plus any it registers
        // itself.
        GeocoderShadow.clear();
        GeocoderShadow.add("Rua Rainha Ginga 29", "Luanda", HOME.latitude, HOME.longitude);
        GeocoderShadow.add("Avenida Murtala Mohamed 10", "Luanda", PORT.latitude, PORT.longitude);
        GeocoderShadow.add("Largo do Kinaxixi 5", "Luanda", SQUARE.latitude, SQUARE.longitude);
        // Permissions and the last known fix are set before App.start, so the activity sees them
        // from its first lifecycle calls.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(HOME.latitude);
        fix.setLongitude(HOME.longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        controller = App.start();
        activity = controller.get();
        // The category spinner positions used below (0, 1 and 2) depend on these three rows being
        // loaded.
        until(() -> rows(db().getAllCategories()) == 3);
    }

    @Test
    public void requestNow() throws Exception {
        // The main menu's banner list has come (MainActivity hands it on to MapPickup).
        until(() -> ReflectionHelpers.getField(activity, "publicityList") != null);
        MapPickup pickup = openPickup(R.id.buttonLocate);
        assertEquals(app.getString(R.string.map_pickup), activity.getTitle());
        // The banner list MainActivity stored shows here: its first item opens its page.
        JSONArray banner = new JSONArray(prefs.getString("banner", ""));
        assertTrue(banner.length() > 0);
        // touchBanner keeps touching until an activity starts, so this compares the first item's
        // url with the extra the opened page received.
        assertEquals(banner.getJSONObject(0).getString("url"), touchBanner(pickup).getStringExtra("url"));
        // Pickup by a Places suggestion: the map follows it.
        pickSuggestion(pickup, "murtala");
        assertEquals("Avenida Murtala Mohamed 10 - Avenida Murtala Mohamed 10", text(pickup.getView(), R.id.textAddress));
        GoogleMap map = map(pickup);
        // The 1e-9 tolerance makes the double comparison effectively exact, which proves the
        // camera moved onto the suggestion's coordinates.
        assertEquals(PORT.latitude, map.getCameraPosition().target.latitude, 1e-9);
        // Category from the categories table; map type normal → satellite → hybrid, kept.
        Spinner category = pickup.getView().findViewById(R.id.category);
        // Position 1 is sent on as category "2", in both the destination arguments and
        // GetFarePrice/InsertFareV2.
        assertEquals("Executivo", category.getAdapter().getItem(1));
        category.setSelection(1);
        // Two presses from the default normal type reach hybrid. The destination map then opens in
        // hybrid, and one more press wraps to normal with mapselect 0, so the cycle and the stored
        // choice carry across screens.
        click(pickup, R.id.buttonMapType);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        click(pickup, R.id.buttonMapType);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        click(pickup, R.id.buttonConfirmPickup);

        MapDestination destination = shown(MapDestination.class);
        assertEquals(app.getString(R.string.map_destination), activity.getTitle());
        Bundle args = destination.getArguments();
        assertEquals("Avenida Murtala Mohamed 10", args.getString("pickupaddress"));
        assertEquals(PORT.longitude, args.getDouble("pickuplongitude"), 1e-9);
        // An empty dateTimeReserve means an immediate request: the InsertFareV2 body below then
        // has no DataHoraReserva.
        assertEquals("", args.getString("dateTimeReserve"));
        assertEquals("2", args.getString("category"));
        assertEquals(String.valueOf(PORT.latitude), prefs.getString("pickuplatitude", ""));
        GoogleMap destinationMap = map(destination);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, destinationMap.getMapType());
        click(destination, R.id.buttonMapType);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, destinationMap.getMapType());
        assertEquals(0, prefs.getInt("mapselect", -1));
        // Fees and payments must both be loaded before the summary, whose payment spinner
        // positions 1 and 2 stand for the two payment rows.
        until(() -> rows(db().getAllFees()) == 2 && rows(db().getAllPayments()) == 2);
        // chooseDestination taps the map, registers an address for the tapped point and waits for
        // it to be shown.
        LatLng target = chooseDestination(destination, "Rua da Missão 12");
        click(destination, R.id.buttonConfirmDestination);

        SummaryFragment summary = shown(SummaryFragment.class);
        View view = summary.getView();
        // The price arrives asynchronously; only once it ends with the currency does it match the
        // value saved in prefs.
        until(() -> text(view, R.id.price).endsWith(" AOA"));
        assertEquals(prefs.getString("price", "") + " AOA", text(view, R.id.price));
        assertEquals("Executivo", text(view, R.id.category));
        assertTrue(text(view, R.id.fareTaxes).contains("Bagagem: 200"));
        // mine waits for the newest GetFarePrice request carrying this client's token.
        assertEquals(2, mine("GetFarePrice").getInt("Categoria"));
        ((Spinner) view.findViewById(R.id.passengers)).setSelection(2);
        ((Spinner) view.findViewById(R.id.payments)).setSelection(2);
        ((TextView) view.findViewById(R.id.obs)).setText("Portão azul");
        click(summary, R.id.requestFareButton);
        // The first dialog with this title asks the user to confirm; pressing it sends
        // InsertFareV2.
        confirm(R.string.request_fare);

        JSONObject fare = mine("InsertFareV2");
        assertEquals("Avenida Murtala Mohamed 10", fare.getString("MoradaRecolha"));
        assertEquals(PORT.latitude, fare.getDouble("LatitudeRecolha"), 1e-9);
        assertEquals("Rua da Missão 12, Luanda, Angola", fare.getString("MoradaDestino"));
        assertEquals(target.longitude, fare.getDouble("LongitudeDestino"), 1e-9);
        assertEquals(Utils.getVersion(app), fare.getString("Version"));
        assertEquals("3", fare.getString("NumeroPassageiros"));
        assertEquals("2", fare.getString("MetodoPagamento"));
        assertEquals(2, fare.getInt("Categoria"));
        assertEquals("Portão azul", fare.getString("Observacoes"));
        assertFalse(fare.has("DataHoraReserva"));
        // A second dialog with the same title follows the server's answer; accepting it opens
        // Trip.
        confirm(R.string.request_fare);
        shown(Trip.class);
        // The created fare's code is saved so later screens can refer to it.
        assertEquals(Backend.fares(App.token()).getJSONObject(0).getString("Codigo"), prefs.getString("farecreatedid", ""));
    }

    @Test
    public void reserve() throws Exception {
        activity.findViewById(R.id.buttonReserve).performClick();
        // Tomorrow, so the reservation time is in the future whatever time the test runs.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the date dialog's callback, which opens the time picker checked on the next
        // line.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 45);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // %tF formats the Calendar as year-month-day, and the picked time follows with zero
        // seconds: the same text the screens pass on and InsertFareV2 sends.
        String when = String.format(Locale.ROOT, "%tF 09:45:00", day);

        // The pickup is left at HOME, so the fare's MoradaRecolha is HOME's full reverse-geocoded
        // line.
        MapPickup pickup = pickupShown();
        assertEquals(when, pickup.getArguments().getString("dateTimeReserve"));
        click(pickup, R.id.buttonConfirmPickup);
        MapDestination destination = shown(MapDestination.class);
        assertEquals(when, destination.getArguments().getString("dateTimeReserve"));
        // Destination by a Places suggestion: the map moves there and its centre is reverse geocoded.
        pickSuggestion(destination, "kinaxixi");
        // The text is rewritten only once the map's new centre has been reverse geocoded as
        // address line, city and country.
        until(() -> text(destination.getView(), R.id.textAddress).equals("Largo do Kinaxixi 5, Luanda, Angola"));
        assertEquals(SQUARE.longitude, map(destination).getCameraPosition().target.longitude, 1e-9);
        click(destination, R.id.buttonConfirmDestination);

        SummaryFragment summary = shown(SummaryFragment.class);
        View view = summary.getView();
        assertEquals(when, text(view, R.id.pickupDatetime));
        assertEquals(View.VISIBLE, view.findViewById(R.id.pickupDatetime).getVisibility());
        // With a reservation time the request button carries the reserve label, and the confirm
        // dialogs use the same string.
        assertEquals(app.getString(R.string.reserve_fare), text(view, R.id.requestFareButton));
        until(() -> text(view, R.id.price).endsWith(" AOA"));
        ((Spinner) view.findViewById(R.id.payments)).setSelection(1);
        click(summary, R.id.requestFareButton);
        confirm(R.string.reserve_fare);
        JSONObject fare = mine("InsertFareV2");
        assertEquals(when, fare.getString("DataHoraReserva"));
        assertEquals("Rua Rainha Ginga 29, Luanda, Angola", fare.getString("MoradaRecolha"));
        // The category spinner was left at its first item, which is sent as 1.
        assertEquals(1, fare.getInt("Categoria"));
        assertEquals(SQUARE.latitude, fare.getDouble("LatitudeDestino"), 1e-9);
        confirm(R.string.reserve_fare);
        // A reservation ends on the current-fares list opened on reservations, not on Trip.
        assertTrue(shown(GetCurrentFaresFragment.class).getArguments().getBoolean("currentreservations"));
        // The server keeps the reservation flag as the string "true".
        assertEquals("true", Backend.fares(App.token()).getJSONObject(0).getString("IsReserva"));
    }

    /** Location off, offline, no address, no price, no payment chosen, the server unreachable. */
    @Test
    public void refusalsAndFailures() throws Exception {
        LocationManager location = app.getSystemService(LocationManager.class);
        // With location services off, the Locate button brings the GPS settings dialog instead of
        // the pickup map.
        shadowOf(location).setLocationEnabled(false);
        activity.findViewById(R.id.buttonLocate).performClick();
        until(() -> latestTitle().equals(app.getString(R.string.gps_settings_title)));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Both menu buttons stay enabled after the refusal, so the user can try again.
        assertTrue(activity.findViewById(R.id.buttonLocate).isEnabled() && activity.findViewById(R.id.buttonReserve).isEnabled());
        // The negative button dismisses the dialog; location is then switched back on for the rest
        // of the test.
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(location).setLocationEnabled(true);

        ShadowConnectivityManager network = shadowOf(app.getSystemService(ConnectivityManager.class));
        // The online network info is kept so it can be restored after simulating no connection.
        NetworkInfo online = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // A null active network is treated as offline, so the tap only shows the no-internet
        // toast.
        network.setActiveNetworkInfo(null);
        activity.findViewById(R.id.buttonLocate).performClick();
        until(() -> app.getString(R.string.nointernet).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.findViewById(R.id.buttonLocate).isEnabled() && activity.findViewById(R.id.buttonReserve).isEnabled());
        network.setActiveNetworkInfo(online);

        // A category without a tariff: no price, the call button instead of the request.
        MapPickup pickup = openPickup(R.id.buttonLocate);
        ((Spinner) pickup.getView().findViewById(R.id.category)).setSelection(2);
        click(pickup, R.id.buttonConfirmPickup);
        MapDestination destination = shown(MapDestination.class);
        // A drag of 150 px left and 100 px down from the centre ends on a point no geocoder entry
        // matches, so the address becomes the not-available text.
        touch(destination, 0, 0, -150, 100);
        until(() -> text(destination.getView(), R.id.textAddress).equals(app.getString(R.string.address_not_available)));
        chooseDestination(destination, "Rua da Missão 12");
        click(destination, R.id.buttonConfirmDestination);
        View consulta = shown(SummaryFragment.class).getView();
        until(() -> text(consulta, R.id.price).equals(app.getString(R.string.unable_get_price)));
        // Without a price the summary offers the call button and hides the request button.
        assertEquals(View.VISIBLE, consulta.findViewById(R.id.buttonCall).getVisibility());
        assertEquals(View.GONE, consulta.findViewById(R.id.requestFareButton).getVisibility());

        // Back to the pickup for a priced category: no payment chosen, then the server unreachable.
        activity.getOnBackPressedDispatcher().onBackPressed();
        activity.getOnBackPressedDispatcher().onBackPressed();
        pickup = shown(MapPickup.class);
        ((Spinner) pickup.getView().findViewById(R.id.category)).setSelection(0);
        click(pickup, R.id.buttonConfirmPickup);
        MapDestination again = shown(MapDestination.class);
        // The new destination screen resolves to the address chosen before, which the geocoder
        // still holds.
        until(() -> text(again.getView(), R.id.textAddress).equals("Rua da Missão 12, Luanda, Angola"));
        click(again, R.id.buttonConfirmDestination);
        SummaryFragment summary = shown(SummaryFragment.class);
        until(() -> text(summary.getView(), R.id.price).endsWith(" AOA"));
        // With the payment spinner at its default position the request is refused with a toast and
        // no dialog.
        click(summary, R.id.requestFareButton);
        assertEquals(app.getString(R.string.please_select_payment), ShadowToast.getTextOfLatestToast());
        ((Spinner) summary.getView().findViewById(R.id.payments)).setSelection(1);
        click(summary, R.id.requestFareButton);
        try {
            // The outage is switched on after the request click but before confirming, so only
            // InsertFareV2 fails.
            Backend.control("config", new JSONObject().put("Outage", true));
            confirm(R.string.request_fare);
            until(() -> app.getString(R.string.error_ask_request_fare).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // In finally, so the outage is switched off however the assertions above end.
            Backend.control("config", new JSONObject().put("Outage", false).put("LatestVersion", "1.0"));
        }
        // After the failure the same summary instance is still shown and no fare was stored.
        assertSame(summary, shown(SummaryFragment.class));
        assertEquals(0, Backend.fares(App.token()).length());
    }

    /** The menu and the summary wait for their online checks without blocking while a slow task holds the queue. */
    @Test
    public void onlineChecksWaitWithoutBlocking() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Occupies the serial task queue before the tap, so the menu's online check has to queue
        // behind it.
        AtomicBoolean held = holdQueue(release);
        activity.findViewById(R.id.buttonLocate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(held.get()); // the tap returned while the queue was still held
        // Released, the queued checks run and the pickup map appears.
        release.countDown();
        click(pickupShown(), R.id.buttonConfirmPickup);
        MapDestination destination = shown(MapDestination.class);
        until(() -> rows(db().getAllPayments()) == 2);
        LatLng target = chooseDestination(destination, "Rua da Missão 12");
        click(destination, R.id.buttonConfirmDestination);

        SummaryFragment summary = shown(SummaryFragment.class);
        until(() -> text(summary.getView(), R.id.price).endsWith(" AOA"));
        ((Spinner) summary.getView().findViewById(R.id.payments)).setSelection(1);
        click(summary, R.id.requestFareButton);
        // The queue is held again before confirming, so the request path also meets a busy queue.
        CountDownLatch again = new CountDownLatch(1);
        held = holdQueue(again);
        confirm(R.string.request_fare);
        assertTrue(held.get());
        again.countDown();
        // Once released, the request still goes out with the tapped destination.
        assertEquals(target.latitude, mine("InsertFareV2").getDouble("LatitudeDestino"), 1e-9);
    }

    /** Location granted at the destination map's request: back from the prompt, its location client and blue dot start. */
    @Test
    public void destinationStartsLocationOnceGranted() {
        // Fine location is denied, so the destination map has to ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapDestination destination = open(new MapDestination(), "1");
        GoogleMap map = map(destination);
        // Waits until the activity has recorded a permission request, whose request code is reused
        // below.
        until(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertFalse(map.isMyLocationEnabled());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is delivered as the system would, with the code the activity asked with.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        controller.pause().resume(); // the system prompt covered the activity
        assertTrue(map.isMyLocationEnabled());
        // The location client fills mLastLocation once it has started.
        until(() -> ReflectionHelpers.getField(destination, "mLastLocation") != null);
    }

    /** Answers that come after the user has left the summary: no crash, and a failed request is still told. */
    @Test
    public void answersAfterLeavingTheSummary() {
        // Category "3" gets no price, so the summary settles on the unable-to-price text.
        SummaryFragment summary = open(new SummaryFragment(), "3");
        until(() -> text(summary.getView(), R.id.price).equals(app.getString(R.string.unable_get_price)));
        // commitNow removes the fragment synchronously, so the calls below arrive as answers to a
        // fragment no longer attached.
        activity.getSupportFragmentManager().beginTransaction().remove(summary).commitNow();
        summary.finishedGetFarePrice("Consulta");
        // A null answer counts as a failed request, and its error toast still appears after
        // leaving.
        summary.finishedInsertFare(null);
        assertEquals(app.getString(R.string.error_ask_request_fare), ShadowToast.getTextOfLatestToast());
        // A successful answer to a detached fragment must not throw.
        summary.finishedInsertFare("Ok");
    }

    /** Holds the shared serial task queue, as a slow request does, until released (5 s at most); true while held. */
    private static AtomicBoolean holdQueue(CountDownLatch release) {
        AtomicBoolean held = new AtomicBoolean(true);
        // execute() puts the task on AsyncTask's default serial executor, so app tasks queued
        // after it wait until it ends.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                try {
                    // The 5 s limit keeps a test that never releases from hanging; the await
                    // result is ignored, so the flag clears either way.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                held.set(false);
                return null;
            }
        }.execute();
        // The caller reads this flag; true means the task is still occupying the queue.
        return held;
    }

    /** Opens a booking screen from the menu: pickup HOME, destination SQUARE, an immediate fare. */
    private <T extends Fragment> T open(T screen, String category) {
        // The keys are the same ones MapDestination's arguments carry in requestNow.
        Bundle args = new Bundle();
        args.putString("pickupaddress", "Rua Rainha Ginga 29");
        args.putDouble("pickuplatitude", HOME.latitude);
        args.putDouble("pickuplongitude", HOME.longitude);
        args.putString("destinationaddress", "Largo do Kinaxixi 5");
        args.putDouble("destinationlatitude", SQUARE.latitude);
        args.putDouble("destinationlongitude", SQUARE.longitude);
        args.putString("dateTimeReserve", "");
        args.putString("category", category);
        screen.setArguments(args);
        // commitNow makes the view exist when this returns, so callers can use getView straight
        // away.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, screen).commitNow();
        return screen;
    }

    private DBAdapter db() {
        // initializeInstance runs on every call, but the database is opened only while dbOpen is
        // false, so repeated calls reuse the open one.
        DBAdapter.initializeInstance(app);
        if (!DBAdapter.dbOpen) {
            DBAdapter.getInstance().openDatabase();
        }
        return DBAdapter.getInstance();
    }

    private static int rows(android.database.Cursor cursor) {
        // The cursor is closed even if getCount throws, so polling with until leaks no cursors.
        try {
            return cursor.getCount();
        } finally {
            cursor.close();
        }
    }

    /** Clicks the Map button and waits for MapPickup with the device position's address. */
    private MapPickup openPickup(int button) {
        activity.findViewById(button).performClick();
        return pickupShown();
    }

    private MapPickup pickupShown() {
        MapPickup pickup = shown(MapPickup.class);
        TextView address = pickup.getView().findViewById(R.id.textAddress);
        // The address comes from reverse geocoding the last known fix set in setUp.
        until(() -> address.getText().toString().equals("Rua Rainha Ginga 29, Luanda, Angola"));
        return pickup;
    }

    /** Types into the address field as a user does and takes the first suggestion. */
    private void pickSuggestion(Fragment screen, String typed) {
        android.widget.AutoCompleteTextView field = screen.getView().findViewById(R.id.textAddress);
        // Focus comes first, as for a typing user, before the text that starts the suggestions.
        field.requestFocus();
        field.setText(typed);
        // Waits until the adapter holds at least one suggestion for the typed text.
        until(() -> field.getAdapter().getCount() > 0);
        // Robolectric shows and lays out no suggestion list (its windows stay invisible), so the
        // tap on the first row is handed to the field's listener as the list would hand it.
        field.getOnItemClickListener().onItemClick(null, null, 0, 0);
        // Idling runs whatever the selection posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the map off its centre; the point is reverse geocoded 2 s after the camera stops. */
    private LatLng chooseDestination(Fragment screen, String line) {
        // Start and end are the same point, so this is a tap 60 px right and 40 px up from the
        // centre, not a pan.
        LatLng target = touch(screen, 60, -40, 60, -40);
        // Registered straight after the tap, so the address exists when the delayed reverse
        // geocoding asks for it.
        GeocoderShadow.add(line, "Luanda", target.latitude, target.longitude);
        until(() -> text(screen.getView(), R.id.textAddress).equals(line + ", Luanda, Angola"));
        return target;
    }

    /** A finger down and up on the map, pixels off its centre (a pan when they differ); the point under the end. */
    private LatLng touch(Fragment screen, int fromX, int fromY, int toX, int toY) {
        MapView view = screen.getView().findViewById(R.id.map);
        // Offsets are measured from this centre pixel of the map view.
        int x = view.getWidth() / 2;
        int y = view.getHeight() / 2;
        // The target is projected before any event, from the camera as it stands, so it is the
        // point under the end pixel.
        LatLng point = map(screen).getProjection().fromScreenLocation(new Point(x + toX, y + toY));
        long t = SystemClock.uptimeMillis();
        // Down at the start offset, then move and up at the end offset, 20 ms apart. From (0,0) to
        // (-150,100) this is a drag of 150 px left and 100 px down.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x + fromX, y + fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + toX, y + toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + toX, y + toY, 0));
        return point;
    }

    /** Touches the banner until its rotation has shown an item; the page it opened. */
    private Intent touchBanner(Fragment screen) {
        View image = screen.getView().findViewById(R.id.image);
        // A one-element array lets the lambda pass the started intent out.
        Intent[] opened = new Intent[1];
        until(() -> {
            long t = SystemClock.uptimeMillis();
            // Only ACTION_DOWN is sent; each poll touches the banner once.
            image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
            // getNextStartedActivity consumes the recorded start and stays null until a touch has
            // opened a page.
            opened[0] = shadowOf(app).getNextStartedActivity();
            return opened[0] != null;
        });
        assertEquals(PublicityViewer.class.getName(), opened[0].getComponent().getClassName());
        return opened[0];
    }

    private static GoogleMap map(Fragment screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) screen.getView().findViewById(R.id.map)).getMapAsync(m -> map[0] = m);
        until(() -> map[0] != null);
        return map[0];
    }

    private static String latestTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An absent or dismissed dialog yields "", so an old closed dialog never matches a title.
        return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    /** Waits for a dialog with this title and presses its positive button. */
    private static void confirm(int title) {
        until(() -> latestTitle().equals(RuntimeEnvironment.getApplication().getString(title)));
        // The looper is idled after the press so the dialog's handler and what it posts have run
        // before the caller goes on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Fragment screen, int id) {
        screen.getView().findViewById(id).performClick();
        // The idle lets work the click posted, such as fragment transactions, run before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T shown(Class<T> type) {
        // Waits until the fragment in content_frame is of the requested type; the cast below is
        // then safe from a class-cast failure.
        until(() -> type.isInstance(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame)));
        return (T) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The newest request of this client the stand-in received for a task (waits for one). */
    private static JSONObject mine(String task) throws Exception {
        JSONObject[] found = new JSONObject[1];
        until(() -> {
            try {
                JSONArray all = Backend.received(task);
                // Scanning from the end and stopping at the first match returns the newest
                // request; the token filter skips other clients' requests.
                for (int i = all.length() - 1; i >= 0 && found[0] == null; i--) {
                    if (all.getJSONObject(i).optString("Token").equals(App.token())) {
                        found[0] = all.getJSONObject(i);
                    }
                }
                return found[0] != null;
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so JSON errors fail the test as an
                // AssertionError.
                throw new AssertionError(e);
            }
        });
        return found[0];
    }
}

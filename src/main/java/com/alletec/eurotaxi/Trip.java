/*
 * Shows the user's current fare: rows from the local database fill a list of driver and car
 * details, and the last row read drives a map with pickup, dropoff and driver markers plus a state
 * label. Fare state is kept in shared preferences under "farestate". updateFareState copies it to
 * the database and the label, and compares it with "oldstatus" so the side effects of a state
 * change run once per transition. While a fare is in progress, getDriverPosition runs a Timer
 * whose ticks hop to the main thread and call getPosition. The web service then calls back
 * finishedGetDriverPosition, which reads position and state from preferences, redraws the map and
 * passes the state to updateFareState, while MyBroadcastReceiver turns state broadcasts into the
 * same reloads, polling, deletes and dialogs.
 */
package com.alletec.eurotaxi;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alletec.eurotaxi.interfaces.NVTaxiGetDriverPositionInterface;
import com.alletec.eurotaxi.webservices.NvTaxiGetDriverPosition;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import static com.alletec.eurotaxi.Constant.DEBUG;

public class Trip extends Fragment implements NVTaxiGetDriverPositionInterface, OnMapReadyCallback {

    /**
     * Inflated layout; getAllFares looks up the fare ListView through it on every reload.
     */
    private View rootView;
    private LinearLayout mainLinearLayout, listLinearLayout;
    private AppCompatTextView fareStateTxt, noFaresTxt;
    private ListView listFares;
    private MapView mapView;
    private AlertDialog ratingAlertDialog, canceledAlertDialog;
    private AppCompatButton mapFollowDriver, mapType, mapViewFare;
    /**
     * Created and registered once in onResume, unregistered in onDestroy; null means not yet
     * registered.
     */
    private MyBroadcastReceiver myBroadcastReceiver;
    private MyAdapter cursorAdapter;
    /**
     * getPosition replaces this with a new instance for each poll, so it only refers to the most
     * recent request.
     */
    private NvTaxiGetDriverPosition driverPositionWebService;
    /**
     * The driver marker this fragment tracks; each path that adds one removes the previous one
     * first, so this reference points at a single marker at a time.
     */
    private Marker driverMarker;

    private SharedPreferences app_preferences;
    private SharedPreferences.Editor editor;

    private Intent intent;

    private GoogleMap map;
    /**
     * One builder shared by every marker added here: title, snippet and icon set for one marker
     * carry over to the next unless overwritten, so the driver marker built in goToCurrentLocation
     * keeps the last snippet set by addMarkers.
     */
    private MarkerOptions markerOptions;

    /**
     * Static copy of the DBAdapter singleton, set in onCreateView and used by getAllFares,
     * updateFareState and deleteFares.
     */
    public static DBAdapter mDBAdapter;
    /**
     * Cursor over every fare row; getAllFares opens it and closes it on both the rows and the
     * no-rows path.
     */
    private Cursor mItemCursor;

    private Handler handler;

    /**
     * getDriverTimer drives position polling; code that stops it cancels and purges it, and a new
     * Timer is built for every restart.
     */
    private Timer fareTimer, getDriverTimer;

    private Tracker mTracker;

    private FusedLocationProviderClient mFusedLocationClient;

    private String TAG = Trip.class.getSimpleName();

    /**
     * Refilled by getAllFares on each reload and handed to a fresh MyAdapter, so the list shows
     * every row in cursor order.
     */
    private ArrayList<FareList> fareArrayList;

    /**
     * Raw coordinate strings from the database; getAllFares parses them into pickupLatLng and
     * dropoffLatLng.
     */
    private String pickupLatitude, pickupLongitude, dropoffLatitude, dropoffLongitude;
    /**
     * Hold the values of the last row getAllFares read; fareId is the id sent to the web service
     * and deleted on conclude or cancel, and fareState is also overwritten from the "farestate"
     * preference.
     */
    private String driverName, pickupPlace, dropoffPlace, fareId, userToken, fareObs, farePayment,
            driverDateTime, oldStatus, newStatus, fareState;
    /**
     * Map type index persisted under "mapselect": 0 normal, 1 satellite, 2 hybrid, as onMapReady
     * applies it and mapType cycles it.
     */
    private int rdButton;
    /**
     * Phone number kept across a permission request so onRequestPermissionsResult can dial it;
     * getAllFares also overwrites it with each row's contact.
     */
    private String contact;
    /**
     * pickupLatLng and dropoffLatLng must both be non-null for goToCurrentLocation to draw
     * anything; driverLatLng stays null until a non-zero position arrives.
     */
    private LatLng driverLatLng, pickupLatLng, dropoffLatLng;
    /**
     * Last known driver coordinates; a value of 0 in either is treated as no position, which keeps
     * the follow button inert.
     */
    private double curLatitude, curLongitude;

    /**
     * State values as stored in the "farestate" preference and the database; every state test in
     * this class compares against these with equals.
     */
    private String STATE_PENDING = "pendente";
    private String STATE_STARTED = "iniciada";
    private String STATE_PICKUP_PLACE = "local_recolha";
    private String STATE_EXECUTING = "execucao";
    private String STATE_DROPOFF_PLACE = "local_destino";
    private String STATE_CONCLUDED = "concluida";
    private String STATE_CANCEL = "cancelada";
    private String STATE_NOFARE = "NoFare";

    /**
     * sendNotification posts under this id, so a new notification replaces the previous one, and
     * the same id is cancelled when the trip screen or some broadcasts show the fare.
     */
    private int NOTIFICATION_ID = 100;
    private boolean fareCreated;
    /**
     * refreshDriverTimer is in seconds: getDriverPosition multiplies it by 1000, so 10 gives a
     * 10000 ms period.
     */
    private int refreshTimer = 10;
    private int refreshDriverTimer = 10;
    /**
     * False from getPosition until finishedGetDriverPosition runs; it only stops getDriverPosition
     * from replacing the timer while a request is in flight, and ticks of an existing timer still
     * call getPosition.
     */
    private boolean startGetDriverUpdate = true;

    /**
     * Request code passed with the CALL_PHONE request and matched in onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_CALL = 98;
    private LocationCallback mLocationCallback;

    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    /**
     * followDriver makes the camera centre on the driver instead of fitting the fare bounds; the
     * map buttons set the two flags as a pair and deleteFares clears both.
     */
    private boolean followDriver = false;
    private boolean viewFare = false;

    /**
     * Builds the view with all fare UI hidden, restores token, map type and last handled state
     * from preferences, opens the shared database and wires the map buttons; fare data itself is
     * loaded later by onResume through getAllFares.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.trip_fragment, container, false);
        // The fragment instance is kept across activity recreation, so the fields above survive a
        // rotation.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // The user is now looking at the trip, so a pending fare notification under
        // NOTIFICATION_ID is removed.
        if (isAdded()) {
            final NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);
        }

        // getSupportActionBar returns null when the activity has no action bar; the catch lets the
        // screen load without the up button.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        try {
            getActivity().setTitle(MyApplication.getAppContext().getResources().getString(R.string.menu_fare));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // The tracker may be null; mapType checks it before sending each event.
        mTracker = ((MyApplication) getActivity().getApplication())
                .getDefaultTracker();

        // Initialize the database adapter singleton
        DBAdapter.initializeInstance(getActivity());
        mDBAdapter = DBAdapter.getInstance();
        // Check if the database connection is open and if not, open it
        if (!DBAdapter.dbOpen) {
            mDBAdapter.openDatabase();
        }

        // Preferences shared with other screens and the web services; keys read here include
        // "token", "farecreated", "oldstatus" and "mapselect".
        app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = app_preferences.edit();

        userToken = app_preferences.getString("token", "");
        fareCreated = app_preferences.getBoolean("farecreated", false);
        oldStatus = app_preferences.getString("oldstatus", "");
        // Read before getMapAsync so onMapReady can apply the saved map type.
        rdButton = app_preferences.getInt("mapselect", 0);

        fareStateTxt = (AppCompatTextView) rootView.findViewById(R.id.fareState);
        // Stays hidden until updateFareState or updateFareStateDisplay receives a non-empty state.
        fareStateTxt.setVisibility(View.GONE);

        noFaresTxt = (AppCompatTextView) rootView.findViewById(R.id.noFares);
        // Shown by default; getAllFares hides it once at least one fare row exists.
        noFaresTxt.setVisibility(View.VISIBLE);
        noFaresTxt.setText(MyApplication.getAppContext().getResources().getString(R.string.no_fares));

        listLinearLayout = (LinearLayout) rootView.findViewById(R.id.listLinearLayout);

        mainLinearLayout = (LinearLayout) rootView.findViewById(R.id.mainLinearLayout);
        // Hidden until getAllFares finds a row, and hidden again by noFaresAvailable.
        mainLinearLayout.setVisibility(View.GONE);

        fareArrayList = new ArrayList<>();

        mapView = (MapView) rootView.findViewById(R.id.map);
        // MapView needs the fragment lifecycle forwarded to it. Here onCreate and onResume are
        // called straight away (onPause, onResume and onDestroy then follow the fragment's), and
        // onMapReady arrives later, so map stays null until then.
        mapView.onCreate(savedInstanceState);
        mapView.onResume();
        mapView.getMapAsync(this);
        mapView.setVisibility(View.VISIBLE);

        try {
            // Initialises the maps library so BitmapDescriptorFactory can build marker icons even
            // before onMapReady; a failure is only logged.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        markerOptions = new MarkerOptions();

        mapFollowDriver = (AppCompatButton) rootView.findViewById(R.id.buttonMapFollow);
        // Hidden until a non-pending state makes updateFareState or the receiver show it, since
        // there is no driver to follow while pending.
        mapFollowDriver.setVisibility(View.GONE);
        mapFollowDriver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                try {
                    if (DEBUG) {
                        Log.i(TAG, "FARESTATE: " + fareState);
                        Log.i(TAG, "CURLATITUDE: " + curLatitude);
                    }

                    // Following needs an active fare and a known driver position; if fareState is
                    // still null the equals call throws, the catch swallows it and the tap does
                    // nothing.
                    if (!fareState.equals(STATE_PENDING) && !fareState.equals(STATE_CANCEL) &&
                            !fareState.equals(STATE_CONCLUDED) && curLatitude != 0 && curLongitude != 0) {

                        followDriver = true;
                        viewFare = false;

                        // Drops the old driver marker so the redraw below starts without it.
                        if (driverMarker != null) {
                            driverMarker.remove();
                            driverMarker = null;
                        }
                        // With followDriver set, goToCurrentLocation ends by moving the camera
                        // onto driverLatLng instead of fitting bounds.
                        goToCurrentLocation();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mapViewFare = (AppCompatButton) rootView.findViewById(R.id.buttonViewFare);
        mapViewFare.setVisibility(View.GONE);
        mapViewFare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                try {
                    // Switches the camera back to fitting the fare's bounds on the next redraw.
                    followDriver = false;
                    viewFare = true;
                    goToCurrentLocation();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        mapType = (AppCompatButton) rootView.findViewById(R.id.buttonMapType);
        mapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DEBUG)
                    Log.i(TAG, "SETTINGS RDBUTTON: " + rdButton);
                mapType();
            }
        });

        return rootView;
    }

    /**
     * Cycles the map type on each tap: index 0 switches to satellite and stores 1, 1 switches to
     * hybrid and stores 2, anything else switches to normal and stores 0. Does nothing before
     * onMapReady because map is null.
     */
    public void mapType() {
        if (map != null) {
            if (DEBUG)
                Log.i(TAG, "RDBUTTON: " + rdButton);
            if (rdButton == 0) {
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                if (mTracker != null) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Button Map Normal")
                            .build());
                }
                rdButton = 1;
                if (DEBUG)
                    Log.i(TAG, "SELECTED RDBUTTON: " + rdButton);
                // commit writes synchronously, so the new index is on disk before the next
                // onCreateView reads "mapselect".
                editor.putInt("mapselect", rdButton);
                editor.commit();
            } else if (rdButton == 1) {
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                rdButton = 2;
                if (DEBUG)
                    Log.i(TAG, "SELECTED RDBUTTON: " + rdButton);
                if (mTracker != null) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Button Map Satellite")
                            .build());
                }
                editor.putInt("mapselect", rdButton);
                editor.commit();
            } else {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                rdButton = 0;
                if (DEBUG)
                    Log.i(TAG, "SELECTED RDBUTTON: " + rdButton);
                if (mTracker != null) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Button Map Hybrid")
                            .build());
                }
                editor.putInt("mapselect", rdButton);
                editor.commit();
            }
        }
    }


    /**
     * Removes every item from the options menu while this fragment is shown.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
    }

    /**
     * Keeps the map, enables its controls, applies the saved type and redraws whatever fare data
     * getAllFares already loaded, since drawing before this point had no map to use. An rdButton
     * outside 0 to 2 leaves the default type.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        if (DEBUG) Log.i(TAG, "ON MAP READY");

        map = googleMap;

        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setAllGesturesEnabled(true);

        if (rdButton == 0) {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        } else if (rdButton == 1) {
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
        } else if (rdButton == 2) {
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        }

        // getAllFares may have run before the map existed; this redraw puts its markers on the
        // map.
        goToCurrentLocation();
    }

    /**
     * Redraws the whole map: clears it, adds the driver marker in active states, adds pickup and
     * dropoff markers, then moves the camera. Bounds depend on fareState: pending spans pickup and
     * dropoff, STATE_STARTED and STATE_PICKUP_PLACE use pickup, STATE_EXECUTING and
     * STATE_DROPOFF_PLACE use dropoff, and a known driver is added in any active state. Before
     * onMapReady the marker calls throw and the catch ends the redraw.
     */
    public void goToCurrentLocation() {
        if (DEBUG) {
            Log.i(TAG, "GOTOCURRENTLOCATION()");
            Log.i(TAG, "GOTOCURRENTLOCATION() FARE STATE: " + fareState);
            Log.i(TAG, "GOTOCURRENTLOCATION() DRIVERLATLON: " + driverLatLng);
            Log.i(TAG, "GOTOCURRENTLOCATION() PICKUPLATLON: " + pickupLatLng);
        }

        try {
            if (map != null) {
                map.clear();
            }

            // Nothing is drawn until getAllFares has set both points; deleteFares nulls
            // pickupLatLng, so after a delete the map is only cleared.
            if (pickupLatLng != null && dropoffLatLng != null) {

                // Building the bounds for the map
                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                // fareState is set by getAllFares in the same pass that sets these points, so it
                // is non-null on this path.
                if (fareState.equals(STATE_PENDING)) {
                    builder.include(pickupLatLng);
                    builder.include(dropoffLatLng);
                }

                if (fareState.equals(STATE_STARTED)) {
                    builder.include(pickupLatLng);
                }

                if (fareState.equals(STATE_PICKUP_PLACE)) {
                    builder.include(pickupLatLng);
                }

                if (fareState.equals(STATE_EXECUTING)) {
                    builder.include(dropoffLatLng);
                }

                if (fareState.equals(STATE_DROPOFF_PLACE)) {
                    builder.include(dropoffLatLng);
                }

                if (DEBUG)
                    Log.i(TAG, "FARESTATE: " + fareState);

                if (driverLatLng != null) {
                    if (!driverLatLng.toString().isEmpty()) {
                        // The driver is drawn only while the fare is in progress; pending,
                        // canceled and concluded fares show just pickup and dropoff.
                        if (!fareState.equals(STATE_PENDING) && !fareState.equals(STATE_CANCEL) && !fareState.equals(STATE_CONCLUDED)) {
                            // Clears the previously touched position

                            if (driverLatLng.latitude != 0 && driverLatLng.longitude != 0) {
                                if (map != null) {
                                    map.clear();
                                }
                                if (driverMarker != null) {
                                    driverMarker.remove();
                                    driverMarker = null;
                                }
                                if (DEBUG) {
                                    Log.i(TAG, "ADD DRIVER MARKER: " + driverMarker);
                                    Log.i(TAG, "ADD DRIVER MARKER LATLNG: " + driverLatLng);
                                }

                                builder.include(driverLatLng);
                                // Built from the shared markerOptions with icon, position and name
                                // title; the date and time title is added only by
                                // finishedGetDriverPosition.
                                driverMarker = map.addMarker(markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.driver_marker))
                                        .position(driverLatLng).title(driverName));
                            }
                        }
                    }
                }

                if (DEBUG) {
                    Log.i(TAG, "ADD PICKUP MARKER: " + pickupLatLng);
                    Log.i(TAG, "ADD DROPOFF MARKER: " + dropoffLatLng);
                }

                // Each call sets title, snippet and icon on the shared options before adding, so
                // pickup and dropoff never inherit the driver's icon.
                addMarkers(pickupLatLng, "pickup");
                addMarkers(dropoffLatLng, "dropoff");

                // Follow mode keeps the current zoom and only recentres on the driver.
                if (followDriver) {
                    map.moveCamera(CameraUpdateFactory.newLatLng(driverLatLng));
                } else {
                    final LatLngBounds bounds = builder.build();
                    // The 200 px padding keeps edge markers off the screen border. In
                    // STATE_CANCEL, STATE_CONCLUDED or an empty state nothing is included, build
                    // throws IllegalStateException and the catch leaves the camera where it was
                    // after the markers are drawn.
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 200));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts position polling: the first tick comes 1000 ms after scheduling and later ones every
     * 1000 * refreshDriverTimer ms, for example 10000 ms with the default of 10.
     */
    public void getDriverPosition() {
        if (DEBUG) Log.i(TAG, "START GET DRIVER UPDATE: " + startGetDriverUpdate);

        // While a request is in flight the existing timer is left running rather than rebuilt, so
        // repeated state broadcasts do not reset its schedule.
        if (startGetDriverUpdate) {
            // A cancelled Timer cannot schedule again, so the old one is discarded and a new one
            // made, keeping a single polling timer.
            if (getDriverTimer != null) {
                getDriverTimer.cancel();
                getDriverTimer.purge();
                getDriverTimer = null;
            }

            getDriverTimer = new Timer();
            getDriverTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        // Timer ticks run on the timer's own thread; posting to the main looper
                        // moves getPosition and everything it touches onto the UI thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    if (DEBUG)
                                        Log.i(TAG, "GET DRIVER POSITION");

                                    getPosition();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1000, 1000 * refreshDriverTimer);
        }
    }

    /**
     * Sends one position request for the current token and fareId; the delegate is set before
     * execute so the result reaches finishedGetDriverPosition on this fragment.
     */
    public void getPosition() {
        if (DEBUG) Log.i(TAG, "GET POSITION");

        startGetDriverUpdate = false;
        // A new web service object per poll, built with the current activity.
        driverPositionWebService = new NvTaxiGetDriverPosition(getActivity());
        driverPositionWebService.delegateGetDriverPosition = this;
        driverPositionWebService.execute(userToken, fareId);

    }

    /**
     * Handles one poll result. Only "Ok" (any case), "FareClosed" and "NoPosition" lead on; the
     * state, position and time are then read from preferences rather than from the callback. A
     * null or other status leaves map and state untouched.
     */
    @Override
    public void finishedGetDriverPosition(String status) {
        if (DEBUG) Log.i(TAG, "FINISHED GET DRIVER POSITION STATUS: " + status);

        // Reset before any checks, so even a failed poll lets getDriverPosition rebuild the timer
        // again.
        startGetDriverUpdate = true;

        if (status != null) {
            if (status.equalsIgnoreCase("Ok") || status.equals("FareClosed") || status.equals("NoPosition")) {
                fareState = app_preferences.getString("farestate", "");

                String driverLatitude = app_preferences.getString("driverlatitude", "0");
                String driverLongitude = app_preferences.getString("driverlongitude", "0");
                driverDateTime = app_preferences.getString("driverdatetime", "");

                // Missing preferences default to "0", and a 0 in either coordinate stops here, so
                // neither the map nor updateFareState is touched when no position is known.
                if (Double.valueOf(driverLatitude) != 0 && Double.valueOf(driverLongitude) != 0) {
                    driverLatLng = new LatLng(Double.valueOf(driverLatitude), Double.valueOf(driverLongitude));
                    // The follow-driver button reads the known position from these.
                    curLatitude = driverLatLng.latitude;
                    curLongitude = driverLatLng.longitude;

                    if (DEBUG) {
                        Log.i(TAG, "FINISHED GETDRIVER FARE STATE: " + fareState);
                        Log.i(TAG, "FINISHED GETDRIVER DRIVER MARKER: " + driverMarker);
                        Log.i(TAG, "FINISHED GETDRIVER DRIVERLATLNG: " + driverLatLng);
                        Log.i(TAG, "FINISHED GETDRIVER DRIVERNAME: " + driverName);
                        Log.i(TAG, "FINISHED GETDRIVER DRIVERDATETIME: " + driverDateTime);
                    }

                    // Until onMapReady the map is null; its goToCurrentLocation then draws the
                    // driver from driverLatLng.
                    if (map != null && !fareState.equals(STATE_PENDING) && !fareState.equals(STATE_CANCEL) && !fareState.equals(STATE_CONCLUDED)) {
                        if (driverMarker != null) {
                            driverMarker.remove();
                            driverMarker = null;
                        }
                        // This title carries the driver's name and the time from "driverdatetime",
                        // unlike the one goToCurrentLocation builds.
                        driverMarker = map.addMarker(markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.driver_marker))
                                .position(driverLatLng).title(driverName + " " + driverDateTime));
                    }

                    if (DEBUG) {
                        Log.i(TAG, "FINISHED GETDRIVER FOLLOWDRIVER: " + followDriver);
                        Log.i(TAG, "FINISHED GETDRIVER VIEWFARE: " + viewFare);
                    }

                    // Follow mode animates to the driver at the current zoom; otherwise
                    // goToCurrentLocation clears the map, which also removes the marker just
                    // added, and redraws everything including a new driver marker.
                    if (followDriver && map != null) {
                        final float zoomLevel = map.getCameraPosition().zoom;
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(driverLatLng, zoomLevel));
                    } else {
                        goToCurrentLocation();
                    }
                    // Applied after the map work so updateFareState's transition handling sees the
                    // state this poll brought; an empty state is skipped.
                    if (!fareState.isEmpty()) {
                        updateFareState(fareState);
                    }
                }
            }
        }
    }

    /**
     * Stores the state in the database row and in "farestate", refreshes the label, then compares
     * with "oldstatus" to act only on a change. For example two polls both returning
     * STATE_EXECUTING after STATE_PICKUP_PLACE: the first redraws, sets the label and restarts
     * polling; the second only rewrites the database, preference and label.
     */
    public void updateFareState(String farestate) {
        if (DEBUG) Log.i(TAG, "UPDATE FARE STATE: " + farestate);

        mDBAdapter.updateFareState(fareId, farestate);

        editor.putString("farestate", farestate);
        editor.commit();

        // An empty state, as written by deleteFares, leaves the label as it is.
        if (!farestate.isEmpty()) {
            fareStateTxt.setVisibility(View.VISIBLE);

            updateFareStateDisplay(farestate);
        }

        newStatus = farestate;
        // Read from preferences rather than the field because deleteFares resets "oldstatus" to
        // empty, which makes the next state count as a change.
        oldStatus = app_preferences.getString("oldstatus", "");

        if (DEBUG) {
            Log.i(TAG, "NEW STATE: " + newStatus);
            Log.i(TAG, "OLD STATE: " + oldStatus);
        }

        // The stored value is updated before the branches below, so a nested call such as the one
        // getAllFares makes sees no change and does not repeat these steps.
        if (!newStatus.equals(oldStatus)) {
            oldStatus = newStatus;
            editor.putString("oldstatus", oldStatus);
            editor.commit();

            if (DEBUG) {
                Log.i(TAG, "NEW STATE!=OLDSTATE");
                Log.i(TAG, "OLD STATE: " + oldStatus);
            }

            // Pending: no driver yet, so the follow and view buttons are hidden, the fare
            // notification is removed and the rows are reloaded.
            if (newStatus.equals(STATE_PENDING)) {
                if (DEBUG)
                    Log.i(TAG, "SEND INTENT: com.alletec.eurotaxi.ACTION_PENDING");

                listLinearLayout.setVisibility(View.VISIBLE);

                fareStateTxt.setText(MyApplication.getAppContext().getResources().getString(R.string.state_pending).toUpperCase());

                goToCurrentLocation();

                if (isAdded()) {
                    final NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(NOTIFICATION_ID);
                }

                mapFollowDriver.setVisibility(View.GONE);
                mapViewFare.setVisibility(View.GONE);

                // getAllFares calls back into updateFareState with the same state, which the
                // transition check above turns into a no-op.
                getAllFares();
            } else {
                // Any non-pending state shows the camera buttons and clears "notifsent".
                mapFollowDriver.setVisibility(View.VISIBLE);
                mapViewFare.setVisibility(View.VISIBLE);

                editor.putBoolean("notifsent", false);
                editor.commit();
            }

            // STATE_STARTED through STATE_DROPOFF_PLACE share the same pattern: show the list,
            // redraw, set the label and make sure polling runs.
            if (newStatus.equals(STATE_STARTED)) {

                if (DEBUG)
                    Log.i(TAG, "SEND INTENT: com.alletec.eurotaxi.ACTION_INITIATED");

                listLinearLayout.setVisibility(View.VISIBLE);

                goToCurrentLocation();

                fareStateTxt.setText(MyApplication.getAppContext().getResources().getString(R.string.state_started).toUpperCase());

                mapFollowDriver.setVisibility(View.VISIBLE);
                mapViewFare.setVisibility(View.VISIBLE);

                // Starts the timer, or leaves the running one alone if a request is in flight.
                getDriverPosition();
            }

            if (newStatus.equals(STATE_PICKUP_PLACE)) {

                if (DEBUG)
                    Log.i(TAG, "SEND INTENT: com.alletec.eurotaxi.ACTION_PICKUP_PLACE");

                listLinearLayout.setVisibility(View.VISIBLE);

                goToCurrentLocation();

                fareStateTxt.setText(MyApplication.getAppContext().getResources().getString(R.string.state_pickup_place).toUpperCase());

                getDriverPosition();
            }

            if (newStatus.equals(STATE_EXECUTING)) {

                if (DEBUG)
                    Log.i(TAG, "SEND INTENT: com.alletec.eurotaxi.ACTION_EXECUTING");

                listLinearLayout.setVisibility(View.VISIBLE);

                goToCurrentLocation();

                fareStateTxt.setText(MyApplication.getAppContext().getResources().getString(R.string.state_executing).toUpperCase());

                getDriverPosition();
            }

            if (newStatus.equals(STATE_DROPOFF_PLACE)) {

                if (DEBUG)
                    Log.i(TAG, "SEND INTENT: com.alletec.eurotaxi.ACTION_DROPOFF_PLACE");

                listLinearLayout.setVisibility(View.VISIBLE);

                goToCurrentLocation();

                fareStateTxt.setText(MyApplication.getAppContext().getResources().getString(R.string.state_dropoff_place).toUpperCase());

                getDriverPosition();
            }

            // Concluded: polling stops, the rating dialog opens, then deleteFares removes the row
            // and reloads. Rating captures fareId before deleteFares runs getAllFares, which may
            // overwrite the field.
            if (newStatus.equals(STATE_CONCLUDED)) {

                if (DEBUG) {
                    Log.i(TAG, "SEND INTENT: com.alletec.eurotaxi.ACTION_CONCLUDED");
                }

                // Cancelled but not nulled; getDriverPosition or onPause later discard it.
                if (getDriverTimer != null) {
                    getDriverTimer.cancel();
                    getDriverTimer.purge();
                }

                fareStateTxt.setText(MyApplication.getAppContext().getResources().getString(R.string.state_finished).toUpperCase());

                Rating(fareId);

                deleteFares(fareId);
            }

            // Canceled: polling stops, the row is deleted and the cancel dialog shown, then fareId
            // is emptied in the field and in "fareid".
            if (newStatus.equals(STATE_CANCEL)) {

                if (DEBUG)
                    Log.i(TAG, "SEND INTENT: com.alletec.eurotaxi.ACTION_CANCELED");

                if (getDriverTimer != null) {
                    getDriverTimer.cancel();
                    getDriverTimer.purge();
                }

                if (isAdded()) {
                    fareStateTxt.setText(MyApplication.getAppContext().getResources().getString(R.string.state_canceled).toUpperCase());
                }

                deleteFares(fareId);

                canceledDialog();

                // Later polls and deletes then use an empty id rather than the canceled one.
                fareId = "";
                editor.putString("fareid", fareId);
                editor.commit();
            }
        }
    }

    /**
     * Updates only the label text and list visibility for a state, with no database, preference or
     * polling side effects. An unrecognised non-empty state makes the label visible with its
     * previous text.
     */
    public void updateFareStateDisplay(String farestate) {
        if (DEBUG) Log.i(TAG, "UPDATE FARE STATE DISPLAY: " + farestate);

        if (!farestate.isEmpty()) {
            fareStateTxt.setVisibility(View.VISIBLE);
        }

        if (farestate.equals(STATE_PENDING)) {
            listLinearLayout.setVisibility(View.VISIBLE);
            fareStateTxt.setText(MyApplication.getAppContext().getResources().getString(R.string.state_pending).toUpperCase());
        }

        if (farestate.equals(STATE_STARTED)) {
            listLinearLayout.setVisibility(View.VISIBLE);
            fareStateTxt.setText(MyApplication.getAppContext().getResources().getString(R.string.state_started).toUpperCase());
        }

        if (farestate.equals(STATE_PICKUP_PLACE)) {
            listLinearLayout.setVisibility(View.VISIBLE);

            fareStateTxt.setText(MyApplication.getAppContext().getResources().getString(R.string.state_pickup_place).toUpperCase());
        }

        if (farestate.equals(STATE_EXECUTING)) {
            listLinearLayout.setVisibility(View.VISIBLE);

            fareStateTxt.setText(MyApplication.getAppContext().getResources().getString(R.string.state_executing).toUpperCase());
        }

        if (farestate.equals(STATE_DROPOFF_PLACE)) {
            listLinearLayout.setVisibility(View.VISIBLE);

            fareStateTxt.setText(MyApplication.getAppContext().getResources().getString(R.string.state_dropoff_place).toUpperCase());
        }

        // Concluded and canceled leave list visibility as it was.
        if (farestate.equals(STATE_CONCLUDED)) {
            fareStateTxt.setText(MyApplication.getAppContext().getResources().getString(R.string.state_finished).toUpperCase());
        }

        if (farestate.equals(STATE_CANCEL)) {
            if (isAdded()) {
                fareStateTxt.setText(MyApplication.getAppContext().getResources().getString(R.string.state_canceled).toUpperCase());
            }
        }
    }

    /**
     * Broadcasts an implicit action with CATEGORY_DEFAULT, the category the receiver's filter in
     * onResume requires.
     */
    public void sendIntent(String action) {
        if (DEBUG)
            Log.i(TAG, "SEND INTENT ACTION: " + action);

        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        MyApplication.getAppContext().sendBroadcast(intent);
    }

    /**
     * Adds one marker for a "pickup" or "dropoff" point: title, snippet and icon go onto the
     * shared options, then the common tail below positions and adds it. Needs a ready map; a null
     * map throws to the caller, which goToCurrentLocation catches.
     */
    public void addMarkers(LatLng latlng, String location) {

        if (DEBUG)
            Log.i(TAG, "ADD MARKER: " + location);

        if (location.equals("driver")) {
            if (DEBUG)
                Log.i(TAG, "ADD MARKER DRIVER MARKER: " + driverMarker);

            if (driverMarker != null) {
                driverMarker.remove();
                driverMarker = null;
            }

            driverMarker = map.addMarker(markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.driver_marker))
                    .position(latlng).title(driverName + " " + driverDateTime));
        } else if (location.equals("pickup")) {
            // The snippet shows the place text read by getAllFares.
            markerOptions.title(MyApplication.getAppContext().getResources().getString(R.string.pickup_place));
            markerOptions.snippet(pickupPlace);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.pickup_marker));
        } else if (location.equals("dropoff")) {
            markerOptions.title(MyApplication.getAppContext().getResources().getString(R.string.dropoff_place));
            markerOptions.snippet(dropoffPlace);
            markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.dropoff_marker));
        }

        // Position is set last so it overrides any position left on the shared options.
        markerOptions.position(latlng);

        map.addMarker(markerOptions);
    }

    /**
     * Dials a number directly when CALL_PHONE is granted and the device has telephony, for example
     * " 123 " becomes "tel:123" after trimming; without telephony nothing happens. Without the
     * permission the number is kept and the request flow starts.
     */
    private void callContact(String contact) {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {

            PackageManager pm = getActivity().getPackageManager();
            if (pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                final Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + contact.trim()));

                startActivity(intent);
            }

        } else {
            // onRequestPermissionsResult dials this number once the permission is granted.
            this.contact = contact;
            // The request result returns through onRequestPermissionsResult rather than here.
            checkCallPermission();
        }
    }

    /**
     * Requests CALL_PHONE, first showing an explanation dialog when the system asks for one; both
     * paths end in requestPermissions with MY_PERMISSIONS_REQUEST_CALL.
     */
    private void checkCallPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.CALL_PHONE)) {

                // Permission Dialog
                new AlertDialog.Builder(getActivity())
                        .setTitle(MyApplication.getAppContext().getString(R.string.call_permission))
                        .setMessage(MyApplication.getAppContext().getString(R.string.call_permission_text))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.CALL_PHONE},
                                        MY_PERMISSIONS_REQUEST_CALL);
                            }
                        })
                        .create()
                        .show();

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.CALL_PHONE},
                        MY_PERMISSIONS_REQUEST_CALL);
            }
        }
    }

    /**
     * Handles only the call request code; any other code falls through the switch with no effect.
     * On grant it calls callContact again, whose granted branch dials without asking again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            // A denial or an empty result array shows a toast and nothing is dialled.
            case MY_PERMISSIONS_REQUEST_CALL: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission granted: place the call.
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.CALL_PHONE)
                            == PackageManager.PERMISSION_GRANTED) {

                        // Dials the number the user tapped, kept by callContact when it asked.
                        callContact(contact);
                    }

                } else {
                    // Permission denied: tell the user.
                    Toast.makeText(getActivity(),
                            MyApplication.getAppContext().getResources().getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                }
                return;
            }
        }
    }

    /**
     * Reloads every fare row from the database. All rows go into the list, but each row overwrites
     * the shared fields, so the state, map points, fareId and polling follow the last row read;
     * with rows A then B, the list shows both and fareId is B's. With no rows the no-fares view is
     * shown instead.
     */
    public void getAllFares() {
        if (DEBUG)
            Log.i(TAG, "GET ALL FARES");

        try {
            // Cleared first so a reload does not append duplicates to the list.
            if (fareArrayList != null) {
                fareArrayList.clear();
            }

            listFares = (ListView) rootView.findViewById(android.R.id.list);
            mItemCursor = mDBAdapter.getAllFares();

            if (DEBUG)
                Log.i(TAG, "FARE COUNT: " + mItemCursor.getCount());
            // Marks that a fare existed, which noFaresAvailable later uses to pick its message.
            if (mItemCursor != null && mItemCursor.getCount() > 0) {
                editor.putBoolean("farecreated", true);
                editor.commit();

                // Walks the cursor until isAfterLast; the loop body must advance it with
                // moveToNext.
                mItemCursor.moveToFirst();
                while (mItemCursor.isAfterLast() == false) {
                    String currentLatitude;
                    String currentLongitude;
                    String brand;
                    String model;
                    String licencePlate;

                    driverName = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("name"));
                    contact = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("contact"));
                    fareId = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("fareid"));
                    fareState = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("farestate"));
                    pickupPlace = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("pickupplace"));
                    dropoffPlace = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("dropoffplace"));
                    pickupLatitude = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("pickuplatitude"));
                    pickupLongitude = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("pickuplongitude"));
                    dropoffLatitude = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("dropofflatitude"));
                    dropoffLongitude = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("dropofflongitude"));
                    fareObs = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("fareobs"));
                    farePayment = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("farepayment"));
                    // An empty current position means the driver has not reported yet; a non-empty
                    // pair of zeros also leaves driverLatLng as it was.
                    currentLatitude = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("currentlatitude"));
                    currentLongitude = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("currentlongitude"));
                    brand = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("brand"));
                    model = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("model"));
                    licencePlate = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("licenceplate"));

                    if (DEBUG) {
                        Log.i(TAG, "FAREID: " + fareId);
                        Log.i(TAG, "DRIVER LAT: " + currentLatitude);
                        Log.i(TAG, "DRIVER LNG: " + currentLongitude);
                    }

                    // Pickup and dropoff coordinates must be numeric strings; Double.parseDouble
                    // throws NumberFormatException otherwise.
                    fareArrayList.add(new FareList(driverName, contact, pickupPlace, dropoffPlace,
                            Double.parseDouble(pickupLatitude), Double.parseDouble(pickupLongitude),
                            Double.parseDouble(dropoffLatitude), Double.parseDouble(dropoffLongitude),
                            fareObs, farePayment, brand, model, licencePlate));

                    if (!currentLatitude.isEmpty()) {
                        curLatitude = Double.valueOf(currentLatitude);
                        curLongitude = Double.valueOf(currentLongitude);

                        if (curLatitude != 0 && curLongitude != 0) {
                            driverLatLng = new LatLng(curLatitude, curLongitude);
                        }
                    }

                    // Setting both points here is what lets goToCurrentLocation draw the fare.
                    pickupLatLng = new LatLng(Double.valueOf(pickupLatitude), Double.valueOf(pickupLongitude));
                    dropoffLatLng = new LatLng(Double.valueOf(dropoffLatitude), Double.valueOf(dropoffLongitude));

                    if (DEBUG) {
                        Log.i(TAG, "DRIVER LATLNG: " + driverLatLng);
                        Log.i(TAG, "PICKUP LATLNG: " + pickupLatLng);
                        Log.i(TAG, "DROPOFF LATLNG: " + dropoffLatLng);
                    }

                    if (!fareState.equals(STATE_PENDING)) {
                        listLinearLayout.setVisibility(View.VISIBLE);
                    } else {
                        listLinearLayout.setVisibility(View.VISIBLE);
                    }

                    mapView.setVisibility(View.VISIBLE);
                    mainLinearLayout.setVisibility(View.VISIBLE);

                    mItemCursor.moveToNext();
                }
                // Closed once all rows are copied, so the adapter works from fareArrayList and not
                // from the cursor.
                mItemCursor.close();

                noFaresTxt.setVisibility(View.GONE);

                // A new adapter per reload over the shared list.
                cursorAdapter = new MyAdapter(getActivity(), fareArrayList);
                listFares.setAdapter(cursorAdapter);
                listFares.setDividerHeight(2);
                cursorAdapter.notifyDataSetChanged();

                if (DEBUG)
                    Log.i(TAG, "GET FARES UPDATE FARESTATE: " + fareState);

                // Runs the transition handling for the last row's state, which may start polling
                // or, for concluded and canceled, delete the fare.
                updateFareState(fareState);

                // Handler() binds to the calling thread's looper, the main thread here; the redraw
                // one second later reaches the map if onMapReady has arrived since. The inner
                // state check only logs.
                new Handler().postDelayed(
                        new Runnable() {
                            public void run() {
                                if (!fareState.equals(STATE_CONCLUDED) && !fareState.equals(STATE_CANCEL)) {
                                    if (DEBUG)
                                        Log.i(TAG, "GET FARES GET DRIVER POSITION: " + fareId);
                                }
                                if (DEBUG)
                                    Log.i(TAG, "GET FARES GO TO CURRENT LOCATION");

                                goToCurrentLocation();
                            }
                        }, 1000);

                // Requested whenever rows exist, whatever their state, subject to the in-flight
                // guard.
                getDriverPosition();

            } else {
                // No rows: switch to the empty view and close the cursor.
                noFaresAvailable();
                mItemCursor.close();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides all fare UI and picks the empty-state message. "farecreated" set gives no_fares_yet;
     * otherwise no_fares is shown and the flag cleared when fareId is null or "farecreatedid" is
     * empty or equals fareId. For example "farecreatedid" 42 with fareId 42 gives no_fares, while
     * with fareId 41 it gives no_fares_yet.
     */
    public void noFaresAvailable() {
        noFaresTxt.setVisibility(View.VISIBLE);

        fareCreated = app_preferences.getBoolean("farecreated", false);
        String farecreatedId = app_preferences.getString("farecreatedid", "");

        if (DEBUG) {
            Log.i(TAG, "NO FARES FAREID: " + fareId);
            Log.i(TAG, "NO FARES FARECREATED: " + fareCreated);
            Log.i(TAG, "NO FARES FARECREATEDID: " + farecreatedId);
        }

        if (fareCreated) {
            noFaresTxt.setText(MyApplication.getAppContext().getResources().getString(R.string.no_fares_yet));
        } else {
            if (fareId == null || farecreatedId.equals(fareId) || farecreatedId.isEmpty()) {
                noFaresTxt.setText(MyApplication.getAppContext().getResources().getString(R.string.no_fares));

                editor.putBoolean("farecreated", false);
                editor.commit();
            } else {
                noFaresTxt.setText(MyApplication.getAppContext().getResources().getString(R.string.no_fares_yet));
            }
        }

        // The map and list stay hidden until getAllFares finds a row again.
        fareStateTxt.setVisibility(View.GONE);
        listLinearLayout.setVisibility(View.GONE);
        mainLinearLayout.setVisibility(View.GONE);
        mapView.setVisibility(View.GONE);
    }

    /**
     * Tears down the current fare: cancels notifications, resets camera modes and preferences,
     * stops polling, deletes the row and reloads the list.
     */
    public void deleteFares(String fareid) {
        if (DEBUG) Log.i(TAG, "DELETE FAREID: " + fareid);

        try {
            final NotificationManager notificationManager =
                    (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears every notification this app posted, not just NOTIFICATION_ID.
            notificationManager.cancelAll();
        } catch (final Exception e) {
            e.printStackTrace();
        }

        followDriver = false;
        viewFare = false;

        mapView.setVisibility(View.GONE);

        fareStateTxt.setVisibility(View.GONE);

        // Empty state plus the "oldstatus" reset below make the next state reported count as a
        // change in updateFareState.
        fareState = "";
        editor.putString("farestate", fareState);
        editor.putBoolean("notifsent", false);
        editor.putBoolean("farecreated", false);
        editor.putString("farepickup", "");
        editor.putString("faredropoff", "");
        editor.putString("oldstatus", "");
        editor.commit();

        // goToCurrentLocation draws nothing without a pickup point, so the map stays clear until
        // getAllFares loads a row.
        pickupLatLng = null;

        // Nulled after cancelling so the next getDriverPosition builds a fresh Timer.
        if (getDriverTimer != null) {

            getDriverTimer.cancel();
            getDriverTimer.purge();
            getDriverTimer = null;
        }

        // deleteFareId is always called first; fareState was just set to empty, so the second test
        // is false and getAllFares runs whether or not the delete succeeded.
        if (!mDBAdapter.deleteFareId(fareid) && !fareState.equals("")) {
            if (DEBUG)
                Log.i(TAG, "FARE NOT DELETED");
        } else {
            if (DEBUG) {
                Log.i(TAG, "FARE DELETED");
            }

            getAllFares();
        }
    }

    /**
     * Posts a notification that reopens MainActivity with the "tripFragment" extra and shows the
     * two places as text. Using NOTIFICATION_ID means a newer notification replaces the older one.
     */
    public void sendNotification(Context context, String fromPlace, String toPlace, String title) {
        if (DEBUG) Log.i(TAG, "SEND NOTIFICATION");

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("tripFragment", "TripFragment");

        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager mManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // On API 26 and above a notification needs a channel; "channel-01" is created once with
        // high importance, and later calls reuse it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = mManager.getNotificationChannel("channel-01");

            if (channel == null) {
                channel = new NotificationChannel("channel-01", "EurotaxiChannel", NotificationManager.IMPORTANCE_HIGH);
                channel.setShowBadge(true);
                mManager.createNotificationChannel(channel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel-01");

        // The later setDefaults(DEFAULT_LIGHTS) replaces DEFAULT_ALL, so the sound comes from
        // setSound.
        builder.setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .setWhen(System.currentTimeMillis())
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.notification_icon)
                .setTicker(context.getResources().getString(R.string.app_name))
                .setContentTitle(title)
                .setContentText(context.getResources().getString(R.string.from) + " " + fromPlace)
                .setSubText(context.getResources().getString(R.string.to) + " " + toPlace)
                .setDefaults(Notification.DEFAULT_LIGHTS)
                .setContentIntent(resultPendingIntent)
                .setSound(soundUri, AudioManager.STREAM_NOTIFICATION)
                .setContentInfo("")
                .setAutoCancel(true);

        final Notification notification = builder.build();
        mManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * Asks whether to rate the concluded fare. Yes opens the Rating fragment with the fare id as
     * the "fareId" argument; no shows the empty text. Both clear the "fareid" preference, and
     * fareid is captured here so later changes to the field do not affect the dialog.
     */
    public void Rating(final String fareid) {

        if (DEBUG)
            Log.i(TAG, "RATING DIALOG FAREID: " + fareid);

        try {
            // Dismisses an earlier rating dialog so only one is on screen.
            if (ratingAlertDialog != null) {
                ratingAlertDialog.dismiss();
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(MyApplication.getAppContext().getResources().getString(R.string.state_finished));
            builder.setMessage(MyApplication.getAppContext().getResources().getString(R.string.ask_rating_question));

            String positiveText = MyApplication.getAppContext().getResources().getString(R.string.yes);
            builder.setPositiveButton(positiveText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            try {
                                // Pops from the activity's framework fragment manager; the new
                                // screen below goes on the support manager's back stack under
                                // "rating".
                                getActivity().getFragmentManager().popBackStack();
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            }

                            if (DEBUG)
                                Log.i(TAG, "RATING FARE ID: " + fareid);

                            Fragment fragment = new Rating();
                            Bundle arguments = new Bundle();
                            arguments.putString("fareId", fareid);
                            fragment.setArguments(arguments);
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack("rating").commit();
                            editor.putString("fareid", "");
                            editor.commit();
                            dialog.dismiss();
                        }
                    });
            String negativeText = MyApplication.getAppContext().getResources().getString(R.string.no);
            builder.setNegativeButton(negativeText,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            // Declining only clears the stored id; deleteFares has already removed
                            // the row.
                            editor.putString("fareid", "");
                            editor.commit();

                            noFaresTxt.setVisibility(View.VISIBLE);
                            if (isAdded())
                                noFaresTxt.setText(MyApplication.getAppContext().getResources().getString(R.string.no_fares));

                            dialog.cancel();
                        }
                    });

            ratingAlertDialog = builder.create();
            ratingAlertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the user the fare was canceled; OK resets the empty text and pops the back stack. An
     * earlier canceled dialog is dismissed first so they do not stack.
     */
    public void canceledDialog() {
        if (canceledAlertDialog != null) {
            canceledAlertDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(MyApplication.getAppContext().getResources().getString(R.string.state_canceled));
        builder.setMessage(MyApplication.getAppContext().getResources().getString(R.string.canceled_text));

        String positiveText = MyApplication.getAppContext().getResources().getString(R.string.ok);
        builder.setPositiveButton(positiveText,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        noFaresTxt.setVisibility(View.VISIBLE);
                        noFaresTxt.setText(MyApplication.getAppContext().getResources().getString(R.string.no_fares));
                        dialog.dismiss();
                        try {
                            // Errors from a missing activity are only logged, leaving the dialog
                            // closed.
                            getActivity().getFragmentManager().popBackStack();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        canceledAlertDialog = builder.create();
        canceledAlertDialog.show();
    }

    /**
     * List adapter over the fare list: each row shows driver name, contact, car brand, model and
     * plate, and tapping the number or call icon dials it through callContact.
     */
    public class MyAdapter extends BaseAdapter {

        Context context;
        LayoutInflater inflater;
        private Cursor cursor;
        private ArrayList<FareList> data;
        private int layout;
        private ArrayList<FareList> taskList;
        private Filter taskFilter;

        /**
         * Keeps the given list as its data, so getCount and getView read from fareArrayList.
         */
        public MyAdapter(Context context, ArrayList<FareList> data) {
            this.context = context;
            this.data = data;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public FareList getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Position doubles as the id; rows have no stable id.
            return position;
        }

        /**
         * Inflates a row on first use and keeps its views in a ViewHolder tag; recycled rows reuse
         * the holder and only get new text.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            final ViewHolder holder;

            if (convertView == null) {
                // Inflated with a null parent, so layout parameters on the row's root are not
                // applied.
                convertView = inflater.inflate(R.layout.fare_list_item, null);

                // Used to find views by its ID and put Values on listing
                holder = new ViewHolder();
                holder.name = (AppCompatTextView) convertView
                        .findViewById(R.id.name);
                holder.contact = (AppCompatTextView) convertView
                        .findViewById(R.id.contact);
                holder.brand = (AppCompatTextView) convertView
                        .findViewById(R.id.brand);
                holder.model = (AppCompatTextView) convertView
                        .findViewById(R.id.model);
                holder.licencePlate = (AppCompatTextView) convertView
                        .findViewById(R.id.licenceplate);
                holder.imageCall = (AppCompatImageView) convertView
                        .findViewById(R.id.imageCall);

                // The tag lets a recycled convertView skip findViewById.
                convertView.setTag(holder);
            } else { // Used to Get / Reuse all the data with Tag.
                holder = (ViewHolder) convertView.getTag();
            }

            // Show the driver and car details.
            holder.name.setText(data.get(position).getName());
            holder.contact.setText(data.get(position)
                    .getContact());
            holder.brand.setText(data.get(position).getBrand());
            holder.model.setText(data.get(position)
                    .getModel());
            holder.licencePlate.setText(data.get(position)
                    .getLicencePlate());

            // Listeners are set on every bind and read the number from the view's current text, so
            // a recycled row dials its current number.
            holder.contact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callContact(holder.contact.getText().toString());
                }
            });

            holder.imageCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callContact(holder.contact.getText().toString());
                }
            });


            return convertView;
        }

        public void resetData() {
            data = taskList;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    /**
     * getView sets name, contact, brand, model, licencePlate and imageCall; the other fields stay
     * null.
     */
    public static class ViewHolder { // Views of a fare list row
        AppCompatTextView pickupPlace;
        AppCompatTextView dropoffPlace;
        AppCompatTextView brand;
        AppCompatTextView model;
        AppCompatTextView licencePlate;
        AppCompatTextView fareState;
        AppCompatTextView name;
        AppCompatImageView imageCall;
        AppCompatTextView contact;
        AppCompatTextView fareObs;
        AppCompatTextView farePayment;
    }

    /**
     * Stops polling and the map while the fragment is not in front; otherwise the timer thread
     * would keep posting requests to the main thread. onResume starts them again.
     */
    @Override
    public void onPause() {
        super.onPause(); // Always call the superclass method first
        if (DEBUG) Log.i(TAG, "ONPAUSE");

        // The map view needs the fragment's pause forwarded to it.
        mapView.onPause();

        if (getDriverTimer != null) {

            getDriverTimer.cancel();
            getDriverTimer.purge();
            // Nulled so getDriverPosition builds a new Timer after resume, since a cancelled one
            // cannot schedule again.
            getDriverTimer = null;
        }
    }

    /**
     * Drops any leftover timer, registers the receiver once, resumes the map and reapplies the
     * stored state. Concluded and canceled restore fareId from "fareIdNotif" before
     * updateFareState so its end steps use that id; other states also reload the rows, which
     * starts polling again.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (DEBUG)
            Log.i(TAG, "ONRESUME");

        // Any timer left running is discarded before getAllFares may start a new one.
        if (getDriverTimer != null) {

            getDriverTimer.cancel();
            getDriverTimer.purge();
            getDriverTimer = null;
        }


        // Registered once for the fragment's life, so a resume adds no second receiver;
        // onDestroy unregisters it.
        if (myBroadcastReceiver == null) {
            myBroadcastReceiver = new MyBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter("com.alletec.eurotaxi.ACTION_PENDING");
            intentFilter.addAction("com.alletec.eurotaxi.ACTION_INITIATED");
            intentFilter.addAction("com.alletec.eurotaxi.ACTION_PICKUP_PLACE");
            intentFilter.addAction("com.alletec.eurotaxi.ACTION_EXECUTING");
            intentFilter.addAction("com.alletec.eurotaxi.ACTION_DROPOFF_PLACE");
            intentFilter.addAction("com.alletec.eurotaxi.ACTION_CONCLUDED");
            intentFilter.addAction("com.alletec.eurotaxi.ACTION_REJECTED");
            intentFilter.addAction("com.alletec.eurotaxi.ACTION_CANCELED");
            intentFilter.addAction("com.alletec.eurotaxi.ACTION_NOFARE");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            // Registered on the application context and not exported, so only broadcasts from this
            // app reach it and it is not tied to the activity.
            ContextCompat.registerReceiver(MyApplication.getAppContext(), myBroadcastReceiver, intentFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        mapView.onResume();
        fareState = app_preferences.getString("farestate", "");

        if (DEBUG) Log.i("TRIP", "FARESTATE: " + fareState);

        // The literals equal STATE_CANCEL and STATE_CONCLUDED.
        if (fareState.equals("cancelada") || fareState.equals("concluida")) {
            fareId = app_preferences.getString("fareIdNotif", "");

            updateFareState(fareState);
        } else {
            updateFareState(fareState);
            getAllFares();
        }
    }

    /**
     * Forwards destroy to the map view and unregisters on the same application context used to
     * register.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (DEBUG)
            Log.i(TAG, "ONDESTROY");
        mapView.onDestroy();
        if (myBroadcastReceiver != null) {
            MyApplication.getAppContext().unregisterReceiver(myBroadcastReceiver);
        }
    }

    /**
     * Reacts to the state actions registered in onResume by repeating the reloads, polling and end
     * steps of updateFareState, without its "oldstatus" check, so each broadcast acts even when
     * the state is unchanged.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (DEBUG) Log.i(TAG, "ONRECEIVE ACTION: " + action);

            // The empty view is shown only when no state is known, so this action does not hide a
            // fare in progress.
            if (intent.getAction().equals("com.alletec.eurotaxi.ACTION_NOFARE")) {
                if (fareState.isEmpty()) {
                    noFaresAvailable();
                }
            }

            // Pending reloads the rows, and getAllFares then applies the state through
            // updateFareState.
            if (intent.getAction().equals("com.alletec.eurotaxi.ACTION_PENDING")) {
                if (isAdded()) {
                    final NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(NOTIFICATION_ID);
                }

                mapFollowDriver.setVisibility(View.GONE);
                mapViewFare.setVisibility(View.GONE);

                getAllFares();
            } else {
                mapFollowDriver.setVisibility(View.VISIBLE);
                mapViewFare.setVisibility(View.VISIBLE);

                editor.putBoolean("notifsent", false);
                editor.commit();
            }

            // Starts polling without reloading rows; getDriverPosition keeps a running timer while
            // a request is in flight.
            if (intent.getAction().equals("com.alletec.eurotaxi.ACTION_INITIATED")) {

                mapFollowDriver.setVisibility(View.VISIBLE);
                mapViewFare.setVisibility(View.VISIBLE);

                getDriverPosition();
            }

            if (intent.getAction().equals("com.alletec.eurotaxi.ACTION_PICKUP_PLACE")) {
                if (isAdded()) {
                    final NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(NOTIFICATION_ID);
                }

                getDriverPosition();
            }

            if (intent.getAction().equals("com.alletec.eurotaxi.ACTION_EXECUTING")) {
                if (isAdded()) {
                    final NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(NOTIFICATION_ID);
                }

                getDriverPosition();
            }

            if (intent.getAction().equals("com.alletec.eurotaxi.ACTION_DROPOFF_PLACE")) {
                if (isAdded()) {
                    final NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(NOTIFICATION_ID);
                }

                getDriverPosition();
            }

            // Opens the rating dialog with the current fareId, then deleteFares stops polling,
            // deletes the row and reloads.
            if (intent.getAction().equals("com.alletec.eurotaxi.ACTION_CONCLUDED")) {

                if (DEBUG) Log.i(TAG, "INTENT ACTION_CONCLUDED: " + fareId);
                Rating(fareId);
                deleteFares(fareId);
            }

            if (intent.getAction().equals("com.alletec.eurotaxi.ACTION_CANCELED")) {

                if (DEBUG)
                    Log.i(TAG, "INTENT ACTION CANCELED");

                // Deletes the row and shows the cancel dialog before fareId is cleared, so the
                // delete uses the canceled fare's id.
                deleteFares(fareId);
                canceledDialog();

                // The emptied id is also written to "fareid" so later polls do not ask about the
                // canceled fare.
                fareId = "";
                editor.putString("fareid", fareId);
                editor.commit();
            }
        }
    }

}

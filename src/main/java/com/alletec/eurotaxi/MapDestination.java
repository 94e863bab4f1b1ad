/*
 * Lets the user pick a taxi destination on a map before a trip summary is shown. The fragment
 * starts from a destination saved in shared preferences, or else from the pickup point passed in
 * its arguments. The point then changes when the camera comes to rest, because its centre is
 * reverse geocoded after a 2 second delay, or when a Places autocomplete suggestion is chosen.
 * Both paths write the shared latitude, longitude and userAddress fields, which the confirm button
 * checks, saves back to preferences and forwards with the pickup data to SummaryFragment.
 * Alongside this, it downloads fees, payment methods and a rotating publicity banner, asks for
 * location permission and stops location updates after the first fix.
 */
package com.alletec.eurotaxi;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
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
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.alletec.eurotaxi.adapters.PlaceAutocompleteAdapter;
import com.alletec.eurotaxi.interfaces.NvTaxiFareInterface;
import com.alletec.eurotaxi.interfaces.NvTaxiFeesInterface;
import com.alletec.eurotaxi.interfaces.NvTaxiPaymentMethodsInterface;
import com.alletec.eurotaxi.objects.NVPublicityItem;
import com.alletec.eurotaxi.webservices.NVPublicity;
import com.alletec.eurotaxi.webservices.NvTaxiGetFees;
import com.alletec.eurotaxi.webservices.NvTaxiGetPaymentMethods;
import com.alletec.eurotaxi.webservices.NvTaxiInsertFare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the callback interfaces of the fare, fees, payment-methods and publicity web
 * services, and of the map, location client and marker dragging, so that the fragment itself
 * receives those results and events.
 */
public class MapDestination extends Fragment implements NvTaxiFareInterface, NvTaxiFeesInterface, NvTaxiPaymentMethodsInterface, NVPublicity.didGetPublicityInterface, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnMarkerDragListener {


    /**
     * Every Log call in this class that uses this tag sits inside a Constant.DEBUG check, so
     * nothing is logged in non-debug builds.
     */
    private String TAG = "Map";

    private View rootView;
    private AppCompatButton confirmDestinationButton;
    private AppCompatButton mapType;
    /**
     * Current destination candidate. It is seeded in onCreateView, overwritten by the camera-idle
     * runnable, reverse geocoding and place selection, and read by the confirm button, selectMisc
     * and nvTaxiInsertFare. A value of 0 in either coordinate counts as "no point".
     */
    private double latitude;
    private double longitude;
    private double pickupLatitude;
    private double pickupLongitude;
    private double mLatitude;
    private double mLongitude;
    private String pickupAddress;
    /**
     * Destination address text that goes with latitude and longitude. The confirm button refuses
     * to continue while it is null or empty, and reverse geocoding sets it to "" when no address
     * is found.
     */
    private String userAddress;
    private String userName;
    private String userPhone;
    private String userEmail;
    private String userToken;
    private ProgressDialog progressDialog;
    private GoogleMap map;
    private MapView mapView;
    /**
     * Zoom used both for the instant camera move in goToCurrentLocation and for the animation
     * after a place is picked.
     */
    private float ZOOM_LEVEL = 15;
    private MarkerOptions markerOptions;
    private MarkerOptions pickupMarkerOptions;
    private Marker pickupMarker;
    private String obs;
    private String passangers;
    private SharedPreferences app_preferences;
    private DBAdapter mDBAdapter;
    private Cursor mItemCursor;
    /**
     * Map type index: 0 is normal, 1 satellite and 2 hybrid. It is read from the "mapselect"
     * preference and written back on each press of the map type button.
     */
    private Integer rdButton;
    private LatLng mCenterLatLong;
    /**
     * Handler and runnable of the pending delayed reverse geocoding. They are kept in fields so
     * that a new camera move can cancel the runnable before it fires.
     */
    private Handler handler;
    private Runnable runnable;
    private DelayAutoCompleteTextView addressTextView;
    private Timer timer;
    private ArrayList<NVPublicityItem> publicityList;
    /**
     * Index into publicityList of the banner on show. It is -1 before the first timer tick and
     * null until a publicity download arrives.
     */
    private Integer currentIndex;
    private ImageView image;
    private Tracker mTracker;
    private MainActivity mainActivity;
    /**
     * Minimum number of typed characters before the autocomplete field asks its adapter for
     * suggestions.
     */
    private Integer THRESHOLD = 3;
    private boolean showDialog = false;
    /**
     * True from the first camera move callback until the camera goes idle. The delayed geocoding
     * checks it again so it does not run while a new move is under way.
     */
    private boolean mapIsMoving = false;
    private SharedPreferences.Editor editor;
    private String dateTimeReserve;
    private String categoryCode;

    /**
     * Destination saved by an earlier confirmation. 0 in both coordinates means nothing was saved.
     */
    private double destinationLatitude;
    private double destinationLongitude;

    private ImageView geo_autocomplete_clear;

    private GoogleApiClient mGoogleApiClient;
    // LocationRequest class is a config file for all settings related to FusedLocationProviderApi
    private LocationRequest mLocationRequest;
    // Marker for Location API Client Marker
    private Marker mCurrLocationMarker;
    // Location provider returns the available location using the FusedLocationProviderApi.
    private Location mLastLocation;
    /**
     * Request code passed with both permission requests in checkLocationPermission and matched in
     * onRequestPermissionsResult.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    private Timer t;

    //Shows the current publicity image, or the generic one when there is none
    private Runnable Timer_Tick = new Runnable() {
        @Override
        public void run() {
            // Shows the item at currentIndex only once a non-empty list has arrived and
            // firePublicity has set the index. Otherwise the bundled generic banner is used.
            if (publicityList.size() > 0 && currentIndex != null) {
                NVPublicityItem item = publicityList.get(currentIndex);
                String imageUrl = item.getImage();
                final String siteUrl = item.getUrl();
                try {
                    // Loads the banner as an animated GIF and caches the source bytes on disk. A
                    // NullPointerException from this chain falls back to the generic drawable.
                    Glide.with(getActivity()).load(imageUrl).asGif().crossFade()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(image);
                } catch (NullPointerException e) {
                    image.setImageDrawable(MyApplication.getAppContext().getResources().getDrawable(R.drawable.pub_generico_600x100));
                    e.printStackTrace();
                }

                // The touch listener is replaced on every tick, so a touch opens PublicityViewer
                // with the URL of the item shown at that moment. It returns false, so the touch is
                // not consumed.
                image.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (mTracker != null) {
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Action")
                                    .setAction("Image Ad")
                                    .setLabel(siteUrl)
                                    .build());
                        }
                        Intent intent = new Intent(getActivity(), PublicityViewer.class);
                        intent.putExtra("url", siteUrl);
                        getActivity().startActivity(intent);
                        return false;
                    }
                });
            } else {
                // Reached when the list is empty or no index has been chosen yet. The generic
                // banner opens a fixed site instead of an item URL.
                image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.pub_generico_600x100));

                image.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (mTracker != null) {
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Action")
                                    .setAction("Image Ad")
                                    .setLabel("www.taxi-vendor.example")
                                    .build());
                        }
                        Intent intent = new Intent(getActivity(), PublicityViewer.class);
                        intent.putExtra("url", "http://www.taxi-vendor.example");
                        // The activity is started from the application context rather than an
                        // activity. Android requires FLAG_ACTIVITY_NEW_TASK in that case.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        MyApplication.getAppContext().startActivity(intent);
                        return false;
                    }
                });
            }
        }
    };

    //Google Places
    private PlacesClient placesClient;
    /**
     * Autocomplete adapter biased to BOUNDS_ANGOLA. Its doSearch switch is turned on and off
     * around focus changes, reverse geocoding and place selection.
     */
    private PlaceAutocompleteAdapter mAdapter;

    /**
     * Camera target for goToCurrentLocation. It is set in onMapReady, in onLocationChanged and
     * when a marker drag ends.
     */
    private LatLng latLng;

    // Autocomplete bounds covering Angola
    private static final LatLngBounds BOUNDS_ANGOLA =  new LatLngBounds(
            new LatLng(-18.20, 11.4697), new LatLng(-4.4, 24.087885));

    /**
     * Builds the whole screen in a fixed order: action bar and keyboard, the autocomplete field,
     * preferences and arguments, the starting point, the map, the confirm button, the background
     * downloads and the map type button.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.destination_fragment, container, false);
        // The fragment instance is kept across configuration changes, so its fields, such as the
        // chosen point and the address, survive a rotation.
        setRetainInstance(true);
        // Together with onPrepareOptionsMenu, which clears the menu, this leaves the action bar
        // without activity menu items on this screen.
        setHasOptionsMenu(true);
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        }catch(NullPointerException e){e.printStackTrace();}

        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // The new view is not attached yet, so the activity's window gives the token.
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        }catch(NullPointerException e){e.printStackTrace();}

        try {
            getActivity().setTitle(getResources().getString(R.string.map_destination));
        }catch(NullPointerException e){e.printStackTrace();}

        //Google Places
        // Initialize the SDK
        if (!Places.isInitialized()) {
            // The Places SDK is initialised once per process with the key from R.string.gp. Later
            // fragments reuse it and only create their own client.
            Places.initialize(getActivity(), getResources().getString(R.string.gp));
        }

        // Create a new Places client instance
        placesClient = Places.createClient(getActivity());

        // Suggestions are biased to the rectangle from (-18.20, 11.4697) to (-4.4, 24.087885).
        mAdapter = new PlaceAutocompleteAdapter(getActivity(), BOUNDS_ANGOLA);
        addressTextView = (DelayAutoCompleteTextView)rootView.findViewById(R.id.textAddress);
        // With THRESHOLD 3, typing "Ru" shows nothing and typing a third letter triggers a
        // suggestion lookup.
        addressTextView.setThreshold(THRESHOLD);
        addressTextView.setAdapter(mAdapter);
        addressTextView.setOnItemClickListener(mAutocompleteClickListener);
        // Adapter search follows the focus of the field: doSearch(true) while it has focus and
        // doSearch(false) after it loses focus. Each call also passes a label string naming where
        // it was made.
        addressTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if (focused) {
                    if (mAdapter != null) {
                        mAdapter.doSearch(true, "ONCREATE ONFOCUS");
                    }
                } else {
                    if (mAdapter != null) {
                        mAdapter.doSearch(false, "ONCREATE OFFFOCUS");
                    }
                }
            }
        });

        // Search starts switched off until the field gains focus.
        if (mAdapter != null) {
            mAdapter.doSearch(false, "ONCREATE");
        }

        mainActivity = new MainActivity();

        // Obtain the shared Tracker instance.
        mTracker = ((MyApplication) getActivity().getApplication()).getDefaultTracker();

        // The shared DBAdapter must be initialised before getInstance is called. selectMisc later
        // reads the payment list through it.
        DBAdapter.initializeInstance(getActivity());
        mDBAdapter = DBAdapter.getInstance();

        app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = app_preferences.edit();
        // User details default to "" when absent. The token is passed to the fees, payment methods
        // and fare web services.
        userName = app_preferences.getString("name", "");
        userPhone = app_preferences.getString("phone", "");
        userEmail = app_preferences.getString("email", "");
        userToken = app_preferences.getString("token", "");
        rdButton = app_preferences.getInt("mapselect", 0);
        // The coordinates are stored as strings, written with String.valueOf by the confirm paths,
        // and parsed back here. The "0" default means "no saved destination".
        destinationLatitude = Double.valueOf(app_preferences.getString("destinationlatitude", "0"));
        destinationLongitude = Double.valueOf(app_preferences.getString("destinationlongitude", "0"));

        // The fragment must be created with an arguments bundle. Bundle.getDouble returns 0.0 for
        // a missing key, so absent pickup coordinates read as 0.
        pickupAddress = this.getArguments().getString("pickupaddress");
        pickupLatitude = this.getArguments().getDouble("pickuplatitude");
        pickupLongitude = this.getArguments().getDouble("pickuplongitude");
        dateTimeReserve = "";
        // Bundle.getString returns null for an absent key, so dateTimeReserve and categoryCode can
        // be null despite the "" defaults. They are forwarded unchanged to SummaryFragment.
        try {
            dateTimeReserve = this.getArguments().getString("dateTimeReserve");
        }catch (NullPointerException e){e.printStackTrace();}

        categoryCode = "";
        try {
            categoryCode = this.getArguments().getString("category");
        }catch (NullPointerException e){e.printStackTrace();}

        if(Constant.DEBUG){Log.i(TAG, "DESTINATION LATITUDE: " + destinationLatitude);}

        // Chooses the starting point. For example, with saved prefs of "0" and "0", the pickup
        // coordinates are copied instead. goToCurrentLocation acts only when map is already set,
        // which on a first creation it is not; onMapReady moves the camera later.
        if(destinationLatitude != 0 && destinationLongitude != 0){
            latitude = destinationLatitude;
            longitude = destinationLongitude;
            goToCurrentLocation();
        }else{
            latitude = pickupLatitude;
            longitude = pickupLongitude;
        }

        // MapView needs its lifecycle calls forwarded. onCreate receives the saved state, onResume
        // is called at once, and getMapAsync later calls onMapReady on the main thread.
        mapView = (MapView) rootView.findViewById(R.id.map);

        mapView.onCreate(savedInstanceState);
        mapView.onResume();// needed to get the map to display immediately
        mapView.getMapAsync(this);

        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shared marker options for the destination. They are reset by map clicks and place
        // selection, and updated on drag end, location fixes and geocoded titles.
        markerOptions = new MarkerOptions();

        // The clear icon is shown from the start. It empties the field and reopens typing.
        geo_autocomplete_clear = (ImageView) rootView.findViewById(R.id.geo_autocomplete_clear);
        geo_autocomplete_clear.setVisibility(View.VISIBLE);

        //Clear text on click Google Places
        geo_autocomplete_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search is turned off before the text is cleared and turned back on after focus
                // and the keyboard are given, so only text typed afterwards drives suggestions.
                if(mAdapter != null) {
                    mAdapter.doSearch(false, "ONCREATE ONCLICK");
                }

                addressTextView.setText("");
                //REQUEST FOCUS
                addressTextView.setFocusableInTouchMode(true);
                addressTextView.requestFocus();
                try {
                    Utils.showSoftKeyboard(getActivity(), v);
                }catch(Exception e){e.printStackTrace();}

                if(mAdapter != null) {
                    mAdapter.doSearch(true, "ONCREATE ONCLICK");
                }
            }
        });

        confirmDestinationButton = (AppCompatButton)rootView.findViewById(R.id.buttonConfirmDestination);

        // Continues only when both coordinates are non-zero and userAddress is not empty. For
        // example, after a geocode that found nothing, userAddress is "" and a toast is shown
        // instead.
        confirmDestinationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mTracker != null) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Confirm Destination Location")
                            .build());
                }

                //Destination
                if (latitude != 0 && longitude != 0 && userAddress != null && !userAddress.isEmpty()) {

                    //Save destination
                    editor.putString("destinationlatitude", String.valueOf(latitude));
                    // The pair is stored as strings so onCreateView can parse it back on the next
                    // visit.
                    editor.putString("destinationlongitude", String.valueOf(longitude));
                    // commit writes synchronously, so the saved destination is in place before the
                    // fragment is replaced.
                    editor.commit();

                    Fragment summaryFragment = new SummaryFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("pickupaddress", pickupAddress);
                    bundle.putDouble("pickuplatitude", pickupLatitude);
                    bundle.putDouble("pickuplongitude", pickupLongitude);
                    bundle.putString("destinationaddress", userAddress);
                    bundle.putDouble("destinationlatitude", latitude);
                    bundle.putDouble("destinationlongitude", longitude);
                    bundle.putString("dateTimeReserve", dateTimeReserve);
                    bundle.putString("category", categoryCode);

                    summaryFragment.setArguments(bundle);
                    // The summary replaces this fragment in content_frame and goes on the back
                    // stack, so Back returns to this map.
                    getActivity().getSupportFragmentManager().beginTransaction().
                            replace(R.id.content_frame, summaryFragment).addToBackStack(null).commit();
                }else{

                    try {
                        Toast.makeText(getActivity(),
                                getActivity().getResources().getString(R.string.address_not_available), Toast.LENGTH_SHORT).show();
                    }catch(Exception e){e.printStackTrace();}
                }
            }
        });

        mapView = (MapView) rootView.findViewById(R.id.map);

        mapView.onCreate(savedInstanceState);
        mapView.onResume();// needed to get the map to display immediately
        mapView.getMapAsync(this);

        try {
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        markerOptions = new MarkerOptions();

        // Get Fees from Server
        NvTaxiGetFees nvTaxiGetFees = new NvTaxiGetFees(getActivity());
        // Results come back through finishedGetFees and finishedGetPaymentMethods on this
        // fragment.
        nvTaxiGetFees.delegateGetFees = this;
        nvTaxiGetFees.execute(userToken);

        // Get Payment Methods from Server
        NvTaxiGetPaymentMethods nvTaxiGetPaymentMethods = new NvTaxiGetPaymentMethods(getActivity());
        nvTaxiGetPaymentMethods.delegateGetPaymentMethods = this;
        nvTaxiGetPaymentMethods.execute(userToken);

        // The banner rotates here too, from its own download of the publicity feed.
        image = (ImageView) rootView.findViewById(R.id.image);
        NVPublicity publicity = new NVPublicity();
        publicity.delegate = this;
        // executeOnExecutor runs the download on the thread pool, so it does not wait behind
        // AsyncTasks started with execute, which share a serial executor.
        publicity.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        mapType = (AppCompatButton) rootView.findViewById(R.id.buttonMapType);
        // Each press moves to the next map type, as mapType describes.
        mapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(Constant.DEBUG){Log.i(TAG, "SETTINGS RDBUTTON: " + String.valueOf(rdButton));}

                mapType();
            }
        });

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs every time the menu is prepared, so any items added by the activity are removed
        // while this fragment is shown.
        menu.clear();
    }

    /**
     * Fills R.string.place_details with the five values as format arguments in this order and
     * parses the result as HTML.
     */
    private static Spanned formatPlaceDetails(Resources res, CharSequence name, String address,
                                              CharSequence phoneNumber, CharSequence attribution, Uri websiteUri) {
        return Html.fromHtml(res.getString(R.string.place_details, name, address, phoneNumber, attribution, websiteUri));

    }

    /**
     * Everything here runs inside one try block. An exception in any step is printed and the rest
     * of the setup is skipped.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {

        try {

            map = googleMap;
            map.getUiSettings().setMyLocationButtonEnabled(true);
            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setCompassEnabled(true);
            map.getUiSettings().setAllGesturesEnabled(true);

            // Restores the saved map type. A value outside 0 to 2 leaves the map at its default
            // type.
            if (rdButton == 0) {
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            } else if (rdButton == 1) {
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            } else if (rdButton == 2) {
                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            }

            // While the camera moves, cancel any pending reverse geocoding
            map.setOnCameraMoveListener(new GoogleMap.OnCameraMoveListener() {
                @Override
                public void onCameraMove() {

                    // A move cancels any geocoding still waiting from an earlier idle, so a point
                    // the user has already dragged past is not looked up.
                    mapIsMoving = true;

                    if (handler != null && runnable != null) {
                        handler.removeCallbacks(runnable);
                    }

                    if(Constant.DEBUG) {
                        //get map current Latlng
                        Log.d("Camera position change", "" + map.getCameraPosition());
                        Log.d(TAG, "MAP IS MOVING: " + mapIsMoving);
                    }

                    // Only records the live centre; the authoritative centre is read again when
                    // the delayed runnable runs.
                    mCenterLatLong = map.getCameraPosition().target;
                }
            });

            // When the camera stops, reverse geocode the map center after a delay
            map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
                @Override
                public void onCameraIdle() {


                    if (Constant.DEBUG) {
                        Log.d(TAG, "On Camera move idle");
                    }

                    // Each idle posts a new runnable 2000 ms later. For example, if the map stops,
                    // moves again 1.5 s later and stops once more, the first runnable is cancelled
                    // and the lookup runs 2 s after the second stop.
                    mapIsMoving = false;

                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (map != null) {
                                // Clearing removes every marker, including one added by a place
                                // selection, so the map centre alone marks the point.
                                map.clear();

                                mCenterLatLong = map.getCameraPosition().target;
                                // The coordinates change here even before an address is known. The
                                // confirm button still waits for a non-empty userAddress.
                                latitude = mCenterLatLong.latitude;
                                longitude = mCenterLatLong.longitude;
                                if (Constant.DEBUG) {
                                    Log.d(TAG, "On Camera move idle: " + mCenterLatLong.latitude + " " + mCenterLatLong.longitude);
                                    Log.d(TAG, "MAP IS MOVING: " + mapIsMoving);
                                }

                                // The runnable checks again that the camera is not moving and
                                // skips a centre with a zero coordinate.
                                if (mCenterLatLong.latitude != 0 && mCenterLatLong.longitude != 0 && !mapIsMoving) {
                                    new ReverseGeocodingTask(getActivity()).execute(new LatLng(mCenterLatLong.latitude, mCenterLatLong.longitude));
                                }
                            }
                        }
                    };
                    handler = new Handler();
                    //delay 2 seconds
                    handler.postDelayed(runnable, 2000);
                }
            });

            //Check onMapReady Permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android 6.0 location is a runtime permission. Below that it is granted at
                // install time, so the client is built straight away.
                try {
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        buildGoogleApiClient();
                        if (map != null) {
                            map.setMyLocationEnabled(true);       // Enable "blue dot" which represents the user's device's current location
                            map.getUiSettings().setMyLocationButtonEnabled(true);
                        }
                    } else {
                        checkLocationPermission();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                buildGoogleApiClient();
                if (map != null) {
                    map.setMyLocationEnabled(true);       // Enable "blue dot" which represents the user's device's current location
                    map.getUiSettings().setMyLocationButtonEnabled(true);
                }
            }

            // Runs only for a non-zero pickup. The camera target is the saved destination when one
            // exists, for example (0, 0) saved means the pickup point is used.
            if (pickupLatitude != 0 && pickupLongitude != 0) {

                if(destinationLatitude == 0 && destinationLongitude == 0 ) {
                    latLng = new LatLng(pickupLatitude, pickupLongitude);
                }else{
                    latLng = new LatLng(destinationLatitude, destinationLongitude);
                }

                pickupMarkerOptions = new MarkerOptions();
                pickupMarkerOptions.position(latLng);
                pickupMarkerOptions.title(getActivity().getResources().getString(R.string.map_pickup));
                pickupMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.pickup_marker));

                goToCurrentLocation();
            }

        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Cycles the map type 0 to 1 to 2 and back to 0. Each step is saved with commit so onMapReady
     * restores it next time. It does nothing before the map is ready.
     */
    public void mapType() {

        if (map != null) {

            if(Constant.DEBUG){Log.i(TAG, "RDBUTTON: " + rdButton);}

            if (rdButton == 0) {

                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                if (mTracker != null) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Button Map Normal")
                            .build());
                }

                rdButton = 1;
                if(Constant.DEBUG){Log.i(TAG, "SELECTED RDBUTTON: " + rdButton);}

                //Save Mapselected
                editor.putInt("mapselect", rdButton);
                editor.commit();

            } else if (rdButton == 1) {

                map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                rdButton = 2;
                if(Constant.DEBUG){Log.i(TAG, "SELECTED RDBUTTON: " + rdButton);}

                if (mTracker != null) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Button Map Satellite")
                            .build());
                }

                //Save Mapselected
                editor.putInt("mapselect", rdButton);
                editor.commit();

            } else {

                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                rdButton = 0;
                if(Constant.DEBUG){Log.i(TAG, "SELECTED RDBUTTON: " + rdButton);}

                if (mTracker != null) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Button Map Hybrid")
                            .build());
                }

                //Save Mapselected
                editor.putInt("mapselect", rdButton);
                editor.commit();
            }
        }

    }

    //Location
    protected synchronized void buildGoogleApiClient() {

        // Replaces any earlier progress dialog with a non-cancellable spinner. The spinner stays
        // until a connection callback or a location fix dismisses it.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getActivity().getString(R.string.dialog_getting_location));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            if (progressDialog != null) {
                progressDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // The client reports to this fragment. connect is asynchronous and ends in onConnected
            // or onConnectionFailed.
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
            mGoogleApiClient.connect();

        } catch (Exception e) {e.printStackTrace();}
    }


    // interface ConnectionCallbacks
    @Override
    public void onConnected(Bundle bundle) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Asks for fixes every 1000 ms at balanced power. onLocationChanged removes the updates
        // after the first fix, so in practice one fix is used.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        try {
            // Updates are requested only if the permission is still granted and the client is
            // connected at this point.
            if (ContextCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                if (mGoogleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
                }
            }
        } catch (NullPointerException e){e.printStackTrace();}
    }
    /**
     * Dismisses the spinner so it does not stay on screen after a suspension.
     */
    @Override
    public void onConnectionSuspended(int i) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    // interface OnConnectionFailedListener
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection only dismisses the spinner. The map stays usable by hand.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    //interface LocationListener
    @Override
    public void onLocationChanged(Location location) {
        // The spinner from buildGoogleApiClient closes on the first fix.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        mLastLocation = location;

        // Place current location marker
        if (mCurrLocationMarker != null) {
            mCurrLocationMarker.remove();
        }

        // The device position is used only when no point is set. For example, with latitude and
        // longitude already seeded from the pickup, the camera stays on that point and the fix is
        // ignored.
        if(latitude != 0 && longitude != 0){
            latLng = new LatLng(latitude, longitude);
        }else{
            latLng = new LatLng(location.getLatitude(), location.getLongitude());
        }

        // Only the options change here. No marker is added to the map in this method.
        markerOptions.position(latLng);
        markerOptions.title(getActivity().getResources().getString(R.string.map_pickup));
        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.dropoff_marker));

        //stop location updates
        if (mGoogleApiClient != null) {
            // Stops updates after this single fix.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }

        goToCurrentLocation();
    }

    //Checking Permissions
    private void checkLocationPermission() {
        // Shows an explanation dialog first when Android says a rationale is needed. Both branches
        // request ACCESS_FINE_LOCATION with the same request code.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                new AlertDialog.Builder(getActivity())
                        .setTitle("Location Permission Needed")
                        .setMessage("This app needs the Location permission, please accept to use location functionality")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //Prompt the user once explanation has been shown
                                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        MY_PERMISSIONS_REQUEST_LOCATION );
                            }
                        })
                        .create()
                        .show();


            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        MY_PERMISSIONS_REQUEST_LOCATION );
            }
        }
    }
    // End location

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the location request code is handled. An empty grantResults array, as after a
        // cancelled request, counts as a denial.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted
                    if (ContextCompat.checkSelfPermission(getActivity(),
                            Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {

                        // The client is built only if none exists, so a second grant does not
                        // create a second client.
                        if (mGoogleApiClient == null) {
                            buildGoogleApiClient();
                        }
                        map.setMyLocationEnabled(true);        // Enable "blue dot" which represents the user's device's current location
                        map.getUiSettings().setMyLocationButtonEnabled(true);
                    }

                } else {

                    // permission denied
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.permission_denied), Toast.LENGTH_LONG).show();

                    //Backpressed
                    getFragmentManager().popBackStack();
                }
                // After a denial the toast is shown and the back stack is popped, leaving this
                // screen.
                return;
            }
        }
    }

    /**
     * Moves the camera instantly, without animation, to latLng at ZOOM_LEVEL, then installs the
     * drag and click listeners. Each call replaces the listeners set by an earlier call.
     */
    public void goToCurrentLocation() {
        if (map != null) {
            if (latLng != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, ZOOM_LEVEL));
            }

            // Only a draggable marker triggers this; place selection adds one. The drop point
            // becomes latLng and the camera follows it.
            map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {
                }

                @Override
                public void onMarkerDrag(Marker marker) {
                }

                @Override
                public void onMarkerDragEnd(Marker marker) {

                    latLng = new LatLng(marker.getPosition().latitude, marker.getPosition().longitude);

                    if(latLng != null) {
                        markerOptions.position(latLng);
                        markerOptions.title(getActivity().getResources().getString(R.string.map_destination));
                    }

                    marker.setTitle(getActivity().getResources().getString(R.string.map_destination));
                    marker.showInfoWindow();
                    // When the animation settles, the camera-idle handler geocodes the new centre.
                    // Its runnable then clears the map, including this marker.
                    map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                }
            });

            // A tap centres the camera on the tapped point. The idle handler then geocodes it 2 s
            // later, so tapping selects the point.
            map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                @Override
                public void onMapClick(LatLng point) {
                    // The new marker options are prepared but not added, so after a tap the map
                    // shows no marker.
                    map.clear();
                    markerOptions = new MarkerOptions();
                    markerOptions.position(point);
                    markerOptions.title(getActivity().getResources().getString(R.string.map_destination));
                    markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.dropoff_marker));
                    map.animateCamera(CameraUpdateFactory.newLatLng(point));
                }

            });
        }
    }

    /**
     * The fragment's own drag callbacks do nothing. The map uses the listener set in
     * goToCurrentLocation.
     */
    @Override
    public void onMarkerDragStart(Marker marker) {}

    @Override
    public void onMarkerDrag(Marker marker) {}

    @Override
    public void onMarkerDragEnd(Marker marker) {}

    //Insert Fare into Server
    @Override
    public void finishedInsertFare(String result) {
        // Anything other than "Ok", ignoring case, including null, shows a centred error toast.
        // Success shows nothing here.
        if (result == null || !result.equalsIgnoreCase("Ok")) {
            //ERROR
            Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.error_ask_request_fare), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    //Get Category Price from Server
    @Override
    public void finishedGetFarePrice(String result) {
    }

    //Get All Fees
    @Override
    public void finishedGetFees(String result) {
        // Only "Ok", ignoring case, counts as success. Both outcomes end without further action in
        // this fragment.
        if (result == null || !result.equalsIgnoreCase("Ok")) {
            return;
        }
    }

    //Get All Payment Methods from Server
    @Override
    public void finishedGetPaymentMethods(String result) {
        // Same check as the fees callback. Both outcomes end here.
        if (result == null || !result.equalsIgnoreCase("Ok")) {
            return;
        }
    }

    //Get All Publicity
    @Override
    public void didFinishedDowloadingPublicity(ArrayList<NVPublicityItem> publicityArray) {
        // A null list leaves the banner as the layout defines it and starts no timer.
        if(publicityArray != null){

            //Timer
            publicityList = publicityArray;
            // A new Timer starts on each download. The first tick runs at once and later ticks
            // every 30000 ms, that is 30 s, on the timer's own thread.
            timer = new Timer();
            currentIndex = -1;
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    firePublicity();
                }
            }, 0, 30000);
        }
    }

    //Slide publicity
    private void firePublicity(){
        if(publicityList != null) {
            // Advances the banner index. With 3 items it goes -1, 0, 1, 2, then back to 0. With an
            // empty list the index becomes 0 and stays there, and Timer_Tick shows the generic
            // banner.
            Integer numberPub = publicityList.size();

            //first run
            if (currentIndex == -1) {
                currentIndex += 1;

                //advance to the next Pub
            } else if (currentIndex + 1 < numberPub) {
                currentIndex += 1;

                //reset the index to replay
            } else if (currentIndex == numberPub - 1) {
                currentIndex = 0;
            }
            mainActivity.runOnUiThread(Timer_Tick);
        }
    }

    /**
     * Asks for confirmation in a non-cancellable dialog. Confirm logs an event and opens
     * selectMisc; cancel only logs an event.
     */
    public void confirmDestinationLocation() {

        android.app.AlertDialog.Builder confirmRequest = new android.app.AlertDialog.Builder(getActivity());
        confirmRequest.setCancelable(false);
        confirmRequest.setTitle(getResources().getString(R.string.confirm_destination));
        confirmRequest.setMessage(getResources().getString(R.string.ask_confirm_destination_location));
        confirmRequest.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (mTracker != null) {
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Action")
                                    .setAction("Destination Location Confirmed Button")
                                    .build());
                        }

                        //Call method
                        selectMisc();
                        return;
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        if (mTracker != null) {
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Action")
                                    .setAction("Cancel Destination Button")
                                    .build());
                        }
                        return;
                    }
                });

        android.app.AlertDialog alert = confirmRequest.create();
        alert.show();
    }

    public void selectMisc() {

        // Inflating the layout for the alert dialog
        LayoutInflater li = getActivity().getLayoutInflater();
        // Builds the trip options dialog: a passenger count, a payment method read from the local
        // database and free-text observations.
        final View dialogView = li.inflate(R.layout.service_options, null);

        //Find
        final AppCompatSpinner passengers = (AppCompatSpinner) dialogView.findViewById(R.id.passengers);
        final AppCompatSpinner payments = (AppCompatSpinner) dialogView.findViewById(R.id.payments);
        final AppCompatEditText obsEdit = (AppCompatEditText) dialogView.findViewById(R.id.obs);

        //Spinner's adapter
        final String[] nPassangersArray = new String[]{
                "1","2","3","4"
        };

        // Offers 1 to 4 passengers as strings. passangers stays null until the spinner reports a
        // selection.
        ArrayAdapter<String>adapter= new ArrayAdapter<String>(getActivity(), R.layout.passengers_spinner_item,nPassangersArray);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        passengers.setAdapter(adapter);

        //listener
        passengers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                passangers = nPassangersArray[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        //Spinner payments
        final String[] paymentCode = {""};
        // One-element arrays let the anonymous listener change values that the later button click
        // reads, because captured locals must be effectively final.
        final String[] payment = {""};
        try {

            // Copies each row's name and code into two parallel lists. An empty or null cursor
            // leaves the spinner without an adapter, and payment and paymentCode stay "".
            mItemCursor = mDBAdapter.getAllPayments();

            if(mItemCursor != null) {
                if(mItemCursor.getCount()> 0){
                    //payments
                    final ArrayList<String> paymentArray = new ArrayList();
                    final ArrayList<String> paymentCodeArray = new ArrayList();
                    mItemCursor.moveToFirst();
                    while (!mItemCursor.isAfterLast()) {

                        //add code
                        paymentArray.add(mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("name")));
                        paymentCodeArray.add(mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("code")));
                        mItemCursor.moveToNext();
                    }

                    final ArrayAdapter<String>arrayAdapter= new ArrayAdapter<String>(getActivity(), android.R.layout.simple_dropdown_item_1line, paymentArray);
                    payments.setAdapter(arrayAdapter);
                    arrayAdapter.notifyDataSetChanged();

                    //listener
                    payments.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                            // Finds the code through the name's first index. With distinct names
                            // this equals position, for example position 1 picks the second name
                            // and the second code. With duplicate names the code of the first
                            // match is taken.
                            paymentCode[0] = paymentCodeArray.get(paymentArray.indexOf(arrayAdapter.getItem(position)));
                            payment[0] = paymentArray.get(position);
                            if(Constant.DEBUG){Log.d(TAG, "PAYMENT: " + payment[0]);}
                            if(Constant.DEBUG){Log.d(TAG, "PAYMENT CODE: " + paymentCode[0]);}
                        }
                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {}
                    });
                }
                // The cursor is closed whether or not it had rows.
                mItemCursor.close();
            }

        }catch(NullPointerException e) {e.printStackTrace();}

        //Build the dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(getResources().getString(R.string.details))
                .setView(dialogView);
        alertDialogBuilder.setCancelable(false);
        // The empty listener only makes the builder create the positive button. Its click handling
        // is replaced after show.
        alertDialogBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {}
            });
        // The neutral button keeps the default behaviour and closes the dialog without saving.
        alertDialogBuilder.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {}
        });

        // getButton returns the button only after show, which is why the override comes after
        // this.
        final AlertDialog alert = alertDialogBuilder.create();
        alert.show();

        //Override the positive button so the dialog is dismissed manually
        (alert.getButton(AlertDialog.BUTTON_POSITIVE)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Utils.hideSoftKeyboard(getActivity(), view);
                //Save destination
                editor.putString("destinationlatitude", String.valueOf(latitude));
                // Saves the destination as strings, as the confirm button does, so the next visit
                // starts from it.
                editor.putString("destinationlongitude", String.valueOf(longitude));
                editor.commit();

                // Carries everything the confirm button sends, plus observations, passengers,
                // payment name and payment code.
                Fragment summaryFragment = new SummaryFragment();
                Bundle bundle = new Bundle();
                bundle.putString("pickupaddress", pickupAddress);
                bundle.putDouble("pickuplatitude", pickupLatitude);
                bundle.putDouble("pickuplongitude", pickupLongitude);
                bundle.putString("destinationaddress", userAddress);
                bundle.putDouble("destinationlatitude", latitude);
                bundle.putDouble("destinationlongitude", longitude);
                bundle.putString("obs", obsEdit.getText().toString());
                bundle.putString("passengers", passangers);
                bundle.putString("payment", payment[0]);
                bundle.putString("paymentCode", paymentCode[0]);
                bundle.putString("dateTimeReserve", dateTimeReserve);
                bundle.putString("category", categoryCode);

                summaryFragment.setArguments(bundle);
                getActivity().getSupportFragmentManager().beginTransaction().
                        replace(R.id.content_frame, summaryFragment).addToBackStack(null).commit();

                alert.dismiss();
            }
        });
    }

    /**
     * Shows a non-cancellable request dialog. The request button starts an online check, and
     * cancel logs an event.
     */
    public void sendFareRequest() {

        android.app.AlertDialog.Builder confirmRequest = new android.app.AlertDialog.Builder(getActivity());
        confirmRequest.setCancelable(false);
        confirmRequest.setTitle(getResources().getString(R.string.request_fare));
        confirmRequest.setMessage(getResources().getString(R.string.ask_request_fare));
        confirmRequest.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.request_fare), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int id) {

                        if (mTracker != null) {
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Action")
                                    .setAction("Confirm Destination Button")
                                    .build());
                        }

                        //Check is Online
                        Utils.isOnline online = new Utils.isOnline() {
                            // The online check's result comes here on the UI thread, which does
                            // not wait for it.
                            @Override
                            protected void onPostExecute(Boolean isOnline) {

                                if(isOnline){

                                    // When online, the dialog is dismissed and nothing else
                                    // happens here. When offline, a centred toast is shown.
                                    dialog.dismiss();

                                }else{

                                    Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.nointernet), Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                            }
                        };
                        online.execute();
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        if (mTracker != null) {
                            mTracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Action")
                                    .setAction("Cancel Destination Button")
                                    .build());
                        }
                    }
                });

        android.app.AlertDialog alert = confirmRequest.create();
        alert.show();
    }

    /**
     * Sends the token, address and both coordinates as strings. The server's answer arrives in
     * finishedInsertFare.
     */
    public void nvTaxiInsertFare() {

        NvTaxiInsertFare nvTaxiInsertFare = new NvTaxiInsertFare(getActivity());
        nvTaxiInsertFare.delegateInsertFare = this;
        nvTaxiInsertFare.execute(userToken, userAddress, String.valueOf(latitude), String.valueOf(longitude));

    }

    /**
     * On OK, pops back to the previous screen, restores the app title and hides the up arrow.
     */
    public void requestFareSuccess() {

        android.app.AlertDialog.Builder confirmRequest = new android.app.AlertDialog.Builder(getActivity());
        confirmRequest.setCancelable(false);
        confirmRequest.setTitle(getResources().getString(R.string.request_fare));
        confirmRequest.setMessage(getResources().getString(R.string.request_fare_success));
        confirmRequest.setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        getFragmentManager().popBackStack();
                        getActivity().setTitle(getResources().getString(R.string.app_name));

                        try {

                            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(false);
                        }catch(NullPointerException e){e.printStackTrace();}
                    }
                });

        android.app.AlertDialog alert = confirmRequest.create();
        alert.show();
    }

    @Override
    public void onResume() {
        // Each resume reports a "Map Destination" screen view when a tracker is available.
        super.onResume();
        if (mTracker != null) {
            mTracker.setScreenName("Map Destination");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // Back from the permission request, whose answer goes to the activity: a grant starts the
        // location client and the blue dot here, as in MapPickup.
        if (map != null && mGoogleApiClient == null && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            buildGoogleApiClient();
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
        }
        // Forwards the resume to MapView, which onCreateView also resumed right after creating it.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        // Stops the banner. A cancelled Timer cannot be reused, so rotation restarts only when
        // onCreateView downloads the feed again.
        super.onPause();
        mapView.onPause();

        if (timer != null) {timer.cancel();}

        // Removes updates only while connected. An IllegalStateException from the client is
        // printed and ignored.
        if (mGoogleApiClient != null) {
            try {
                // Remove updates if the client is connected
                if (mGoogleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                }
            } catch (IllegalStateException e) {e.printStackTrace();}
        }
    }

    @Override
    public void onDestroy() {
        // MapView is destroyed together with the fragment, and the location client is
        // disconnected.
        super.onDestroy();
        mapView.onDestroy();
        if (mGoogleApiClient != null) {mGoogleApiClient.disconnect();}
    }

    /**
     * Turns one LatLng into a one-line address in the background, then applies it to the fragment
     * on the main thread.
     */
    private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {
        /**
         * The activity passed at creation, used to build the Geocoder.
         */
        Context mContext;
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes the background
         * writes visible on the main thread.
         */
        LatLng point;

        public ReverseGeocodingTask(Context context) {
            super();
            mContext = context;
        }

        // Finds the address by reverse geocoding
        @Override
        protected String doInBackground(LatLng... params) {
            // Stays null when the point has a zero coordinate or the Geocoder throws, for example
            // an IOException without network. The result is then "".
            List<Address> addresses = null;

            try {
                Geocoder geocoder = new Geocoder(mContext);

                // onPostExecute, on the main thread, makes this point and its address the
                // fragment's latitude, longitude and userAddress, which the confirm button saves
                // and passes to SummaryFragment.
                point = params[0];

                // Will get a maximum of 1 address.
                if (point.latitude != 0 && point.longitude != 0) {
                    addresses = geocoder.getFromLocation(point.latitude, point.longitude, 1);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Builds the address from the first match. A null address line or country name is
            // printed by String.format as the text "null".
            String address = "";
            if (addresses != null && addresses.size() > 0) {

                Address addy = addresses.get(0);
                // Format the first line of address (if available),
                // city, and country name.

                if(addy.getLocality() != null && addy.getSubAdminArea() != null){

                    address = String.format("%s, %s, %s, %s",
                            addy.getAddressLine(0),
                            addy.getLocality(),
                            addy.getSubAdminArea(),
                            addy.getCountryName());

                }else if(addy.getLocality() != null) {

                    address = String.format("%s, %s, %s",
                            addy.getAddressLine(0),
                            addy.getLocality(),
                            addy.getCountryName());

                }else if(addy.getSubAdminArea() != null){

                    address = String.format("%s, %s, %s",
                            addy.getAddressLine(0),
                            addy.getSubAdminArea(),
                            addy.getCountryName());

                }else{

                    // With neither locality nor sub-admin area, only the first address line is
                    // kept.
                    address = String.format("%s",
                            addy.getAddressLine(0));
                }

                // With line "A", locality "L", sub-admin area "S" and country "C", the address is
                // "A, L, S, C". With no locality it is "A, S, C".
            }

            return address;
        }

        @Override
        protected void onPreExecute() {
            // Search is switched off before the field's text is set, both before and after the
            // lookup.
            if(mAdapter != null) {
                mAdapter.doSearch(false, "ONPREEXECUTE REVERSEGEOCODING");
            }
        }

        @Override
        protected void onPostExecute(String addr) {

            if(mAdapter != null) {
                mAdapter.doSearch(false, "ONPOSTEXECUTE REVERSEGEOCODING");
            }

            // Results are applied only while the fragment is attached. A detached fragment keeps
            // its old point and address.
            if (isAdded()) {
                try {
                    // The coordinates are taken from the geocoded point even when no address was
                    // found.
                    latitude = point.latitude;
                    longitude = point.longitude;

                    if (addr != null && !addr.equals("")) {
                        // Splits on commas. For example, "Unnamed Road, Luanda, Angola" becomes
                        // ["Unnamed Road", " Luanda", " Angola"], and the localized text plus ",
                        // Luanda, Angola" is shown and stored.
                        String[] address = addr.split(",");

                        //Replace Unnamed Road with the localized text
                        if (address[0].equals("Unnamed Road")) {

                            StringBuilder unnamedRoadAddress = new StringBuilder();
                            unnamedRoadAddress.append(getResources().getString(R.string.unnamed_road));

                            for (int i = 1; i < address.length; i++) {
                                unnamedRoadAddress.append("," + address[i]);//append city and country
                            }

                            addressTextView.setText(unnamedRoadAddress.toString());
                            userAddress = unnamedRoadAddress.toString();

                        } else {

                            // Only a named address becomes the marker title. The unnamed-road
                            // branch leaves the title unchanged.
                            markerOptions.title(addr);
                            addressTextView.setText(addr);
                            userAddress = addr;

                        }

                    } else {

                        // When no address was found, the "not available" text is shown and
                        // userAddress is left empty, so confirm asks for another point.
                        addressTextView.setText(MyApplication.getAppContext().getResources().getString(R.string.address_not_available));
                        userAddress = "";
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            if(mAdapter != null) {
                mAdapter.doSearch(false, "ONPOSTEXECUTE REVERSEGEOCODING");
            }
        }

    }


    //Listeners Google Places
    /**
     * Listener that handles selections from suggestions from the AutoCompleteTextView that displays Places suggestions.
     * Gets the place id of the selected item and issues a request to the Places API
     * to retrieve more details about the place.
     **/
    private AdapterView.OnItemClickListener mAutocompleteClickListener = new AdapterView.OnItemClickListener() {
        // The listener is a field initialiser, so it exists before onCreateView attaches it to the
        // field.
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            try {

                /*
                 Retrieve the place ID of the selected item from the Adapter.
                 The adapter stores each Place suggestion in a AutocompletePrediction from which we read the place ID and title.
                  */

                if (Constant.DEBUG) {Log.i(TAG, "SEARCH CLICK:  " + position);}

                // The session token from the adapter is sent with the fetch, so the autocomplete
                // and this details request belong to the same Places session.
                final String placeId = String.valueOf(mAdapter.getItem(position).getPlaceId());
                AutocompleteSessionToken sessionToken = mAdapter.getSessionToken();

                if (Constant.DEBUG) {Log.i(TAG, "SESSION TOKEN:  " + sessionToken);}

                // Specify the fields to return.
                final List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS);

                // Construct a request object, passing the place ID and fields array.
                FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, placeFields)
                        .setSessionToken(sessionToken)
                        .build();

                // Asks only for ID, name, coordinates and address. The callbacks run on the main
                // thread.
                placesClient.fetchPlace(request).addOnSuccessListener(new OnSuccessListener<FetchPlaceResponse>() {
                    @Override
                    public void onSuccess(FetchPlaceResponse response) {

                        final Place place = response.getPlace();

                        if (Constant.DEBUG) {Log.i(TAG, "PLACE: " + place.getName() + " - " + place.getAddress());}

                        if (mAdapter != null) {mAdapter.doSearch(false, "ONSELECTED FETCH");}

                        //Close Soft Keyboard
                        Utils.hideSoftKeyboard(getActivity(), rootView);

                        // The field loses focus and search is off before the text is set to "Name
                        // - Address".
                        addressTextView.clearFocus();
                        addressTextView.setText(String.format("%s - %s", place.getName(), place.getAddress()));

                        //Place
                        userAddress = place.getAddress().toString();
                        // userAddress takes only the place's address, not its name. The
                        // coordinates come from the place itself.
                        latitude = place.getLatLng().latitude;
                        longitude = place.getLatLng().longitude;

                        map.clear();
                        markerOptions = new MarkerOptions();
                        markerOptions.position(new LatLng(latitude, longitude));
                        markerOptions.title(getActivity().getResources().getString(R.string.map_destination));
                        markerOptions.icon(BitmapDescriptorFactory.fromResource(R.mipmap.pickup_marker));
                        // The new marker is draggable, which lets the drag listener from
                        // goToCurrentLocation move the point.
                        map.addMarker(markerOptions).setDraggable(true);
                        // When the animation ends, the camera-idle handler runs as for any other
                        // move: 2 s later it clears this marker and replaces userAddress with the
                        // geocoded address of the centre.
                        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), ZOOM_LEVEL));
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        // A failed fetch is logged only for an ApiException in debug builds. The
                        // field keeps the chosen suggestion and the point is unchanged.
                        if (exception instanceof ApiException) {
                            if (Constant.DEBUG) {Log.i(TAG, "Exception:" + exception.getMessage());}
                        }
                    }
                });

            }catch (Exception e) {e.printStackTrace();}

        }
    };
}

/*
 * Runs the pickup screen. onCreateView wires the autocomplete field, the category spinner and the
 * confirm and map-type buttons, then starts the MapView; onMapReady later adds the camera
 * listeners and the location client. The pickup lives in latitude, longitude and userAddress, and
 * three paths write it: the saved preferences at creation, a Places suggestion, and reverse
 * geocoding of the map center two seconds after the camera stops. A device fix only moves the
 * camera while no pickup is known. Confirming saves the point and hands the address, point,
 * reservation time and category code to MapDestination, while a Timer rotates the banner list
 * every 30 seconds between onResume and onPause.
 */
package com.alletec.eurotaxi;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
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
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.alletec.eurotaxi.adapters.PlaceAutocompleteAdapter;
import com.alletec.eurotaxi.objects.NVPublicityItem;
import com.alletec.eurotaxi.webservices.NVPublicity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lets the user choose the pickup point by moving the map or picking a Places suggestion, and a
 * taxi category, then passes them on to MapDestination.
 */
public class MapPickup extends Fragment implements NVPublicity.didGetPublicityInterface, OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Every log call in this class is behind Constant.DEBUG, so this tag only appears in debug
     * builds.
     */
    private String TAG = "MapPickup";

    private View rootView;
    private AppCompatButton confirmPickupButton;
    private AppCompatButton mapType;
    private AppCompatSpinner categorySpinner;
    /**
     * A 0 in either coordinate means no pickup yet, and a null or empty userAddress blocks
     * confirmation; both survive view recreation because the instance is retained.
     */
    private double latitude;
    private double longitude;
    private String userAddress;
    private ProgressDialog progressDialog;
    private GoogleMap map;
    private MapView mapView;
    /**
     * Used for every camera move to a pickup, a suggestion or the first device fix.
     */
    private float ZOOM_LEVEL = 15;
    private SharedPreferences app_preferences;
    private SharedPreferences.Editor editor;
    private DBAdapter mDBAdapter;
    /**
     * Map type index shared by onMapReady and mapType: 0 is normal, 1 satellite, 2 hybrid,
     * persisted under "mapselect".
     */
    private Integer rdButton;
    /**
     * Together with runnable, holds the single pending reverse-geocoding call, so that camera
     * moves, a new idle and onPause can cancel it.
     */
    private Handler handler;
    private Runnable runnable;
    private DelayAutoCompleteTextView addressTextView;
    private ImageView geo_autocomplete_clear;
    /**
     * Banner rotation state: the timer ticks every 30 s, and currentIndex is -1 until the first
     * tick and null until a banner list has arrived.
     */
    private Timer timer;
    private ArrayList<NVPublicityItem> publicityList;
    private Integer currentIndex;
    private ImageView image;
    private Tracker mTracker;
    /**
     * Number of typed characters before the autocomplete field starts filtering; the field then
     * waits for a typing pause before asking.
     */
    private Integer THRESHOLD = 3;
    /**
     * Written by the camera listeners; the delayed geocoding call rechecks it so that it never
     * runs while the camera is moving again.
     */
    private boolean mapIsMoving = false;
    private String dateTimeReserve;
    /**
     * Holds "" when the categories table gave no rows; otherwise it is the code of the spinner
     * row, and it is kept across view recreation so that loadCategories can reselect it.
     */
    private String categoryCode = "";

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Request code sent with the permission request; the result is picked up through onResume
     * rather than by this code.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;

    //Google Places
    private PlacesClient placesClient;
    /**
     * Suggestions are biased to BOUNDS_ANGOLA; its doSearch flag is switched off before each
     * programmatic setText so that filling the field does not start a query.
     */
    private PlaceAutocompleteAdapter mAdapter;

    // Autocomplete bounds covering Angola
    private static final LatLngBounds BOUNDS_ANGOLA = new LatLngBounds(
            new LatLng(-18.20, 11.4697), new LatLng(-4.4, 24.087885));

    //Shows the current publicity image, or the generic one when there is none
    private Runnable Timer_Tick = new Runnable() {
        // Posted to the UI thread by firePublicity, so it can arrive after the fragment has been
        // detached or before the banner view exists; both cases return early.
        @Override
        public void run() {
            if (!isAdded() || image == null) {
                return;
            }
            final String siteUrl;
            // With an empty list, or before any list arrived, the generic drawable is shown
            // instead of an item.
            if (publicityList.size() > 0 && currentIndex != null) {
                NVPublicityItem item = publicityList.get(currentIndex);
                siteUrl = item.getUrl();
                try {
                    // Loads the item image as an animated GIF with its source cached on disk; any
                    // exception falls back to the generic drawable, so the banner is never left
                    // blank.
                    Glide.with(getActivity()).load(item.getImage()).asGif().crossFade()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(image);
                } catch (Exception e) {
                    image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.pub_generico_600x100));
                    e.printStackTrace();
                }
            } else {
                // Without banners, a tap opens the default site in the viewer.
                siteUrl = "http://www.taxi-vendor.example";
                image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.pub_generico_600x100));
            }

            // Replaced on every tick, so the url always belongs to the banner shown.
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
                    // Returning false leaves the touch event unconsumed.
                    return false;
                }
            });
        }
    };

    /**
     * The view is rebuilt each time the user returns from MapDestination, but the fields are kept,
     * so the code below restores text, map position and category rather than resetting them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.pickup_fragment, container, false);
        // The retained instance keeps the chosen pickup and category when the user comes back
        // from MapDestination; onCreateView still runs again for the new view.
        setRetainInstance(true);
        // Needed for onPrepareOptionsMenu to be called on this fragment.
        setHasOptionsMenu(true);
        // getSupportActionBar returns null when the activity has no action bar; the resulting
        // NullPointerException is caught and logged, leaving the up arrow unset.
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        }catch(NullPointerException e){e.printStackTrace();}

        // Hides any keyboard left open on entry; a missing service only logs.
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        }catch(NullPointerException e){e.printStackTrace();}

        getActivity().setTitle(getResources().getString(R.string.map_pickup));

        //Google Places
        if (!Places.isInitialized()) {
            // Places must be initialized once per process before a client is created, so later
            // visits skip this step.
            Places.initialize(getActivity(), getResources().getString(R.string.gp));
        }
        placesClient = Places.createClient(getActivity());

        mAdapter = new PlaceAutocompleteAdapter(getActivity(), BOUNDS_ANGOLA);
        addressTextView = (DelayAutoCompleteTextView) rootView.findViewById(R.id.textAddress);
        addressTextView.setThreshold(THRESHOLD);
        addressTextView.setAdapter(mAdapter);
        addressTextView.setOnItemClickListener(mAutocompleteClickListener);
        addressTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                // Searching is enabled only while the field has focus, and it is turned off at
                // start so that restoring text below does not query.
                mAdapter.doSearch(focused, focused ? "ONCREATE ONFOCUS" : "ONCREATE OFFFOCUS");
            }
        });
        mAdapter.doSearch(false, "ONCREATE");

        // Obtain the shared Tracker instance.
        mTracker = ((MyApplication) getActivity().getApplication()).getDefaultTracker();

        // The database adapter is a shared instance; it is opened only if nothing has opened it
        // yet.
        DBAdapter.initializeInstance(getActivity());
        mDBAdapter = DBAdapter.getInstance();
        if (!DBAdapter.dbOpen) {
            mDBAdapter.openDatabase();
        }

        app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = app_preferences.edit();
        // onMapReady applies this value; it defaults to 0, a normal map.
        rdButton = app_preferences.getInt("mapselect", 0);

        dateTimeReserve = "";
        // Present when the screen was opened for a reservation; otherwise "" is passed on to
        // MapDestination.
        if (getArguments() != null && getArguments().getString("dateTimeReserve") != null) {
            dateTimeReserve = getArguments().getString("dateTimeReserve");
        }

        // A pickup confirmed earlier (reset to "0" by MainActivity and after a fare is created)
        // is where the map starts; otherwise the device location is used.
        if (latitude == 0 || longitude == 0) {
            // With no saved pickup both strings are "0", Double.valueOf gives 0.0, and the first
            // device fix decides where the map starts.
            latitude = Double.valueOf(app_preferences.getString("pickuplatitude", "0"));
            longitude = Double.valueOf(app_preferences.getString("pickuplongitude", "0"));
        }
        // On the retained instance, the earlier address is written into the newly inflated field;
        // searching is already off, so no query starts.
        if (userAddress != null && !userAddress.isEmpty()) {
            addressTextView.setText(userAddress);
        }

        mapView = (MapView) rootView.findViewById(R.id.map);
        mapView.onCreate(savedInstanceState);
        mapView.onResume();// needed to get the map to display immediately
        // onMapReady arrives later on the main thread; until then map is null, which is why
        // mapType and startLocation check it.
        mapView.getMapAsync(this);

        try {
            // Failure here is only logged; the MapView above has already been created.
            MapsInitializer.initialize(getActivity().getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }

        geo_autocomplete_clear = (ImageView) rootView.findViewById(R.id.geo_autocomplete_clear);
        geo_autocomplete_clear.setVisibility(View.VISIBLE);
        //Clear text on click Google Places
        geo_autocomplete_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search is turned off while the text is emptied, then turned on again once focus
                // and keyboard are back, so clearing the field does not query with empty text.
                mAdapter.doSearch(false, "ONCREATE ONCLICK");
                addressTextView.setText("");
                addressTextView.setFocusableInTouchMode(true);
                addressTextView.requestFocus();
                try {
                    Utils.showSoftKeyboard(getActivity(), v);
                }catch(Exception e){e.printStackTrace();}
                mAdapter.doSearch(true, "ONCREATE ONCLICK");
            }
        });

        categorySpinner = (AppCompatSpinner) rootView.findViewById(R.id.category);
        // Must run after the spinner is found and after mDBAdapter is open, since it reads the
        // categories table.
        loadCategories();

        // Found before onResume starts the timer whose ticks fill it.
        image = (ImageView) rootView.findViewById(R.id.image);

        confirmPickupButton = (AppCompatButton) rootView.findViewById(R.id.buttonConfirmPickup);
        confirmPickupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mTracker != null) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Confirm Pickup Location")
                            .build());
                }

                // Requires both coordinates nonzero and an address; a center where geocoding found
                // nothing leaves userAddress empty and ends in the toast.
                if (latitude != 0 && longitude != 0 && userAddress != null && !userAddress.isEmpty()) {

                    Utils.hideSoftKeyboard(getActivity(), rootView);

                    //Save pickup
                    editor.putString("pickuplatitude", String.valueOf(latitude));
                    editor.putString("pickuplongitude", String.valueOf(longitude));
                    // commit writes synchronously, so the saved point is already stored when
                    // MapDestination starts.
                    editor.commit();

                    Fragment destination = new MapDestination();
                    Bundle bundle = new Bundle();
                    bundle.putString("pickupaddress", userAddress);
                    bundle.putDouble("pickuplatitude", latitude);
                    bundle.putDouble("pickuplongitude", longitude);
                    bundle.putString("dateTimeReserve", dateTimeReserve);
                    // Holds "" when no categories were loaded.
                    bundle.putString("category", categoryCode);
                    destination.setArguments(bundle);
                    // Back returns to this screen.
                    getActivity().getSupportFragmentManager().beginTransaction().
                            replace(R.id.content_frame, destination).addToBackStack(null).commit();
                } else {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.address_not_available), Toast.LENGTH_SHORT).show();
                }
            }
        });

        mapType = (AppCompatButton) rootView.findViewById(R.id.buttonMapType);
        mapType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mapType();
            }
        });

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // All options menu items are removed while this fragment is shown.
        menu.clear();
    }

    /**
     * Fills the category spinner with the names of the categories table (filled by
     * NvTaxiGetCategorias); the code of the chosen one is passed on. The previous choice is kept.
     */
    private void loadCategories() {
        // names and codes are filled row by row in step, so a spinner position indexes codes
        // directly.
        final ArrayList<String> names = new ArrayList<String>();
        final ArrayList<String> codes = new ArrayList<String>();
        try {
            // Any failure while reading logs and keeps whatever rows were added so far.
            Cursor cursor = mDBAdapter.getAllCategories();
            if (cursor != null) {
                // On an empty cursor moveToFirst leaves it after the last row, so the loop body
                // does not run.
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                    codes.add(cursor.getString(cursor.getColumnIndexOrThrow("code")));
                    cursor.moveToNext();
                }
                cursor.close();
            }
        } catch (Exception e) {e.printStackTrace();}

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        categorySpinner.setAdapter(adapter);

        // With no categories the spinner stays empty, no listener is set and "" is passed on.
        if (codes.isEmpty()) {
            categoryCode = "";
            return;
        }
        // Reselects the earlier choice: codes [A, B] with categoryCode B give position 1, while an
        // empty or unknown code falls back to row 0.
        int selected = codes.indexOf(categoryCode);
        if (selected < 0) {
            selected = 0;
        }
        categoryCode = codes.get(selected);
        categorySpinner.setSelection(selected);
        // Each pick replaces categoryCode with the code at the same position.
        categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                categoryCode = codes.get(position);
                if (Constant.DEBUG) {Log.d(TAG, "CATEGORY CODE: " + categoryCode);}
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        map = googleMap;
        map.getUiSettings().setMyLocationButtonEnabled(true);
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setCompassEnabled(true);
        map.getUiSettings().setAllGesturesEnabled(true);

        // Any other stored value leaves the map at its default type.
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
                mapIsMoving = true;
                if (handler != null && runnable != null) {
                    handler.removeCallbacks(runnable);
                }
            }
        });

        // When the camera stops, reverse geocode the map center after 2 seconds
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                // Each idle replaces the pending call, so a stop followed by another move within 2
                // s is geocoded only once, at the final center.
                mapIsMoving = false;
                if (handler != null && runnable != null) {
                    handler.removeCallbacks(runnable);
                }
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Checked again when the call runs, because during the 2 s the camera may
                        // have moved again or the fragment may have left.
                        if (map == null || mapIsMoving || !isAdded()) {
                            return;
                        }
                        LatLng center = map.getCameraPosition().target;
                        if (Constant.DEBUG) {Log.d(TAG, "On Camera move idle: " + center.latitude + " " + center.longitude);}
                        // 0 counts as "no position" throughout this class. A center that already
                        // is the pickup (a Places pick, the saved pickup) keeps its address.
                        if (center.latitude != 0 && center.longitude != 0 && !isPickup(center)) {
                            // The task's onPostExecute turns the result into the pickup.
                            new ReverseGeocodingTask(getActivity()).execute(center);
                        }
                    }
                };
                // The camera listener runs on the main thread, so this Handler, and the geocoding
                // start, are bound to the main looper.
                handler = new Handler();
                handler.postDelayed(runnable, 2000);
            }
        });

        // Runs only once the map exists, because it turns on the map's my-location layer.
        startLocation();

        // A pickup already chosen is shown at once; otherwise the first device fix moves the map.
        if (latitude != 0 && longitude != 0) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), ZOOM_LEVEL));
        }
    }

    /**
     * True when the point is the current pickup and that pickup has an address.
     */
    private boolean isPickup(LatLng point) {
        // Matches within 1e-6 degrees in each coordinate, so a camera target that rounds a stored
        // point still counts: a pickup at -8.8383 and a center at -8.8383004 differ by 4e-7 and
        // match.
        return userAddress != null && !userAddress.isEmpty()
                && Math.abs(point.latitude - latitude) < 1e-6 && Math.abs(point.longitude - longitude) < 1e-6;
    }

    /**
     * With the location permission, connects the location client and shows the "my location" dot;
     * otherwise asks for the permission. onResume starts it once the permission is granted.
     */
    private void startLocation() {
        if (map == null) {
            return;
        }
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // The client is built only once; later calls only re-enable the location layer.
            if (mGoogleApiClient == null) {
                buildGoogleApiClient();
            }
            map.setMyLocationEnabled(true);
            map.getUiSettings().setMyLocationButtonEnabled(true);
        } else {
            // No result handler is involved: when the user grants the permission, onResume sees a
            // null client and calls startLocation again.
            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION);
        }
    }

    /**
     * Each press cycles normal → satellite → hybrid → normal, saved under "mapselect".
     */
    public void mapType() {
        if (map == null) {
            return;
        }
        String action;
        // Any other stored value falls to the last branch and resets to normal.
        if (rdButton == 0) {
            map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            rdButton = 1;
            action = "Button Map Satellite";
        } else if (rdButton == 1) {
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
            rdButton = 2;
            action = "Button Map Hybrid";
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            rdButton = 0;
            action = "Button Map Normal";
        }
        if (mTracker != null) {
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Action")
                    .setAction(action)
                    .build());
        }
        // Saved so that the next visit opens onMapReady with the same type.
        editor.putInt("mapselect", rdButton);
        editor.commit();
    }

    //Location
    protected synchronized void buildGoogleApiClient() {

        // The dialog cannot be cancelled by the user and stays up until onConnected,
        // onConnectionSuspended, onConnectionFailed or the first fix dismisses it; an older dialog
        // is dismissed first so that only one shows.
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setTitle(getActivity().getString(R.string.dialog_wait_please));
            progressDialog.setMessage(getActivity().getString(R.string.dialog_getting_location));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // connect returns at once; the location request is made in onConnected.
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
        // onLocationChanged stops the updates after the first fix.
        mLocationRequest = new LocationRequest();
        // A 1 s interval only matters until the first fix arrives.
        mLocationRequest.setInterval(1000);
        mLocationRequest.setFastestInterval(1000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Rechecked because the callback can arrive after the fragment has been detached or the
        // permission has been withdrawn.
        if (isAdded() && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    // interface OnConnectionFailedListener
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection only dismisses the dialog; the map stays where it was and can still
        // be moved by hand.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    //interface LocationListener
    @Override
    public void onLocationChanged(Location location) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        //stop location updates
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }

        // A pickup already chosen wins over the device fix.
        if (map != null && (latitude == 0 || longitude == 0)) {
            // The camera move then fires idle, which geocodes the fix after 2 s and makes it the
            // pickup.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(location.getLatitude(), location.getLongitude()), ZOOM_LEVEL));
        }
    }

    //Get All Publicity
    @Override
    public void didFinishedDowloadingPublicity(ArrayList<NVPublicityItem> publicityArray) {
        // A null list is ignored and the current rotation continues; onResume never passes null.
        if (publicityArray != null) {
            // Cancelling the old timer keeps a single rotation running.
            if (timer != null) {
                timer.cancel();
            }
            publicityList = publicityArray;
            timer = new Timer();
            // With -1, the first tick advances to index 0.
            currentIndex = -1;
            // The first run is immediate, then every 30 s.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    firePublicity();
                }
            }, 0, 30000);
        }
    }

    //Slide publicity: -1 → 0 → 1 → … → last → 0; an empty list stays at 0 (generic banner)
    private void firePublicity() {
        // Runs on the Timer's thread. With 3 banners the index goes -1, 0, 1, 2, 0; with none it
        // goes from -1 to 0, after which no branch matches.
        Integer numberPub = publicityList.size();
        if (currentIndex == -1) {
            currentIndex += 1;
        } else if (currentIndex + 1 < numberPub) {
            currentIndex += 1;
        } else if (currentIndex == numberPub - 1) {
            currentIndex = 0;
        }
        // TimerTask.run executes on the Timer's thread; the ImageView is updated on the UI thread.
        if (getActivity() != null) {
            getActivity().runOnUiThread(Timer_Tick);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mTracker != null) {
            mTracker.setScreenName("Map Pickup");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // The banner list MainActivity stored before opening this screen ("null" when it had none).
        ArrayList<NVPublicityItem> banner = null;
        try {
            // A missing key, unparsable text or "null" all end in an empty list, and so in the
            // generic banner.
            banner = new Gson().fromJson(app_preferences.getString("banner", ""),
                    new TypeToken<ArrayList<NVPublicityItem>>(){}.getType());
        } catch (Exception e) {e.printStackTrace();}
        // The rotation restarts on each resume because onPause cancels the timer.
        didFinishedDowloadingPublicity(banner != null ? banner : new ArrayList<NVPublicityItem>());

        // Back from the permission request
        if (mGoogleApiClient == null && ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops everything this screen started that would call back later: the banner timer, the
        // pending geocoding, the dialog and the location updates.
        if (timer != null) {timer.cancel();}
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (mGoogleApiClient != null) {
            try {
                if (mGoogleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                }
            } catch (IllegalStateException e) {e.printStackTrace();}
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The client is disconnected here rather than in onPause, so a return from MapDestination
        // to the retained instance reuses it; because it is no longer null, onResume does not call
        // startLocation again.
        if (mGoogleApiClient != null) {mGoogleApiClient.disconnect();}
    }

    /**
     * Reverse geocodes one LatLng in the background; the address and the point become the pickup.
     */
    private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {
        /**
         * The context is captured at creation and used off the main thread to build the Geocoder.
         */
        Context mContext;
        LatLng point;

        public ReverseGeocodingTask(Context context) {
            super();
            mContext = context;
        }

        @Override
        protected String doInBackground(LatLng... params) {
            // Only the first point is used; it is kept for onPostExecute, which makes it the
            // pickup.
            point = params[0];
            List<Address> addresses = null;
            try {
                Geocoder geocoder = new Geocoder(mContext);
                // Asks for at most one result; getFromLocation blocks and can throw, for example
                // without a network, and the exception counts as no result.
                addresses = geocoder.getFromLocation(point.latitude, point.longitude, 1);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // "" when the Geocoder threw or found nothing.
            if (addresses == null || addresses.isEmpty()) {
                return "";
            }
            Address addy = addresses.get(0);
            // First address line, city, sub-admin area and country, as far as they are known.
            StringBuilder address = new StringBuilder(addy.getAddressLine(0));
            if (addy.getLocality() != null || addy.getSubAdminArea() != null) {
                if (addy.getLocality() != null) {
                    address.append(", ").append(addy.getLocality());
                }
                if (addy.getSubAdminArea() != null) {
                    address.append(", ").append(addy.getSubAdminArea());
                }
                address.append(", ").append(addy.getCountryName());
            }
            return address.toString();
        }

        @Override
        protected void onPreExecute() {
            // The text set below must not start a Places search.
            mAdapter.doSearch(false, "ONPREEXECUTE REVERSEGEOCODING");
        }

        @Override
        protected void onPostExecute(String addr) {
            // The task can finish after the user has left this screen.
            if (!isAdded()) {
                return;
            }
            mAdapter.doSearch(false, "ONPOSTEXECUTE REVERSEGEOCODING");

            // The point is taken even when no address was found, so the map center becomes the
            // pickup but cannot be confirmed.
            latitude = point.latitude;
            longitude = point.longitude;

            if (addr != null && !addr.isEmpty()) {
                //Replace Unnamed Road with the localized text
                if (addr.equals("Unnamed Road") || addr.startsWith("Unnamed Road,")) {
                    // "Unnamed Road, Luanda" becomes the localized text followed by ", Luanda";
                    // requiring the comma leaves names such as "Unnamed Roadway" unchanged.
                    addr = getResources().getString(R.string.unnamed_road) + addr.substring("Unnamed Road".length());
                }
                userAddress = addr;
            } else {
                // As in MapDestination, no address: the "not available" text is shown, and
                // confirm asks for another point.
                userAddress = "";
            }
            // The field shows the "not available" text, but userAddress stays empty, so confirm
            // still refuses.
            addressTextView.setText(userAddress.isEmpty() ? getResources().getString(R.string.address_not_available) : userAddress);
        }
    }

    //Listeners Google Places
    /**
     * Fetches the chosen suggestion's place; its address and position become the pickup and the
     * map moves there.
     **/
    private AdapterView.OnItemClickListener mAutocompleteClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            try {
                // Any exception while building or sending the request is caught and logged, and
                // the pickup stays as it was.
                final String placeId = String.valueOf(mAdapter.getItem(position).getPlaceId());
                // The session token of the autocomplete queries closes the Places session.
                AutocompleteSessionToken sessionToken = mAdapter.getSessionToken();

                // Only these four fields are requested; getLatLng and getAddress below depend on
                // LAT_LNG and ADDRESS being listed.
                final List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS);

                FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, placeFields)
                        .setSessionToken(sessionToken)
                        .build();

                placesClient.fetchPlace(request).addOnSuccessListener(new OnSuccessListener<FetchPlaceResponse>() {
                    @Override
                    public void onSuccess(FetchPlaceResponse response) {

                        final Place place = response.getPlace();
                        if (Constant.DEBUG) {Log.i(TAG, "PLACE: " + place.getName() + " - " + place.getAddress());}
                        // The fetch completes asynchronously, and the user may have left the
                        // screen by then.
                        if (!isAdded()) {
                            return;
                        }

                        // Search is turned off before setText so that the chosen text does not
                        // start another query.
                        mAdapter.doSearch(false, "ONSELECTED FETCH");
                        Utils.hideSoftKeyboard(getActivity(), rootView);
                        addressTextView.clearFocus();
                        // The field shows the place name and address, but only the address is
                        // passed on as the pickup.
                        addressTextView.setText(String.format("%s - %s", place.getName(), place.getAddress()));

                        // Setting the pickup before the camera animates means the idle after the
                        // animation finds isPickup true and keeps this address instead of
                        // geocoding the point.
                        userAddress = place.getAddress().toString();
                        latitude = place.getLatLng().latitude;
                        longitude = place.getLatLng().longitude;

                        if (map != null) {
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), ZOOM_LEVEL));
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        // A failure leaves the pickup unchanged; only ApiException is logged, and
                        // only in debug builds.
                        if (exception instanceof ApiException) {
                            if (Constant.DEBUG) {Log.i(TAG, "Exception:" + exception.getMessage());}
                        }
                    }
                });

            } catch (Exception e) {e.printStackTrace();}
        }
    };
}

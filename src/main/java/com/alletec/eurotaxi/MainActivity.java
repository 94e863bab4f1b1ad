/*
 * Main menu screen of the taxi client. On creation it loads stored preferences and asks for
 * registration when no client token is stored. It then fetches the phone list, categories and
 * topics, and registers the push token. Its buttons lead to an immediate ride or a reservation
 * (both go through startFare, an online check, a location check and finally the MapPickup
 * fragment), a call to an operator, or a problem report, each swapped into content_frame with a
 * back-stack entry. While the screen is resumed, one timer polls every refreshTimer seconds
 * whether a fare has started and rebroadcasts its stored state as an ACTION_ intent, and another
 * rotates banners every 30 seconds; shared preferences carry the token, phone list, fare state and
 * the farecreated flag between these callbacks and other screens. onPause cancels both timers, and
 * onResume restarts them and then acts on notification extras in the current intent.
 */
package com.alletec.eurotaxi;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.Gson;
import com.alletec.eurotaxi.interfaces.NVTaxiHasFareStartedInterface;
import com.alletec.eurotaxi.interfaces.NvGetInfoUpdateInterface;
import com.alletec.eurotaxi.interfaces.NvTaxiActionCampaignInterface;
import com.alletec.eurotaxi.interfaces.NvTaxiCategoriasInterface;
import com.alletec.eurotaxi.interfaces.NvTaxiClientInterface;
import com.alletec.eurotaxi.interfaces.NvTaxiCurrentInterface;
import com.alletec.eurotaxi.interfaces.NvTaxiGetTopicsInterface;
import com.alletec.eurotaxi.interfaces.NvTaxiPhoneListInterface;
import com.alletec.eurotaxi.interfaces.NvTaxiRegistarTokenClienteInterface;
import com.alletec.eurotaxi.objects.NVPublicityItem;
import com.alletec.eurotaxi.webservices.GPSTracker;
import com.alletec.eurotaxi.webservices.GetInfoUpdate;
import com.alletec.eurotaxi.webservices.NVPublicity;
import com.alletec.eurotaxi.webservices.NvTaxiActionCampaign;
import com.alletec.eurotaxi.webservices.NvTaxiGetCategorias;
import com.alletec.eurotaxi.webservices.NvTaxiGetCurrentFares;
import com.alletec.eurotaxi.webservices.NvTaxiGetPhoneList;
import com.alletec.eurotaxi.webservices.NvTaxiGetTopics;
import com.alletec.eurotaxi.webservices.NvTaxiHasFareStarted;
import com.alletec.eurotaxi.webservices.NvTaxiInsertClient;
import com.alletec.eurotaxi.webservices.NvTaxiRegistarTokenCliente;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Receives every web-service result through the implemented callback interfaces: each request
 * method sets this activity as the task's delegate before running it, so the matching finished
 * method is where that request continues.
 */
public class MainActivity extends AppCompatActivity implements NVPublicity.didGetPublicityInterface, NvTaxiPhoneListInterface, NvTaxiCategoriasInterface,

NvTaxiCurrentInterface,
        NVTaxiHasFareStartedInterface, NvTaxiRegistarTokenClienteInterface, NvGetInfoUpdateInterface,
NvTaxiActionCampaignInterface, NvTaxiGetTopicsInterface, NvTaxiClientInterface {

    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult
     * to tell the phone-state request from the call request.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 97;
    public static final int MY_PERMISSIONS_REQUEST_CALL = 98;

    /**
     * Kept so a new update prompt can dismiss the previous one, since checkUpdate runs on every
     * resume.
     */
    private AlertDialog updateDialog;

    /**
     * Analytics tracker taken from the application; every use is guarded by a null check, so
     * events are simply skipped when it is absent.
     */
    private Tracker mTracker;

    private DatePickerDialog datePickerDialog;
    /**
     * currentDate supplies the pickers' starting values and the minimum date; date collects the
     * chosen day and time and is formatted into dateTime.
     */
    private Calendar currentDate;
    private Calendar date;

    private SharedPreferences.Editor editor;
    /**
     * All persistent state goes through these default preferences; each write in this class is
     * followed by commit, which writes synchronously before the next read.
     */
    private SharedPreferences app_preferences;

    private String TAG = MainActivity.class.getSimpleName();

    private ProgressDialog progressDialog;
    private ProgressBar progressBar;

    private AppCompatButton map_button;
    private AppCompatButton call_button;
    private AppCompatButton report_button;
    private AppCompatButton reserve_button;

    private ArrayList<NVPublicityItem> publicityList;

    private HasFareStartedTaxiServiceReceiver receiver;

    private ImageView image;
    /**
     * timer rotates banners and fareTimer polls the fare state; both are cancelled in onPause and
     * created again on resume.
     */
    private Timer timer;
    private Timer fareTimer;
    private Timer t;

    /**
     * Index of the banner on screen: null until publicity first arrives, then -1 before the first
     * tick so that tick shows entry 0.
     */
    private Integer currentIndex;

    private String userName;

    private String currentDateTime;
    /**
     * Empty for an immediate ride, or the reservation time as yyyy-MM-dd HH:mm:ss; handed to
     * MapPickup as dateTimeReserve.
     */
    private String dateTime = "";

    private String dataCriacao;
    private String tipoTarefa;
    private String termname;
    private String criadoPor;
    private String descr;
    private String codigo;
    private String atribuidoA;
    private String estado;
    private String mdPass;
    private String taskCode;
    private String taskName;
    private String taskDetails;
    private String nomeContacto;
    private String numeroContacto;
    private String empresa;
    private String inicio;
    private String fim;
    private String statusread;
    private String obs;
    private String actualizadoPor;
    private String ultimaActualizacao;
    private String lastUpdate;

    private String responseText;

    /**
     * phoneList holds the JSON text of operator numbers; userToken identifies the client in every
     * request and is empty until registration succeeds.
     */
    private String phoneList;
    private String userToken;

    /**
     * Created during field initialisation, which runs on the main thread, so runnables posted to
     * it run on the main looper.
     */
    private Handler handler = new Handler();
    private Handler publicityHandler = new Handler();

    /**
     * Fare poll period in seconds; startHasFareStartedTaxiService multiplies it by 1000, so 20
     * gives a period of 20000 ms.
     */
    private int refreshTimer = 20;
    /**
     * true asks GetCurrentFaresFragment for reservations and false for trips;
     * finishedGetCurrentFares reads it again to reopen the same list.
     */
    private boolean getCurrentReservations = false;

    public static DBAdapter mDBAdapter;

    getLocation location;
    GPSTracker gps;

    private String farePickup;
    private String fareDropoff;

    /**
     * Last fare states seen by finishedHasFareStarted; oldStatus is compared with newStatus to
     * tell a change of state from a repeat of the same state.
     */
    private String newStatus;
    private String oldStatus;

    private String firebaseToken;

    /**
     * Broadcast actions, one per fare state, sent through sendIntent by finishedHasFareStarted.
     */
    public static final String ACTION_PENDING = "com.alletec.eurotaxi.ACTION_PENDING";
    public static final String ACTION_INITIATED = "com.alletec.eurotaxi.ACTION_INITIATED";
    public static final String ACTION_PICKUP_PLACE = "com.alletec.eurotaxi.ACTION_PICKUP_PLACE";
    public static final String ACTION_EXECUTING = "com.alletec.eurotaxi.ACTION_EXECUTING";
    public static final String ACTION_DROPOFF_PLACE = "com.alletec.eurotaxi.ACTION_DROPOFF_PLACE";
    public static final String ACTION_CONCLUDED = "com.alletec.eurotaxi.ACTION_CONCLUDED";
    public static final String ACTION_CANCELED = "com.alletec.eurotaxi.ACTION_CANCELED";
    public static final String ACTION_REJECTED = "com.alletec.eurotaxi.ACTION_REJECTED";
    public static final String ACTION_NOFARE = "com.alletec.eurotaxi.ACTION_NOFARE";
    public static final String ACTION_REFRESH_HASFARE_TAXI_ALARM = "com.alletec.eurotaxi.ACTION_REFRESH_HASFARE_TAXI_ALARM";

    /**
     * Blinking alpha animation for the menu marker: 0 to 1 over 500 ms, reversed and repeated
     * forever, so one full blink lasts 1000 ms.
     */
    private Animation mAnimation;

    /**
     * Marker view placed in the action_fare menu slot; it is built once in onCreate and attached
     * again each time the menu is created.
     */
    private ImageView imgView;

    private Intent intent;

    /**
     * Device identifier sent with the topics, update and campaign requests; it stays empty unless
     * getImei runs after the phone-state permission is granted.
     */
    private String imei;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setTitle(getResources().getString(R.string.app_name));

        app_preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = app_preferences.edit();

        // Cleared on each creation, before nvTaxiGetCategorias runs further down.
        editor.putString("lastupdatedCategorias", "");
        editor.commit();

        MyApplication application = (MyApplication) getApplication();
        mTracker = application.getDefaultTracker();

        imgView = new ImageView(this);
        imgView.setBackgroundResource(R.mipmap.menu_marker);
        mAnimation = new AlphaAnimation(0.0f, 1.0f);
        mAnimation.setDuration(500);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setRepeatCount(Animation.INFINITE);
        mAnimation.setRepeatMode(Animation.REVERSE);

        String currentVersion = "";

        // The version name is shown on screen and stored under currentVersion; if the package
        // lookup fails, the stored value is empty and the label keeps its layout text.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            currentVersion = pInfo.versionName;
            AppCompatTextView verTxt = (AppCompatTextView) findViewById(R.id.VerNumber);
            verTxt.setText("Ver. " + currentVersion);

        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        imei = "";

        // Pickup and destination coordinates are reset to the string 0 on every creation, so no
        // earlier ride's points survive a restart.
        editor.putString("pickuplatitude", "0");
        editor.putString("pickuplongitude", "0");
        editor.putString("destinationlatitude", "0");
        editor.putString("destinationlongitude", "0");
        editor.putString("currentVersion", currentVersion);
        editor.commit();

        // Read before the requests below, which all send userToken; with no stored token they go
        // out with an empty one and are repeated by finishedInsertClient after registration.
        phoneList = app_preferences.getString("phoneList","");
        userToken = app_preferences.getString("token","");
        userName = app_preferences.getString("name","");

        nvTaxiGetPhoneList();
        nvTaxiGetCategorias();

        image = (ImageView) findViewById(R.id.image);
        // No token means the client has never registered; the registration dialog cannot be
        // dismissed without submitting.
        if (userToken.isEmpty()) {
            askRegistration();
        }

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        call_button = (AppCompatButton) findViewById(R.id.buttonCall);
        call_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTracker != null) {
                    // Build and send an Event.
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Action")
                            .setAction("Call Operator Button").build());
                }
                // With the call permission already held, the confirmation dialog comes first;
                // otherwise the permission flow runs and, on a grant, goes straight to
                // selectPhone.
                if (ContextCompat.checkSelfPermission(MainActivity.this,
                        Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    PackageManager pm = getPackageManager();
                    call();
                } else {
                    checkCallPermission();
                }
            }
        });

        report_button = (AppCompatButton) findViewById(R.id.buttonReport);
        report_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTracker != null) {
                    // Build and send an Event.
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Action")
                            .setAction("Report Problem Button").build());
                }
                report();
            }
        });

        map_button = (AppCompatButton) findViewById(R.id.buttonLocate);
        map_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty dateTime marks an immediate ride for MapPickup; the reserve path fills
                // it in the pickers before calling startFare.
                dateTime = "";
                startFare();
            }
        });

        reserve_button = (AppCompatButton) findViewById(R.id.buttonReserve);
        reserve_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupDateTimePicker();
            }
        });

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The push token arrives asynchronously and is registered through getToken, using whatever
        // userToken holds when the callback fires.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // On failure the token is not registered now; only a later successful
                        // registration in finishedInsertClient asks for it again.
                        if (!task.isSuccessful()) {
                            Log.w(TAG, "getInstanceId failed", task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        getToken(token);

                        // Log
                        String msg = getString(R.string.msg_token_fmt, token);
                        if (Constant.DEBUG) Log.d(TAG, "TOKEN FIREBASE RECEIVED");
                        firebaseToken = msg;
                    }
                });
        // Runs with imei still empty, since getImei is not called during creation.
        getTopics();
    }

    /**
     * Without a stored token the client is not registered yet: name, address, phone and email are
     * asked for in one dialog, kept under the preferences the screens read, and sent to
     * InsertClient, which stores the token the server issues.
     */
    public void askRegistration() {
        // Inflated without a parent because the dialog takes the view as its content.
        final View form = getLayoutInflater().inflate(R.layout.register_dialog, null);
        // Not cancelable, so the only way out is the OK button, which always submits the form.
        new AlertDialog.Builder(this)
                .setTitle(R.string.register_title)
                .setView(form)
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Fields are read as typed; empty fields are stored and sent as empty
                        // strings.
                        String name = ((AppCompatEditText) form.findViewById(R.id.registerName)).getText().toString();
                        String address = ((AppCompatEditText) form.findViewById(R.id.registerAddress)).getText().toString();
                        String phone = ((AppCompatEditText) form.findViewById(R.id.registerPhone)).getText().toString();
                        String email = ((AppCompatEditText) form.findViewById(R.id.registerEmail)).getText().toString();
                        // Saved locally before the request, so the entered details are kept even
                        // if InsertClient fails.
                        editor.putString("name", name);
                        editor.putString("address", address);
                        editor.putString("phone", phone);
                        editor.putString("email", email);
                        editor.commit();
                        userName = name;
                        NvTaxiInsertClient task = new NvTaxiInsertClient(MainActivity.this, true);
                        task.delegateInsertClient = MainActivity.this;
                        // Parameters go in the order token, name, address, phone, email; the token
                        // is still the empty value read at start-up, since only a successful
                        // answer replaces it.
                        task.execute(new String[]{userToken, name, address, phone, email});
                    }
                })
                .show();
    }

    /**
     * "Ok" means the token is stored: the start-up requests are made again with it. Any other
     * outcome shows the error toast and asks again.
     */
    @Override
    public void finishedInsertClient(String result) {
        if (result != null && result.equalsIgnoreCase("Ok")) {
            // Read again because at this point the new token is only in preferences; the field
            // still holds the empty start-up value.
            userToken = app_preferences.getString("token", "");
            nvTaxiGetPhoneList();
            nvTaxiGetCategorias();
            getTopics();
            // The push token went out before the client had a token, so it is registered again.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            getToken(instanceIdResult.getToken());
                        }
                    });
        } else {
            // A null result lands here too, so the dialog reopens until the server answers Ok.
            Toast.makeText(this, getResources().getString(R.string.register_failed), Toast.LENGTH_LONG).show();
            askRegistration();
        }
    }

    public void getTopics() {
        NvTaxiGetTopics task = new NvTaxiGetTopics(this);
        task.delegateGetTopics = this;
        // Runs on the thread pool instead of the serial queue, so it does not wait behind the
        // phone-list and category tasks; parameters are the token, app version, platform literal
        // and imei.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{userToken, Utils.getVersion(this), "Android", imei});
    }

    @Override
    public void finishedGetTopics(String topics, String result) {
        // The answer is only logged; the topics are not stored here.
        if (Constant.DEBUG) {
            Log.i(TAG, "FINISHED GETTOPICS STATUS: " + result);
            Log.i(TAG, "FINISHED GETTOPICS TOPICS: " + topics);
        }
    }

    /**
     * Reads the device id when READ_PHONE_STATE is held; on Android M and later without it, the
     * permission flow starts and onRequestPermissionsResult calls this again after a grant. Below
     * M the id is read directly, as permissions there are granted at install time.
     */
    private void getImei() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED) {
            imei = Utils.getImei(MainActivity.this);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkReadPhonePermission();
        } else {
            imei = Utils.getImei(MainActivity.this);
        }
    }

    public void checkUpdate() {
        GetInfoUpdate task = new GetInfoUpdate(this);
        task.delegateUpdate = this;
        // Runs on the thread pool with the app version, a fixed client literal, the user name,
        // imei, device name and Android version.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[] {Utils.getVersion(this), "EUROSTRAL", userName, imei, Utils.getDeviceName(), Utils.getAndroidVersion()});
    }

    @Override
    public void finishedGetInfoUpdate(String version, int result) {
        try {
            if (Constant.DEBUG) {
                Log.i(TAG, "VERSION: " + version);
                Log.i(TAG, "STATE: " + result);
            }
            // Only result 1 with a non-null version shows the prompt; any other answer leaves the
            // screen as it is.
            if (version == null || result != 1) {
                return;
            }
            // Dismisses a prompt left from an earlier resume so that two never stack.
            if (updateDialog != null && updateDialog.isShowing()) {
                updateDialog.dismiss();
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.update_title));
            builder.setMessage(getResources().getString(R.string.update_message));
            // Both buttons get empty listeners here; the positive one is replaced after show,
            // because getButton returns a button only once the dialog is shown, and replacing it
            // stops the dialog from closing on its own.
            builder.setPositiveButton(getResources().getString(R.string.update),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            updateDialog = builder.create();
            updateDialog.show();
            updateDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                    try {
                        // Tries the store app first; when no activity handles the market scheme,
                        // it falls back to the store web page.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        anfe.printStackTrace();
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    updateDialog.dismiss();
                }
            });
            updateDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void getToken(String token) {
        if (Constant.DEBUG) Log.d(TAG, "GET REGISTAR FIREBASE TOKEN");
        NvTaxiRegistarTokenCliente task = new NvTaxiRegistarTokenCliente(this);
        task.delegateRegistarTokenCliente = this;
        // Serial execute with the client token, the push token and the app version; called from
        // the push-token callback in onCreate and again from finishedInsertClient once a client
        // token exists.
        task.execute(new String[]{userToken, token, Utils.getVersion(this)});
    }

    @Override
    public void finishedRegistarTokenCliente(String result) {
        if (Constant.DEBUG) Log.d(TAG, "REGISTAR TOKEN STATUS: " + result);
        if (result != null) {
            if (result.equalsIgnoreCase("Ok")) {

            } else {

            }
        } else {

        }
    }

    public void startFare() {
        // Posted to the main looper so the view changes run on the main thread whatever thread
        // calls startFare.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Both entry buttons stay disabled until map() or one of the failure paths enables
                // them again, so a second tap cannot start a parallel flow.
                map_button.setEnabled(false);
                reserve_button.setEnabled(false);
                if (progressBar != null) {
                    if (Constant.DEBUG) Log.i(TAG, "PROGRESSBAR VISIBLE");
                    progressBar.setVisibility(View.VISIBLE);
                }

                if (mTracker != null) {
                    // Build and send an Event.
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Action")
                            .setAction("Map Button").build());
                }

                // The connectivity result comes to onPostExecute on the main thread, so the menu
                // is not blocked while the check waits its turn on the serial task queue. The
                // non-online path re-enables both buttons and hides the progress bar. Without that
                // the menu would stay locked.
                final Utils.isOnline task = new Utils.isOnline() {
                    @Override
                    protected void onPostExecute(Boolean online) {
                        if (online) {
                            if (Constant.DEBUG) Log.i(TAG, "ONLINE RESULT TRUE");
                            // Online: getLocation waits briefly, then checks whether a location is
                            // available and opens the map.
                            location = new getLocation();
                            location.execute();
                        } else {
                            if (Constant.DEBUG) Log.i(TAG, "ONLINE RESULT FALSE");
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            Toast toast = Toast.makeText(MainActivity.this, getResources().
                                            getString(R.string.nointernet),
                                    Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            map_button.setEnabled(true);
                            reserve_button.setEnabled(true);
                        }
                    }
                };
                // Posted again, so the check starts only after the current runnable has finished.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        task.execute();
                    }
                });
            }
        });
    }



    public void setupDateTimePicker() {
        // Clears any earlier reservation time, so cancelling the pickers leaves the immediate-ride
        // value.
        dateTime = "";
        currentDate = Calendar.getInstance();
        date = Calendar.getInstance();

        datePickerDialog = new DatePickerDialog(MainActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker gives a zero-based month and Calendar.set also takes a zero-based
                // month, so no adjustment is needed.
                date.set(year, monthOfYear, dayOfMonth);
                // The time dialog opens only after a date is chosen, starting at the current hour
                // and minute in 24-hour mode.
                new TimePickerDialog(MainActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        date.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        date.set(Calendar.MINUTE, minute);
                        // Seconds are zeroed so the formatted time always ends in :00.
                        date.set(Calendar.SECOND, 0);

                        // The pattern is formatted with the default locale and time zone.
                        String myDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date.getTime());
                        if (Constant.DEBUG) Log.i(TAG, "DATETIME: " + myDate);
                        dateTime = myDate;
                        // startFare is reached only after both pickers are confirmed; cancelling
                        // either one leaves dateTime empty and starts nothing.
                        startFare();
                    }
                }, currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE), true).show();
            }
        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH));
        // The minimum is the current moment, so earlier days cannot be picked.
        datePickerDialog.getDatePicker().setMinDate(currentDate.getTimeInMillis());
        datePickerDialog.show();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    public void startHasFareStartedTaxiService() {
        // Any earlier poll timer is cancelled first, so repeated resumes never leave two pollers
        // running.
        if (fareTimer != null) {
            fareTimer.cancel();
            fareTimer.purge();
        }
        fareTimer = new Timer();
        // First tick after 100 ms, then one every refreshTimer seconds. Each tick runs on the
        // timer thread, moves to the main thread through handler with another 100 ms delay, and
        // starts an AsyncTask whose background step calls getFare.
        fareTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Constant.DEBUG) Log.i(TAG, "START HAS FARE STARTED TAXI SERVICE");
                        new AsyncTask<Void,Void,Void>() {
                            protected Void doInBackground(Void... params) {
                                try {
                                    getFare();
                                }
                                catch (Exception x){
                                    x.printStackTrace();
                                }
                                return null;
                            }
                        }.execute();
                    }
                }, 100);
            }
        },100, 1000 * refreshTimer);
    }

    public void nvTaxiGetPhoneList() {
        NvTaxiGetPhoneList task = new NvTaxiGetPhoneList(this);
        task.delegateGetPhoneList = this;
        // Serial execute with the token only; the answer arrives in finishedGetPhoneList.
        task.execute(new String[]{userToken});
    }

    public void nvTaxiGetCategorias() {
        NvTaxiGetCategorias task = new NvTaxiGetCategorias(this);
        task.delegateGetCategorias = this;
        // Serial execute with the token only; the answer arrives in finishedGetCategorias, which
        // only logs it.
        task.execute(new String[]{userToken});
    }

    @Override
    public void finishedGetCategorias(String result) {
        if (Constant.DEBUG) Log.d(TAG, "GET CATEGORIAS STATUS: " + result);
        if (result != null) {
            if (result.equalsIgnoreCase("Ok")) {

            } else {

            }
        } else {

        }
    }

    public void call() {

        // Confirmation step before the number list; Cancel does nothing and lets the dialog close.
        new AlertDialog.Builder(this)
                .setTitle(R.string.call)
                .setMessage(R.string.call_question)
                .setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        selectPhone();
                    }
                })
                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .show();
    }

    public void report() {
        FragmentManager fm = getSupportFragmentManager();
        Report report = new Report();
        Bundle args = new Bundle();
        report.setArguments(args);
        // Replaces whatever fills content_frame and adds a report entry, so back returns to the
        // previous screen.
        fm.beginTransaction().replace(R.id.content_frame, report).addToBackStack("report").commit();
    }

    public void selectPhone() {
        // Numbers come from the phoneList text, whether stored, fetched or the fallback; the
        // chosen entry is dialled with ACTION_CALL, which places the call directly and needs
        // CALL_PHONE, so this is reached only from paths that checked that permission.
        final String[] finalPhoneArray = Utils.getPhoneArray(phoneList);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog alert;

        builder.setTitle(getResources().getString(R.string.select_phone_title));
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.phone_list_item, R.id.textView1, finalPhoneArray);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                if (mTracker != null) {
                    // Build and send an Event.
                    mTracker.send(new HitBuilders.EventBuilder().setCategory("Action")
                            .setAction("Confirm Call Operator Button " + finalPhoneArray[which]).build());
                }
                // which indexes the same array that fed the adapter, so the dialled number is the
                // one shown in the tapped row.
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:" + finalPhoneArray[which]));
                startActivity(intent);
            }
        });
        // Cancel sits in the positive slot; its listener is replaced after show, so a tap just
        // dismisses the dialog.
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        alert = builder.create();
        alert.show();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
    }


    public void map() {
        try {

            // Enables the entry buttons that startFare disabled.
            map_button.setEnabled(true);
            reserve_button.setEnabled(true);

            if (publicityList != null) {
                if (Constant.DEBUG) Log.d(TAG, "LIST SIZE: " + publicityList.size());
            }
            try
            {
                // The banner list is serialised to JSON and stored under banner; a null list is
                // written as the JSON text null.
                Gson gson = new Gson();
                String json = gson.toJson(publicityList);
                editor.putString("banner", json);
                editor.commit();

            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            FragmentManager fm = getSupportFragmentManager();
            MapPickup pickup = new MapPickup();
            Bundle args = new Bundle();
            // Empty for an immediate ride, the formatted time for a reservation.
            args.putString("dateTimeReserve", dateTime);
            pickup.setArguments(args);
            fm.beginTransaction().replace(R.id.content_frame, pickup).addToBackStack("map").commit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void didFinishedDowloadingPublicity(ArrayList<NVPublicityItem> list) {
        // A null list keeps the previous list and starts no timer; onResume has already cancelled
        // the old one.
        if (list != null) {
            publicityList = list;
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
            timer = new Timer();
            // -1 so the first tick moves to index 0.
            currentIndex = -1;
            // First banner after 100 ms, then a new one every 30000 ms, that is every 30 seconds.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    if (Constant.DEBUG) Log.i(TAG, "FIREPUBLICITY TIMER");
                    firePublicity();
                }
            }, 100, 30000);
        }
    }

    /**
     * Runs on the timer thread: it advances currentIndex in a circle and hands the view work to
     * Timer_Tick on the UI thread. With 3 banners the index goes -1, 0, 1, 2, then 0 again,
     * because at 2 the test 2 + 1 < 3 fails and 2 equals 3 - 1. With an empty list it moves from
     * -1 to 0 and stays there, and Timer_Tick shows the generic banner.
     */
    private void firePublicity() {

        Integer numberPub = publicityList.size();
        if (currentIndex == -1) {
            currentIndex += 1;
        } else if (currentIndex + 1 < numberPub) {
            currentIndex += 1;
        } else if (currentIndex == numberPub - 1) {
            currentIndex = 0;
        }

        if (Constant.DEBUG) Log.i(TAG, "FIREPUBLICITY index: " + currentIndex);
        runOnUiThread(Timer_Tick);
    }

    // Shows the current banner, or the generic one when there is none
    private Runnable Timer_Tick = new Runnable() {
        public void run() {
                // publicityList is non-null here, because the rotation timer only starts once a
                // list has arrived.
                if (publicityList.size() > 0 && currentIndex != null) {
                    try {
                            final NVPublicityItem item = publicityList.get(currentIndex);
                            String imgURLString = item.getImage();

                            if (Constant.DEBUG) Log.i(TAG, "URL: " + imgURLString);
                            // Loaded as an animated GIF through the application context, with the
                            // source cached on disk so later rotations can reuse it.
                            Glide.with(MyApplication.getAppContext()).load(imgURLString).asGif().crossFade()
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(image);
                            // The touch listener is replaced on each tick, so it always opens the
                            // link of the banner currently shown, in PublicityViewer.
                            image.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (mTracker != null) {
                                        // Build and send an Event.
                                        mTracker.send(new HitBuilders.EventBuilder().setCategory("Action")
                                                .setAction("Image Ad")
                                                .setLabel(item.getUrl()).build());
                                    }
                                    Intent i = new Intent(MainActivity.this, PublicityViewer.class);
                                    i.putExtra("url", item.getUrl());
                                    startActivity(i);
                                    // Returning false leaves the touch to the view's own handling.
                                    return false;
                                }
                            });
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    } catch (IndexOutOfBoundsException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Fallback image and link, used whenever the list is empty.
                    image.setImageDrawable(ContextCompat.getDrawable(MainActivity.this, R.drawable.pub_generico_600x100));
                    image.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            if (mTracker != null) {
                                // Build and send an Event.
                                mTracker.send(new HitBuilders.EventBuilder().setCategory("Action")
                                        .setAction("Image Ad")
                                        .setLabel("www.company.example").build());
                            }
                            Intent i = new Intent(MainActivity.this, PublicityViewer.class);
                            i.putExtra("url", "http://www.company.example");
                            startActivity(i);
                            return false;
                        }
                    });
                }
        }


    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        FragmentManager fm = getSupportFragmentManager();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // One entry left: the pop done by the base handling returns to the menu, so the up
            // arrow and the title are reset first.
            if (fm.getBackStackEntryCount() == 1) {
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                this.getSupportActionBar().setDisplayShowHomeEnabled(false);
                setTitle(getResources().getString(R.string.app_name));
            } else if (fm.getBackStackEntryCount() == 0) {
                setTitle(getResources().getString(R.string.app_name));
                new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.exittitle))
                        .setMessage(getResources().getString(R.string.exit))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(R.string.yes),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // if this button is clicked, send the
                                        // task to the background
                                        moveTaskToBack(true);
                                    }
                                })
                        .setNegativeButton(getResources().getString(R.string.no), null).show();
                // Consumed, so the base handling does not also finish the activity.
                return true;
            }
        }
        // Other keys, and back with two or more entries, go to the base handling, which pops one
        // fragment on back.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared first so that invalidateOptionsMenu, called on every resume, does not add the
        // items twice.
        menu.clear();
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Show icons in the overflow menu
        if (menu instanceof MenuBuilder) {
            // Shows icons beside overflow items; this works only when the menu is the AppCompat
            // MenuBuilder class.
            MenuBuilder m = (MenuBuilder) menu;
            m.setOptionalIconsVisible(true);
        }
        final MenuItem item = menu.findItem(R.id.action_fare);
        item.setActionView(null);
        // Set true by finishedHasFareStarted when the fare is pending; it decides whether the
        // marker blinks.
        boolean farecreated = app_preferences.getBoolean("farecreated", false);
        if (Constant.DEBUG) Log.i(TAG, "FARECREATED: " + farecreated);
            imgView.setVisibility(View.VISIBLE);
            // The shared animation is cancelled and reset so the blink restarts from alpha 0
            // instead of continuing mid-cycle.
            imgView.clearAnimation();
            if (mAnimation.hasStarted()) {
                if (Constant.DEBUG) Log.i(TAG, "ANIMATION HAS STARTED");
                mAnimation.cancel();
                mAnimation.reset();
            }
            // The same marker view is set as the action view every time; it is visible in every
            // case and blinks only when a fare exists.
            item.setActionView(imgView);
            if (farecreated) {
                imgView.startAnimation(mAnimation);
            } else {
                imgView.clearAnimation();
            }
        // The click listener is attached on a later pass of the main loop, after the menu has
        // taken the view.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                imgView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Leaves the current fragment, hides the marker, clears the menu and stops
                        // banner rotation, then opens Trip with its own back-stack entry.
                        FragmentManager fm = getSupportFragmentManager();
                        fm.popBackStack(); //volta da TripFragment para o Menu
                        imgView.setVisibility(View.INVISIBLE);
                        item.getActionView().clearAnimation();
                        item.setActionView(null);
                        item.setVisible(false);
                        menu.clear();
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                        }
                        Trip trip = new Trip();
                        Bundle args = new Bundle();
                        trip.setArguments(args);
                        fm.beginTransaction().replace(R.id.content_frame, trip).addToBackStack("trip").commit();
                    }
                });
            }
        });

        return true;
    }

    public static int dp2px(int dp) {
        // Uses the system display density: at density 2.0, 16 dp gives 32 px; at 1.5, 15 dp gives
        // 22.5, which rounds to 23.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Fare item: returns to the previous screen and hides the marker.
            case R.id.action_fare:
                FragmentManager fm = getSupportFragmentManager();
                fm.popBackStack(); //volta da TripFragment para o Menu
                imgView.setVisibility(View.INVISIBLE);
                item.setVisible(false);
                break;
            case R.id.action_trips:
                // The chosen item is hidden while its screen is open; invalidateOptionsMenu on the
                // next resume rebuilds the menu.
                item.setVisible(false);
                goTrips();
                break;
            case R.id.action_reservation:
                item.setVisible(false);
                goReservations();
                break;
            case R.id.action_rating:
                item.setVisible(false);
                goRating();
                // After opening Rating, the base result is returned instead of true.
                return super.onOptionsItemSelected(item);
            // The up arrow goes back one level through goHome.
            case android.R.id.home:
                goHome();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void goHome() {
        FragmentManager fm = getSupportFragmentManager();
        try {

            if (Constant.DEBUG) Log.d(TAG, "BACKSTACK: " + fm.getBackStackEntryCount());

            // The title is reset before the pop when the last fragment is about to leave.
            if (fm.getBackStackEntryCount() == 1) {
                setTitle(getResources().getString(R.string.app_name));
            }
            fm.popBackStack();
            // executePendingTransactions applies the pop now, so the count below already reflects
            // it and the up arrow hides once the menu is back.
            fm.executePendingTransactions();
            if (fm.getBackStackEntryCount() < 1) {
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                this.getSupportActionBar().setDisplayShowHomeEnabled(false);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void goTrips() {
        FragmentManager fm = getSupportFragmentManager();
        // The list opens with currentreservations false; the pops and the replace are queued and
        // run in that order.
        fm.popBackStack(); //volta da TripFragment para o Menu
        imgView.setVisibility(View.INVISIBLE);
        getCurrentReservations = false;
        GetCurrentFaresFragment currentFare = new GetCurrentFaresFragment();
        Bundle args = new Bundle();
        args.putBoolean("currentreservations", getCurrentReservations);
        currentFare.setArguments(args);
        fm = getSupportFragmentManager();
        fm.popBackStack();
        fm.beginTransaction().replace(R.id.content_frame, currentFare).addToBackStack("currentfares").commit();
    }

    public void goReservations() {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack(); //volta da TripFragment para o Menu
        imgView.setVisibility(View.INVISIBLE);
        // Same as goTrips but with the flag true, so the fragment lists reservations.
        getCurrentReservations = true;
        GetCurrentFaresFragment currentFare = new GetCurrentFaresFragment();
        Bundle args = new Bundle();
        args.putBoolean("currentreservations", getCurrentReservations);
        currentFare.setArguments(args);
        fm = getSupportFragmentManager();
        fm.popBackStack();
        fm.beginTransaction().replace(R.id.content_frame, currentFare).addToBackStack("currentfares").commit();
    }

    public void goRating() {
        FragmentManager fm = getSupportFragmentManager();
        // Rating replaces the popped screen; only one pop is queued here, unlike goTrips.
        fm.popBackStack(); //volta da TripFragment para o Menu
        imgView.setVisibility(View.INVISIBLE);
        Rating rating = new Rating();
        Bundle args = new Bundle();
        rating.setArguments(args);
        fm = getSupportFragmentManager();
        fm.beginTransaction().replace(R.id.content_frame, rating).addToBackStack("rating").commit();
    }

    @Override
    public void finishedGetPhoneList(String phoneListParam) {
        JSONArray phoneArray = null;
        try {
            // Only a parseable, non-empty JSON array replaces the list and is stored; null or
            // empty text falls back to addPhoneList, and malformed text is logged while the
            // previous phoneList stays.
            if (phoneListParam != null) {
                phoneArray = new JSONArray(phoneListParam);
                if (phoneArray.length() > 0) {
                    phoneList = phoneListParam;
                    if (Constant.DEBUG) Log.i(TAG, "PHONE LIST: " + phoneList);
                    editor.putString("phoneList", phoneList);
                    editor.commit();
                } else {
                    if (Constant.DEBUG) Log.i(TAG, "PHONE LIST EMPTY");
                    addPhoneList();
                }
            } else {
                if (Constant.DEBUG) Log.i(TAG, "PHONE LIST NULL");
                addPhoneList();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addPhoneList() {
        // Single fallback number, kept in memory only; nothing is written to preferences, so a
        // later successful fetch replaces it.
        String[] phoneArray = {"+244000000000"};
        phoneList = "[" + phoneArray[0] + "]";
        if (Constant.DEBUG) {
            Log.i(TAG, "PHONE LIST ARRAY: " + phoneArray[0]);
            Log.i(TAG, "PHONE LIST: " + phoneList);
        }
    }


    public void getCurrentTripsReservations() {
        NvTaxiGetCurrentFares task = new NvTaxiGetCurrentFares(this);
        task.delegateGetCurrentFares = this;
        // The answer arrives in finishedGetCurrentFares, which reopens the list chosen by
        // getCurrentReservations.
        task.execute(new String[]{userToken});
    }

    @Override
    public void finishedGetCurrentFares(String result) {
        if (Constant.DEBUG) Log.i(TAG, "FINISHED GET CURRENT FARES STATUS: " + result);
        // Ok replaces the current screen with the list; any other non-null answer is ignored, and
        // null shows the error toast.
        if (result != null) {
            if (result.equalsIgnoreCase("Ok")) {
                FragmentManager fm = getSupportFragmentManager();
                fm.popBackStack();
                GetCurrentFaresFragment currentFare = new GetCurrentFaresFragment();
                Bundle args = new Bundle();
                args.putBoolean("currentreservations", getCurrentReservations);
                currentFare.setArguments(args);
                fm = getSupportFragmentManager();
                fm.beginTransaction().replace(R.id.content_frame, currentFare).addToBackStack("currentfares").commit();
            } else {

            }
        } else {
            Toast.makeText(MainActivity.this, getResources().getString(R.string.error_ask_request_fare), Toast.LENGTH_LONG).show();
        }
    }

    private void checkCallPermission() {

        // Runs only while CALL_PHONE is missing; both paths end in the system request, whose
        // answer arrives under MY_PERMISSIONS_REQUEST_CALL.
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {

            // The permission is NOT already granted.
            // Check if the user has been asked about this permission already and denied
            // it. If so, we want to give more explanation about why the permission is needed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,

                    Manifest.permission.CALL_PHONE)) {

                // Explain to the user why we need to make calls
                // before actually requesting the permission and showing the default UI
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(getResources().getString(R.string.call_permission))
                        .setMessage(getResources().getString(R.string.call_permission_operator_text))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Show the system permission request dialog
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.CALL_PHONE},
                                        MY_PERMISSIONS_REQUEST_CALL);
                            }
                        })
                        .create()
                        .show();

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                                Manifest.permission.CALL_PHONE},
                        MY_PERMISSIONS_REQUEST_CALL);
            }
        }
    }

    private void checkReadPhonePermission() {
        // Same flow as checkCallPermission, for READ_PHONE_STATE; a refusal ends the activity in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this,
                    Manifest.permission.READ_PHONE_STATE)) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(getResources().getString(R.string.phone_permission))
                        .setMessage(getResources().getString(R.string.phone_permission_text))
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainActivity.this,
                                        new String[]{Manifest.permission.READ_PHONE_STATE},
                                        MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
                            }
                        })
                        .create()
                        .show();
            } else {
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                                Manifest.permission.READ_PHONE_STATE},
                        MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Requests made by the fragments come back under codes of their own; the base class hands
        // those results on to the fragment that asked.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, read the IMEI
                    if (ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.READ_PHONE_STATE)
                            == PackageManager.PERMISSION_GRANTED) {
                        // getImei checks again and now reads the id.
                        getImei();
                    }
                } else {

                    // permission denied, close the app
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.permission_denied), Toast.LENGTH_LONG).show();
                    finish();

                }
                return;
            }

            case MY_PERMISSIONS_REQUEST_CALL: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, let the user pick a number to call
                    if (ContextCompat.checkSelfPermission(MainActivity.this,
                            Manifest.permission.CALL_PHONE)
                            == PackageManager.PERMISSION_GRANTED) {
                        // Goes straight to the number list, without the confirmation dialog of
                        // call().
                        selectPhone();
                    }
                } else {

                    // permission denied
                    Toast.makeText(this, getResources().getString(R.string.permission_denied), Toast.LENGTH_LONG).show();

                }
                return;
            }


        }
    }

    public void getFare() {
        NvTaxiHasFareStarted task = new NvTaxiHasFareStarted(this);
        task.delegateHasFareStarted = this;
        // Each poll creates a new task; the answer arrives in finishedHasFareStarted.
        task.execute(new String[]{userToken});
    }

    @Override
    public void finishedHasFareStarted(String result) {
        if (Constant.DEBUG) Log.i(TAG, "FINISHED HAS FARE STARTED STATUS: " + result);
        if (result != null) {
            // Ok only means the server answered; the state itself is read from preferences under
            // farestate, which onResume also writes from notification extras.
            if (result.equalsIgnoreCase("Ok")) {
                // Broadcast the stored fare state
                String state = app_preferences.getString("farestate", "");
                if (Constant.DEBUG) Log.i(TAG, "RECEIVER FARE STATE: " + state);
                // An empty state broadcasts nothing. Each known state value matches exactly one
                // block below and is broadcast on every poll, even when it has not changed;
                // oldStatus only records the last value.
                if (!state.isEmpty()) {
                    farePickup = app_preferences.getString("farepickup", "");
                    fareDropoff = app_preferences.getString("faredropoff", "");
                    // Pending is the only state that sets farecreated, which makes the menu marker
                    // blink the next time the menu is built, and notifsent.
                    if (state.equals("pendente")) {
                        farePickup = app_preferences.getString("farepickup", "");
                        fareDropoff = app_preferences.getString("faredropoff", "");
                        if (Constant.DEBUG) {
                            Log.i(TAG, "SEND INTENT: " + result);
                            Log.i(TAG, "FARE STATE: " + state);
                            Log.i(TAG, "NEW STATUS: " + newStatus);
                            Log.i(TAG, "OLD STATUS: " + oldStatus);
                        }
                        editor.putBoolean("farecreated", true);
                        editor.putBoolean("notifsent", true);
                        editor.commit();
                        newStatus = state;
                        if (!newStatus.equals(oldStatus)) {
                            if (Constant.DEBUG) Log.i(TAG, "SEND NOTIFICATION");
                            oldStatus = newStatus;
                        }
                        sendIntent(ACTION_PENDING);
                    }
                    if (state.equals("iniciada")) {
                        newStatus = state;
                        if (Constant.DEBUG) {
                            Log.i(TAG, "SEND INTENT: " + result);
                            Log.i(TAG, "FARE STATE: " + state);
                            Log.i(TAG, "NEW STATUS: " + newStatus);
                            Log.i(TAG, "OLD STATUS: " + oldStatus);
                        }
                        if (!newStatus.equals(oldStatus)) {
                            oldStatus = newStatus;
                            if (farePickup == null || fareDropoff == null) {
                                farePickup = "";
                                fareDropoff = "";
                            }
                        }
                        sendIntent(ACTION_INITIATED);
                    }
                    if (state.equals("local_recolha")) {
                        if (Constant.DEBUG) Log.i(TAG, "SEND INTENT: " + result);
                        newStatus = state;
                        if (Constant.DEBUG) Log.i(TAG, "NEW: " + newStatus);
                        if (!newStatus.equals(oldStatus)) {
                            oldStatus = newStatus;
                            if (farePickup == null || fareDropoff == null) {
                                farePickup = "";
                                fareDropoff = "";
                            }
                            if (Constant.DEBUG) Log.i(TAG, "SEND NOTIFICATION");
                        }
                        sendIntent(ACTION_PICKUP_PLACE);
                    }
                    if (state.equals("execucao")) {
                        if (Constant.DEBUG) Log.i(TAG, "SEND INTENT: " + result);
                        newStatus = state;
                        if (Constant.DEBUG) Log.i(TAG, "NEW: " + newStatus);
                        if (!newStatus.equals(oldStatus)) {
                            oldStatus = newStatus;
                            if (farePickup == null || fareDropoff == null) {
                                farePickup = "";
                                fareDropoff = "";
                            }
                            if (Constant.DEBUG) Log.i(TAG, "SEND NOTIFICATION");
                        }
                        sendIntent(ACTION_EXECUTING);
                    }
                    if (state.equals("local_destino")) {
                        if (Constant.DEBUG) Log.i(TAG, "SEND INTENT: " + result);
                        newStatus = state;
                        if (!newStatus.equals(oldStatus)) {
                            oldStatus = newStatus;
                            if (farePickup == null || fareDropoff == null) {
                                farePickup = "";
                                fareDropoff = "";
                            }
                        }
                        sendIntent(ACTION_DROPOFF_PLACE);
                    }
                    if (state.equals("concluida")) {
                        if (Constant.DEBUG) Log.i(TAG, "SEND INTENT: " + result);
                        newStatus = state;
                        if (!newStatus.equals(oldStatus)) {
                            oldStatus = newStatus;
                            if (farePickup == null || fareDropoff == null) {
                                farePickup = "";
                                fareDropoff = "";
                            }
                        }
                        sendIntent(ACTION_CONCLUDED);
                    }
                    if (state.equals("cancelada")) {
                        if (Constant.DEBUG) Log.i(TAG, "SEND INTENT: " + result);
                        newStatus = state;
                        if (!newStatus.equals(oldStatus)) {
                            oldStatus = newStatus;
                            if (farePickup == null || fareDropoff == null) {
                                farePickup = "";
                                fareDropoff = "";
                            }
                        }
                        sendIntent(ACTION_CANCELED);
                    }
                }
            } else if (result.equals("NoFare")) {
                sendIntent(ACTION_NOFARE);
                if (Constant.DEBUG) Log.i(TAG, "OLD STATUS: " + oldStatus);
                if (oldStatus != null && oldStatus.equals("pendente")) {
                    oldStatus = "";
                }
            }
        }
    }


    public void sendIntent(String action) {
        // Implicit broadcast carrying only the action and the default category; no extras are
        // attached.
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public void sendActionCampaign(String action, String status, String type) {
        NvTaxiActionCampaign task = new NvTaxiActionCampaign(this);
        task.delegateActionCampaign = this;
        // Thread pool; parameters are the token, version, platform literal and imei, then the
        // notification action, campaign id and campaign type passed in by onResume.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                new String[]{userToken, Utils.getVersion(this), "Android", imei, action, status, type});
    }

    @Override
    public void finishedActionCampaign(String result) {
        if (Constant.DEBUG) Log.i(TAG, "FINISHED ACTION CAMPAIGN STATUS: " + result);
    }

    @Override
    public void onPause() {

        super.onPause();

        // Both timers stop while the screen is hidden, so no polling or banner changes run in the
        // background; onResume creates them again.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        if (fareTimer != null) {
            fareTimer.cancel();
            fareTimer.purge();
        }
        if (publicityHandler != null) {
            try {
                publicityHandler.removeCallbacksAndMessages(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, onResume would keep reading the extras of the intent that first
        // started the activity.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Constant.DEBUG) Log.i(TAG, "ON RESUME");

        // Rebuilds the menu so the marker reflects the current farecreated value.
        invalidateOptionsMenu();

        // Asks for updates on every resume; finishedGetInfoUpdate dismisses an older prompt first.
        checkUpdate();

        startHasFareStartedTaxiService();
        // Banner rotation stops until publicity is fetched again; didFinishedDowloadingPublicity
        // starts a new timer.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        NVPublicity publicity = new NVPublicity();
        publicity.delegate = this;
        publicity.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        if (Constant.DEBUG) Log.i(TAG, "ON RESUME GET INTENT ACTION: " + getIntent().getStringExtra("action"));

        // Extras come from notifications: FARE_ID and FARE_DRIVER_STATE are collected first, then
        // the action extra, compared case-insensitively, picks a screen.
        if (getIntent().getExtras() != null) {
            String fareId = "";
            String fareDriverState = "";
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                if (Constant.DEBUG) Log.d("MainActivity: ", "Key: " + key + " Value: " + value);
                if (key.equals("FARE_ID")) {
                    fareId = value.toString();
                }
                if (key.equals("FARE_DRIVER_STATE")) {
                    fareDriverState = value.toString();
                }
            }
            String action_type = getIntent().getStringExtra("action");
            if (action_type != null && action_type.toUpperCase().equals("FARES")) {
                if (Constant.DEBUG) Log.i(TAG, "FARES NOT NULL");
                try {
                    goTrips();
                    // The action extra is removed after use so the next resume does not navigate
                    // again.
                    getIntent().removeExtra("action");
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
            if (action_type != null && action_type.toUpperCase().equals("RESERVATIONS")) {
                if (Constant.DEBUG) Log.i(TAG, "RESERVATIONS NOT NULL");
                try {
                    goReservations();
                    getIntent().removeExtra("action");
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
            if (action_type != null && action_type.toUpperCase().equals("CURRENT_FARE")) {
                if (Constant.DEBUG) Log.i(TAG, "TRIP NOT NULL");

                // With a fare id, the notified state and id are stored before Trip opens, so the
                // next poll reads that state from farestate.
                if (!fareId.isEmpty()) {
                    editor.putString("farestate", fareDriverState);
                    editor.putString("fareIdNotif", fareId);
                    editor.commit();
                }

                try {
                    getIntent().removeExtra("action");
                    Trip trip = new Trip();
                    Bundle args = new Bundle();
                    trip.setArguments(args);
                    FragmentManager fm = getSupportFragmentManager();
                    fm.beginTransaction().replace(R.id.content_frame, trip).addToBackStack("trip").commit();
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
            if (action_type != null && action_type.toUpperCase().equals("MARKETING")) {
                if (Constant.DEBUG) Log.i(TAG, "CLICKED MARKETING NOTIFICATION");

                try {
                    // Reports the tap on the marketing notification to the server together with
                    // the campaign extras.
                    sendActionCampaign(action_type, getIntent().getStringExtra("campaign_id"), getIntent().getStringExtra("campaign_type"));
                    getIntent().removeExtra("action");
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }

        }

        // A separate extra; the value TripFragment pops the current screen and opens Trip.
        String action = getIntent().getStringExtra("tripFragment");
        if (Constant.DEBUG) Log.i(TAG, "ONCREATE NOTIF TRIPFRAGMENT: " + action);
        if (action != null) {
            if (Constant.DEBUG) Log.i(TAG, "TRIPFRAGMENT NOT NULL");
            if (action.equals("TripFragment")) {
                try {
                    getIntent().removeExtra("tripFragment");
                    Trip tripFragment = new Trip();
                    Bundle args = new Bundle();
                    tripFragment.setArguments(args);
                    FragmentManager fm = getSupportFragmentManager();
                    fm.popBackStack(); //volta da TripFragment para o Menu
                    fm.beginTransaction().replace(R.id.content_frame, tripFragment).addToBackStack("trip").commit();
                } catch (Exception x) {
                    x.printStackTrace();
                }
            }
        }

        // Returning to the menu always starts from an immediate ride, never an earlier reservation
        // time.
        dateTime = "";

        if (mTracker != null) {
            // Set screen name.
            // Where path is a String representing the screen name.
            mTracker.setScreenName("MainMenu");

            // Send a screen view.
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        // Enabled again in case the screen was left while a fare flow had them disabled.
        if (map_button != null) {
            map_button.setEnabled(true);
        }
        if (reserve_button != null) {
            reserve_button.setEnabled(true);
        }

    }

    @Override
    protected void onDestroy() {
        // The receiver is unregistered only when one is set, and the field is then cleared so a
        // second pass does nothing.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();
    }

    /**
     * Async task to get the current location
     */
    private class getLocation extends AsyncTask<Context, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Any earlier dialog is dismissed before a new one takes its place in the field.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(getString(R.string.dialog_getting_location));
            progressDialog.setTitle(getString(R.string.dialog_wait_please));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(true);
            progressDialog.setIndeterminate(true);
        }

        @Override
        protected Void doInBackground(Context... params) {
            try {
                // The background step only waits 100 ms; the real check runs in onPostExecute on
                // the main thread.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();

            }
            return null;

        }

        @Override
        protected void onPostExecute(Void result) {

            // A new GPSTracker is made for each attempt; canGetLocation chooses between opening
            // the map and the settings alert.
            gps = new GPSTracker(MainActivity.this);

            // Check if GPS enabled
            if (gps.canGetLocation()) {
                if (Constant.DEBUG) Log.i(TAG, "GET LOCATION TRUE");
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                // map() enables the buttons again and opens the pickup screen.
                map();
            } else {
                // Can't get location.
                // GPS or network is not enabled.
                // Ask user to enable GPS/network in settings.
                if (Constant.DEBUG) Log.i(TAG, "GET LOCATION FALSE");
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                gps.showSettingsAlert(MainActivity.this);
                // Enabled again so the user can retry after changing the settings.
                map_button.setEnabled(true);
                reserve_button.setEnabled(true);
            }

        }

    }
}

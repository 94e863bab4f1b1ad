/*
 * Shows the summary of a taxi trip built from the fragment arguments and lets the user send it as
 * an immediate fare or as a reservation. On creation it fills the screen from the arguments and
 * the local database, starts the fare-price web task and builds the passenger and payment
 * spinners. The price result arrives in finishedGetFarePrice and shows either the price with the
 * request button or the call button. Sending needs a real payment code, a confirmation and a
 * positive connectivity check; the insert result comes back through finishedInsertFare, whose
 * success dialog clears the stored trip and replaces the back stack.
 */
package com.alletec.eurotaxi;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alletec.eurotaxi.interfaces.NvTaxiFareInterface;
import com.alletec.eurotaxi.webservices.NvTaxiGetFarePrice;
import com.alletec.eurotaxi.webservices.NvTaxiInsertFare;

import java.util.ArrayList;

/**
 * Acts as the delegate of both web tasks, so their results return through finishedGetFarePrice and
 * finishedInsertFare on this instance.
 */
public class SummaryFragment extends Fragment implements NvTaxiFareInterface {

  private View rootView;
  private String TAG = "Summary Fragment";
  private AppCompatTextView pickupAddressTxt, destinationAddressTxt, passengersTxt, farePriceTxt, paymentsTxt, feesTxt, obsTxt, dateTimeTxt, categoryTxt;
  /**
   * A one-element array so the anonymous spinner listener can write it and nvTaxiInsertFare can
   * read it; it holds "" until the passenger listener first runs.
   */
  private String[] selectedPassengers = {""};
  /**
   * dateTimeReserve decides the mode: empty means an immediate fare, any other text a reservation,
   * which changes button text, dialog titles, the insert parameter and the screen shown after
   * success.
   */
  private String pickupAddress, destinationAddress, farePrice, fareCurrency, obs, dateTimeReserve, categoryCode;
  private SharedPreferences app_preferences;
  private SharedPreferences.Editor editor;
  private double pickupLatitude, pickupLongitude, destinationLatitude, destinationLongitude;
  private DBAdapter mDBAdapter;
  /**
   * Shared by getCategoryName, getOptions and getFees, which run one after another on the main
   * thread, each opening and closing its own query.
   */
  private Cursor mItemCursor;
  private AppCompatSpinner passengersSpinner, paymentSpinner;
  private AppCompatEditText obsEdit;
  /**
   * paymentCode stays null until the payment spinner reports a selection and is "-1" while the
   * placeholder row is selected; the request button refuses both.
   */
  private String passengers, payment, paymentCode, phoneList;
  private AppCompatButton requestFareButton;
  private AppCompatButton call_button;
  private Tracker mTracker;
  /**
   * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
   */
  public static final int MY_PERMISSIONS_REQUEST_CALL = 98;
  /**
   * Read from preferences with an empty default and sent as the first parameter of both web tasks.
   */
  private String userToken;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {

    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    rootView = inflater.inflate(R.layout.summary_fragment, container, false);

    // The instance and its fields survive a configuration change, but onCreateView still runs
    // again for the new activity, so the price task and the spinners are rebuilt.
    setRetainInstance(true);
    // Needed for onPrepareOptionsMenu to be called, which empties the menu for this screen.
    setHasOptionsMenu(true);

    try {
      ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
    } catch(NullPointerException e) {
      e.printStackTrace();
    }

    try {
      InputMethodManager input = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
      // Hides a keyboard left open from the previous screen. The new view is not attached yet, so
      // the activity's window gives the token. Any failure to get the service is caught and only
      // printed.
      input.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    } catch(NullPointerException e) {
      e.printStackTrace();
    }

    try {
      getActivity().setTitle(getResources().getString(R.string.summary));
    } catch(NullPointerException e) {
      e.printStackTrace();
    }

    // The tracker may be null, which is why every event send below checks it first.
    MyApplication application = ((MyApplication) getActivity().getApplication());
    mTracker = application.getDefaultTracker();

    // initializeInstance must run before getInstance so the shared adapter is bound to a context.
    DBAdapter.initializeInstance(getActivity());
    mDBAdapter = DBAdapter.getInstance();

    // Set preferences
    app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    // Kept as a field because requestFareSuccess writes through it long after creation.
    editor = app_preferences.edit();

    userToken = app_preferences.getString("token", "");
    // A single stored string that selectPhone later splits into the phone numbers offered for
    // calling.
    phoneList = app_preferences.getString("phoneList", "");

    // Receive arguments from the fragments
    pickupAddress = getArguments().getString("pickupaddress");
    // Bundle.getDouble returns 0.0 for a missing key, so absent coordinates are sent to the server
    // as "0.0".
    pickupLatitude = getArguments().getDouble("pickuplatitude");
    pickupLongitude = getArguments().getDouble("pickuplongitude");

    destinationAddress = getArguments().getString("destinationaddress");
    destinationLatitude = getArguments().getDouble("destinationlatitude");
    destinationLongitude = getArguments().getDouble("destinationlongitude");

    dateTimeReserve = "";
    try {
      dateTimeReserve = getArguments().getString("dateTimeReserve");
    } catch(NullPointerException e) {
      e.printStackTrace();
    }
    // The date row (title, value and separator) is made visible only in reservation mode.
    if(!dateTimeReserve.isEmpty()) {
      dateTimeTxt = (AppCompatTextView) rootView.findViewById(R.id.pickupDatetime);
      dateTimeTxt.setText(dateTimeReserve);
      dateTimeTxt.setVisibility(View.VISIBLE);
      rootView.findViewById(R.id.pickupDateTimeTitle).setVisibility(View.VISIBLE);
      rootView.findViewById(R.id.pickupDateTimeSeparator).setVisibility(View.VISIBLE);
    }

    // Passed unchanged to the price and insert tasks; the display name is looked up only when the
    // code is non-empty.
    categoryCode = "";
    try {
      categoryCode = getArguments().getString("category");
    } catch(NullPointerException e) {
      e.printStackTrace();
    }

    pickupAddressTxt = (AppCompatTextView) rootView.findViewById(R.id.pickup);
    destinationAddressTxt = (AppCompatTextView) rootView.findViewById(R.id.destination);
    farePriceTxt = (AppCompatTextView) rootView.findViewById(R.id.price);
    feesTxt = (AppCompatTextView) rootView.findViewById(R.id.fareTaxes);
    passengersSpinner = (AppCompatSpinner) rootView.findViewById(R.id.passengers);
    paymentSpinner = (AppCompatSpinner) rootView.findViewById(R.id.payments);
    obsEdit = (AppCompatEditText) rootView.findViewById(R.id.obs);
    categoryTxt = (AppCompatTextView) rootView.findViewById(R.id.category);
    if(categoryCode != null && !categoryCode.isEmpty()) {
      getCategoryName();
    }

    pickupAddressTxt.setText(pickupAddress);
    destinationAddressTxt.setText(destinationAddress);

    call_button = (AppCompatButton) rootView.findViewById(R.id.buttonCall);
    call_button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mTracker != null) {
          mTracker.send(new HitBuilders.EventBuilder()
              .setCategory("Action")
              .setAction("Summary Call Operator Button")
              .build());
        }

        // With the permission already granted the user first sees the confirmation dialog;
        // otherwise checkCallPermission asks for it, and a grant leads straight to the phone list
        // without that dialog.
        if (ContextCompat.checkSelfPermission(getActivity(),
            Manifest.permission.CALL_PHONE)
            == PackageManager.PERMISSION_GRANTED) {
          getActivity().getPackageManager();
          call();
        } else {
          checkCallPermission();
        }

      }
    });

    requestFareButton = (AppCompatButton) rootView.findViewById(R.id.requestFareButton);
    requestFareButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        if (mTracker != null) {
          mTracker.send(new HitBuilders.EventBuilder()
                  .setCategory("Action")
                  .setAction("Request Fare")
                  .build());
        }

        // "-1" is the code of the placeholder row that getOptions puts first, so the user must
        // pick a real payment before the confirmation dialog appears.
        if(paymentCode == null || paymentCode.equalsIgnoreCase("-1")) {
          Toast.makeText(getActivity(), getActivity().getResources()
              .getString(R.string.please_select_payment),
              Toast.LENGTH_LONG).show();
        } else {
          sendFareRequest();
        }
      }
    });
    // Start state: request shown, call hidden, until the price result decides which of the two
    // stays visible.
    requestFareButton.setVisibility(View.VISIBLE);

    if(!dateTimeReserve.isEmpty()) {
      requestFareButton.setText(getActivity().getResources().getString(R.string.reserve_fare));
    }

    call_button.setVisibility(View.GONE);

    // Load the fare price, the fees and the selectable options
    getFarePrice(userToken, pickupLatitude, pickupLongitude, destinationLatitude, destinationLongitude, categoryCode);
    // The price task runs asynchronously and reports later, while the fees text and the spinners
    // are filled synchronously from the database before the view is returned.
    getFees();
    getOptions();

    return rootView;
  }

  /**
   * Every matching row overwrites the label in turn, so with several rows the last name stays
   * shown; with no rows the label keeps its layout text.
   */
  public void getCategoryName() {

    try {
      mItemCursor = mDBAdapter.getCategoryName(categoryCode);

      if(Constant.DEBUG) {
        Log.i(TAG, "ITEMCURSOR SIZE: " + mItemCursor.getCount());
        Log.i(TAG, "CATEGORY CODE: " + categoryCode);
      }

      if (mItemCursor != null && mItemCursor.getCount() > 0) {
        mItemCursor.moveToFirst();
        while (!mItemCursor.isAfterLast()) {
          String categoryName = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("name"));
          if(Constant.DEBUG) {
            Log.i(TAG, "CATEGORY NAME: " + categoryName);
          }
          categoryTxt.setText(categoryName);
          mItemCursor.moveToNext();
        }
      }
      // Closed after the read so the shared cursor field can be reused by getOptions and getFees.
      mItemCursor.close();
    } catch(NullPointerException e) {
      e.printStackTrace();
    }
  }

  /**
   * Builds the passenger choices 1 to 4 and the payment choices from the database, keeping payment
   * names and codes in two lists whose indexes match.
   */
  public void getOptions() {

    final String[] nPassengersArray = {"1", "2", "3", "4"};
    ArrayAdapter<String> passengersAdapter = new ArrayAdapter<String>(getActivity(), R.layout.passengers_spinner_item, nPassengersArray);
    passengersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    passengersSpinner.setAdapter(passengersAdapter);
    passengersSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if(Constant.DEBUG) {
          Log.d(TAG, "SELECTED PASSENGER: " + nPassengersArray[position]);
        }
        // Both fields get the same value; the insert reads selectedPassengers[0].
        selectedPassengers[0] = nPassengersArray[position];
        passengers = nPassengersArray[position];
      }
      @Override
      public void onNothingSelected(AdapterView<?> parent) {

      }
    });

    try {
      mItemCursor = mDBAdapter.getAllPayments();
      if(mItemCursor != null) {
        if(mItemCursor.getCount() > 0) {

          final ArrayList<String> paymentArray = new ArrayList<>();
          final ArrayList<String> paymentCodeArray = new ArrayList<>();

          // The placeholder sits at index 0 with code "-1", so the spinner's initial selection
          // leaves sending blocked.
          paymentArray.add(getActivity().getResources().getString(R.string.select_payment));
          paymentCodeArray.add("-1");

          mItemCursor.moveToFirst();
          while (!mItemCursor.isAfterLast()) {
            String paymentName = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("name"));
            paymentArray.add(paymentName);
            String paymentCodeReturned = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("code"));
            paymentCodeArray.add(paymentCodeReturned);
            mItemCursor.moveToNext();
          }

          final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(), R.layout.passengers_spinner_item, paymentArray);
          paymentSpinner.setAdapter(arrayAdapter);
          arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
          arrayAdapter.notifyDataSetChanged();
          paymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
              // Maps the shown name back to its code through the parallel lists; with rows (Cash,
              // A) and (Card, B) the lists are [placeholder, Cash, Card] and ["-1", A, B], so
              // position 2 gives "Card", index 2 and code B. indexOf takes the first match, so two
              // payments with the same name both yield the first one's code.
              paymentCode = paymentCodeArray.get(paymentArray.indexOf(arrayAdapter.getItem(position)));
              payment = paymentArray.get(position);
              if(Constant.DEBUG) {
                Log.d(TAG, "PAYMENT: " + payment);
                Log.d(TAG, "PAYMENT CODE: " + paymentCode);
              }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
          });
        }
        // Sits inside the null check and also runs when the query returned no rows, leaving the
        // payment spinner without an adapter.
        mItemCursor.close();
      }
    } catch(NullPointerException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // Removes every item so this screen shows no options menu of its own.
    menu.clear();
  }

  /**
   * Confirmation step before the phone list; only the positive button goes on, to selectPhone.
   */
  public void call() {
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(R.string.call);
    builder.setMessage(R.string.call_question)
        .setPositiveButton(R.string.call, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {

            selectPhone();

          }
        })
        .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Do nothing
          }
        })
        .show();
  }

  /**
   * Lists the stored phone numbers; picking one places the call with ACTION_CALL, which needs the
   * CALL_PHONE permission checked on the way here, then restarts the main activity in a fresh task
   * and finishes the current one.
   */
  public void selectPhone() {

    final String[] finalPhoneArray = Utils.getPhoneArray(phoneList);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle(getResources().getString(R.string.select_phone_title));
    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
        getActivity(),
        R.layout.phone_list_item,
        R.id.textView1,
        finalPhoneArray);
    builder.setAdapter(dataAdapter, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {

        if (mTracker != null) {
          mTracker.send(new HitBuilders.EventBuilder()
              .setCategory("Action")
              .setAction("Confirm Call Operator Button " + finalPhoneArray[which])
              .build());
        }

        startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + finalPhoneArray[which])));
        // The main activity is started after the call intent so the app returns to its main screen
        // rather than to this summary.
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        // This setFlags replaces NO_HISTORY (a menu without history would close whenever the user
        // left it); the flags after it add up, so the old task is cleared.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        getActivity().finish();

      }
    });

    builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Do nothing
      }
    });

    final AlertDialog alert = builder.create();
    alert.show();

    // getButton returns a button only after show(), so the listener is replaced here; clicking
    // Cancel just dismisses the dialog.
    Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        alert.dismiss();
      }
    });

  }

  /**
   * Coordinates are sent as strings in the fixed order token, pickup latitude and longitude,
   * destination latitude and longitude, category code.
   */
  @SuppressWarnings("unchecked")
  public void getFarePrice(String userToken, double pickupLatitude, double pickupLongitude, double destinationLatitude, double destinationLongitude, String categoryCode) {

    NvTaxiGetFarePrice taskGetFare = new NvTaxiGetFarePrice(getActivity());
    // The delegate is set before execute so the result reaches finishedGetFarePrice on this
    // fragment.
    taskGetFare.delegateGetFarePrice = this;
    taskGetFare.execute(userToken,
        String.valueOf(pickupLatitude),
        String.valueOf(pickupLongitude),
        String.valueOf(destinationLatitude),
        String.valueOf(destinationLongitude),
        categoryCode);

  }

  /**
   * Confirmation dialog for sending the fare; it cannot be cancelled by back or outside taps, so
   * only its two buttons close it, and title, message and button text follow the reservation mode.
   */
  public void sendFareRequest() {

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setCancelable(false);

    String buttonText = "";

    if(dateTimeReserve.isEmpty()) {
      builder.setTitle(getResources().getString(R.string.request_fare));
      builder.setMessage(getResources().getString(R.string.ask_request_fare));
      buttonText = getResources().getString(R.string.request_fare);
    } else {
      builder.setTitle(getResources().getString(R.string.reserve_fare));
      builder.setMessage(getResources().getString(R.string.ask_reserve_fare));
      buttonText = getResources().getString(R.string.reserve_fare);
    }

    builder.setCancelable(false)
        .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, int id) {

            if (mTracker != null) {
              mTracker.send(new HitBuilders.EventBuilder()
                  .setCategory("Action")
                  .setAction("Confirm Request Fare Button")
                  .build());
            }

            // The connectivity check runs as an asynchronous task and its result decides whether
            // nvTaxiInsertFare is called at all.
            final Utils.isOnline taskOnline = new Utils.isOnline() {
              @Override
              protected void onPostExecute(Boolean online) {
                // The connectivity result comes here on the main thread, which is not blocked
                // while the check waits, so the user may have left this screen by then. The fare
                // is inserted only when that result is true; otherwise a toast is shown.
                if (online) {
                  nvTaxiInsertFare();
                  dialog.dismiss();
                } else {
                  Context context = MyApplication.getAppContext();
                  Toast msg = Toast.makeText(context, context.getResources().getString(R.string.nointernet), Toast.LENGTH_LONG);
                  msg.setGravity(Gravity.CENTER, 0, 0);
                  msg.show();
                }
              }
            };
            // Posting to the main looper queues the task start until this click handler has
            // returned; AsyncTask's execute is made from the main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
              @Override
              public void run() {
                taskOnline.execute();
              }
            });

          }
        })
        .setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            if (mTracker != null) {
              mTracker.send(new HitBuilders.EventBuilder()
                  .setCategory("Action")
                  .setAction("Cancel Request Fare Button")
                  .build());
            }
          }
        });

    final AlertDialog alert = builder.create();
    alert.show();

  }

  /**
   * Sends the trip to the server; the version name falls back to "" when the package lookup fails.
   */
  public void nvTaxiInsertFare() {

    String versionName = "";
    try {
      versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    } catch (NullPointerException e) {
      e.printStackTrace();
    }

    NvTaxiInsertFare taskInsertFare = new NvTaxiInsertFare(getActivity());
    taskInsertFare.delegateInsertFare = this;
    // Thirteen string parameters in a fixed order: token, pickup address, latitude and longitude,
    // destination address, latitude and longitude, observations text, passengers, payment code,
    // app version, reservation date and category code.
    taskInsertFare.execute(userToken,
        pickupAddress,
        String.valueOf(pickupLatitude),
        String.valueOf(pickupLongitude),
        destinationAddress,
        String.valueOf(destinationLatitude),
        String.valueOf(destinationLongitude),
        obsEdit.getText().toString(),
        selectedPassengers[0],
        paymentCode,
        versionName,
        dateTimeReserve,
        categoryCode);

  }

  @Override
  public void finishedInsertFare(String output) {

    // Only the text "Ok", in any letter case, counts as success; null or any other answer shows
    // the error toast.
    if(output != null && output.equalsIgnoreCase("Ok")) {
      // The success dialog needs this screen. After the user has left it, the fare poll reports
      // the new fare.
      if(isAdded()) {
        requestFareSuccess();
      }
    } else {
      // The application context still shows the toast when the answer comes after the user has
      // left this screen.
      Context context = MyApplication.getAppContext();
      Toast msg = Toast.makeText(context, context.getResources().getString(R.string.error_ask_request_fare), Toast.LENGTH_LONG);
      msg.setGravity(Gravity.CENTER, 0, 0);
      msg.show();
    }

  }

  @Override
  public void finishedGetFarePrice(String output) {

    if(output != null && output.equalsIgnoreCase("Ok")) {
      // The result string carries only the status; the shown amount comes from the "price" and
      // "currency" preferences, so "12.50" and "EUR" display as "12.50 EUR".
      farePrice = app_preferences.getString("price", "");
      fareCurrency = app_preferences.getString("currency", "");
      farePriceTxt.setText(farePrice + " " + fareCurrency);
      requestFareButton.setVisibility(View.VISIBLE);
      call_button.setVisibility(View.GONE);
    } else {
      // "Consulta" and every other non-"Ok" answer, null included, end in the same display: the
      // price text reports failure, the request button hides and the call button appears.
      if(output != null && output.equals("Consulta")) {
        // Both branches check isAdded() first, so a callback that arrives after the fragment is
        // detached skips getActivity().
        if(isAdded()) {
          farePriceTxt.setText(getActivity().getResources().getString(R.string.unable_get_price));
          requestFareButton.setVisibility(View.GONE);
          call_button.setVisibility(View.VISIBLE);
        }
      } else {
        if(isAdded()) {
          farePriceTxt.setText(getActivity().getResources().getString(R.string.unable_get_price));
          requestFareButton.setVisibility(View.GONE);
          call_button.setVisibility(View.VISIBLE);
        }
      }
    }

  }

  /**
   * Success dialog without a cancel path, so its OK handler is the only way on from here.
   */
  public void requestFareSuccess() {

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setCancelable(false);

    if(dateTimeReserve.isEmpty()) {
      builder.setTitle(getResources().getString(R.string.request_fare));
    } else {
      builder.setTitle(getResources().getString(R.string.reserve_fare));
    }

    builder.setMessage(getResources().getString(R.string.request_fare_success));

    builder.setCancelable(false)
        .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, int id) {

            // The stored trip coordinates are reset to "0" and farecreated is set before leaving
            // this screen.
            editor.putString("pickuplatitude", "0");
            editor.putString("pickuplongitude", "0");
            editor.putString("destinationlatitude", "0");
            editor.putString("destinationlongitude", "0");

            editor.putBoolean("farecreated", true);
            // commit writes synchronously, so the values are stored before the fragment
            // transactions below run.
            editor.commit();

            // An immediate fare goes to the trip screen; a reservation goes to the current fares
            // list with currentreservations set to true.
            if(dateTimeReserve.isEmpty()) {
              try {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                // Popping with a null name and INCLUSIVE removes every back stack entry, so back
                // from the new screen cannot return to this summary or the steps before it.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                Fragment frag = new Trip();
                Bundle bundleSend = new Bundle();
                frag.setArguments(bundleSend);
                fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, frag)
                    .addToBackStack("trip")
                    .commit();
              } catch (Exception e) {
                e.printStackTrace();
              }
            } else {
              try {
                Fragment currentFares = new GetCurrentFaresFragment();
                Bundle bundleFare = new Bundle();
                bundleFare.putBoolean("currentreservations", true);
                currentFares.setArguments(bundleFare);
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, currentFares)
                    .addToBackStack("currentfares")
                    .commit();
              } catch (Exception e) {
                e.printStackTrace();
              }
            }

            dialog.dismiss();

          }
        });

    final AlertDialog alert = builder.create();
    alert.show();

  }

  /**
   * Builds one text from all fee rows, each as name, colon, price and currency joined without a
   * space, followed by a blank line: a row ("Airport", "5", "EUR") adds "Airport: 5EUR" and two
   * newlines.
   */
  public void getFees() {

    try {
      mItemCursor = mDBAdapter.getAllFees();
      if(Constant.DEBUG) {
        Log.d(TAG, "NUMBER FEES: " + mItemCursor.getCount());
      }
      if (mItemCursor != null && mItemCursor.getCount()> 0) {

        StringBuilder sb = new StringBuilder();
        if(Constant.DEBUG) {
          Log.d(TAG, "SB: " + sb);
        }
        mItemCursor.moveToFirst();
        while(!mItemCursor.isAfterLast()) {

          String feeName = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("name"));
          String feePrice = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("price"));
          String feeCurrency = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("currency"));

          if(Constant.DEBUG) {
            Log.d(TAG, "FEE NAME: " + feeName);
            Log.d(TAG, "FEE PRICE: " + feePrice);
            Log.d(TAG, "FEE CURRENCY: " + feeCurrency);
          }

          sb.append(feeName + ": " + feePrice + feeCurrency + "\n\n");

          mItemCursor.moveToNext();

        }

        // Set only when at least one fee row exists; otherwise the view keeps its layout text.
        feesTxt.setText(sb);

      }
      mItemCursor.close();
    } catch(NullPointerException e) {
      e.printStackTrace();
    }

  }

  /**
   * Shows an explanation dialog first when the system says a rationale is due, otherwise asks
   * directly; either way the answer arrives in onRequestPermissionsResult.
   */
  private void checkCallPermission() {

    // Should we show an explanation?
    try {
      if (ContextCompat.checkSelfPermission(getActivity(),
          Manifest.permission.CALL_PHONE)
          != PackageManager.PERMISSION_GRANTED) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
            Manifest.permission.CALL_PHONE)) {
          new AlertDialog.Builder(getActivity())
              // Setting Dialog Title
              .setTitle(getResources().getString(R.string.call_permission))
              // Setting Dialog Message
              .setMessage(getResources().getString(R.string.call_permission_operator_text))
              .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // The fragment's own requestPermissions is used so the result is delivered to
                  // this fragment and not only to its activity.
                  requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
                      MY_PERMISSIONS_REQUEST_CALL);
                }
              })
              .create()
              .show();

        } else {
          // No explanation needed, we can request the permission.

          requestPermissions(new String[]{Manifest.permission.CALL_PHONE},
              MY_PERMISSIONS_REQUEST_CALL);
        }

      }
    } catch(Exception e) {
      e.printStackTrace();
    }

  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // Only the call request code is handled; any other code is ignored.
    switch (requestCode) {
      case MY_PERMISSIONS_REQUEST_CALL: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted.
          if (ContextCompat.checkSelfPermission(getActivity(),
              Manifest.permission.CALL_PHONE)
              == PackageManager.PERMISSION_GRANTED) {
            // After a grant the phone list opens directly, without the confirmation dialog from
            // call().
            selectPhone();
          }
        } else {

          // Permission denied, Disable the functionality that depends on this permission.
          Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.permission_denied), Toast.LENGTH_LONG).show();

        }
      }
      break;

    }
  }

}

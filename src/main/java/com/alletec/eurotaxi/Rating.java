/*
 * Fragment where the user rates a fare on a star bar, confirms in a dialog, and sends token,
 * rating, app version and fare id to a rating web service through NvTaxiRating. The service
 * replies through finishedRating: "Ok" in any case opens a non-cancelable success dialog whose
 * button restarts MainActivity in a fresh task, and any other reply shows an error toast. The fare
 * id comes from the "fareId" argument and defaults to "".
 */
package com.alletec.eurotaxi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alletec.eurotaxi.interfaces.NvTaxiRatingInterface;
import com.alletec.eurotaxi.webservices.NvTaxiRating;

/**
 * Registers itself as the NvTaxiRating delegate, so the reply arrives in finishedRating on this
 * instance.
 */
public class Rating extends Fragment implements NvTaxiRatingInterface {
    private View rootView;
    private String TAG = "Rating";
    private SharedPreferences app_preferences;
    private SharedPreferences.Editor editor;
    private String userToken;
    private RatingBar ratingBar;
    private AppCompatButton rating_button;
    private String fareId;
    private Tracker mTracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.rating_fragment, container, false);

        // The retained instance survives configuration changes, so fields such as fareId and the
        // token outlive a rotation.
        setRetainInstance(true);
        // Needed so onPrepareOptionsMenu is called, where the menu is emptied.
        setHasOptionsMenu(true);

        // getSupportActionBar may return null; the resulting NullPointerException is caught and
        // the screen still opens.
        try {
            (((AppCompatActivity) getActivity()).getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            (((AppCompatActivity) getActivity()).getSupportActionBar()).setDisplayShowHomeEnabled(true);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        //SET TITLE ACTIVITY
        try {
            getActivity().setTitle(getResources().getString(R.string.menu_rating));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }


        // Missing arguments and a missing "fareId" key both end as "", so the request always gets
        // a non-null fare id.
        fareId = "";

        Bundle args = getArguments();

        if (args != null) {
            fareId = args.getString("fareId");
        }

        if (fareId == null) {
            fareId = "";
        }

        if (Constant.DEBUG)
            Log.i(TAG, "FARE ID: " + fareId);

        //        GOOGLE ANALYTICS
        mTracker = ((MyApplication) getActivity().getApplication()).getDefaultTracker();

        // The token is read once per view creation from the "token" preference and is "" if none
        // is stored.
        app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        editor = app_preferences.edit();
        userToken = app_preferences.getString("token", "");

        ratingBar = (RatingBar) rootView.findViewById(R.id.ratingBar);

        LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
        // The bar starts at 3.5 stars, the value sent if the user confirms without touching it.
        ratingBar.setRating(3.5f);

        // Keep the rating at one star or more
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Example: dragging to 0.5 resets the bar to 1.0; that reset calls this listener
                // again with 1.0, which is not below 1, so it stops there.
                if (rating < 1.0f) {
                    ratingBar.setRating(1.0f);
                }
            }
        });

        rating_button = (AppCompatButton) rootView.findViewById(R.id.buttonRating);
        rating_button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (mTracker != null) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Rating Button")
                            .build());
                }

                // Sends nothing yet; the confirmation dialog decides.
                Rating();
            }
        });

        return rootView;
    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        //Reset menu
        menu.clear();

    }

    //RATING EF CALL ALERT DIALOG
    public void Rating() {

        // The positive button sends the rating; the neutral button only closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.menu_rating)
                .setMessage(R.string.rating_question)
                .setPositiveButton(R.string.send_rating,
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                                int which) {

                                if (mTracker != null) {
                                    mTracker.send(new HitBuilders.EventBuilder()
                                            .setCategory("Action")
                                            .setAction("Confirm Rating Button")
                                            .build());
                                }

                                // Reads the bar when confirmed, e.g. 4.5 stars is sent as the text
                                // "4.5".
                                sendRating(ratingBar.getRating());
                            }

                        })
                .setNeutralButton(R.string.cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
    }


    public void sendRating(float rating) {

        NvTaxiRating vConn_sendRating = new NvTaxiRating(getActivity());
        vConn_sendRating.delegateRating = this;
        // Four strings in order: token, rating, app version, fare id.
        vConn_sendRating.execute(userToken, String.valueOf(rating), Utils.getVersion(getActivity()), fareId);
    }

    @Override
    public void finishedRating(String output) {
        // A null reply, or anything other than "Ok" in any case, falls to the error toast.
        if (output != null && output.equalsIgnoreCase("Ok")) {

            sendRatingSuccess();

        } else {
            Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.error_ask_request_fare), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    public void sendRatingSuccess() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Non-cancelable, so only the OK button closes it and moves on.
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.send_rating));
        builder.setMessage(getResources().getString(R.string.send_rating_success));
        builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The hosting activity is finished before MainActivity is started on a cleared
                // task, so back does not return here.
                getActivity().finish();

                Intent myIntent = new Intent(getActivity(), MainActivity.class);

                myIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                // This setFlags replaces NO_HISTORY (a menu without history would close whenever
                // the user left it); the flags after it add up, so the old task is cleared.
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(myIntent);

                dialog.dismiss();
            }
        });
        builder.show();

    }

    @Override
    public void onResume() {
        super.onResume();

        if (mTracker != null) {
            // A screen view is sent on every resume, so coming back to this fragment counts again.
            mTracker.setScreenName("Rating");
            mTracker.send(new HitBuilders.ScreenViewBuilder()
                    .build());
        }

    }

    @Override
    public void onPause() {
        super.onPause();

    }


}

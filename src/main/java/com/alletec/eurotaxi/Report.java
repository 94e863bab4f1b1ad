/*
 * A problem-report screen: the fragment inflates its layout, sets the up button and title, and
 * reads the stored token once. The send button logs an analytics event, hides the keyboard and
 * starts an NvTaxiReport task with this fragment as delegate. The reply comes back in
 * finishedReport, which shows either a success dialog or an error toast. OK on the dialog closes
 * the activity and opens MainActivity, and each resume sends a screen view to the tracker the
 * application shares.
 */
package com.alletec.eurotaxi;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alletec.eurotaxi.interfaces.NvTaxiReportInterface;
import com.alletec.eurotaxi.webservices.NvTaxiReport;

/**
 * Lets the user describe a problem and sends the message with the stored token and the app
 * version.
 */
public class Report extends Fragment implements NvTaxiReportInterface {
    private View rootView;
    private SharedPreferences app_preferences;
    private String userToken;
    private AppCompatEditText messageText;
    private AppCompatButton send_button;
    private Tracker mTracker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.report_fragment, container, false);

        // Retaining the instance keeps these fields across configuration changes, and
        // setHasOptionsMenu is what makes the system call onPrepareOptionsMenu below.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // getSupportActionBar returns null when the activity has no action bar; the catch keeps
        // the screen working without the up button.
        try {
            (((AppCompatActivity) getActivity()).getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            (((AppCompatActivity) getActivity()).getSupportActionBar()).setDisplayShowHomeEnabled(true);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        //SET TITLE ACTIVITY
        try {
            getActivity().setTitle(getResources().getString(R.string.menu_report));
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        //        GOOGLE ANALYTICS
        mTracker = ((MyApplication) getActivity().getApplication()).getDefaultTracker();

        app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The token is read only when the view is created, so a token stored later is not sent
        // until the view is made again.
        userToken = app_preferences.getString("token", "");

        messageText = (AppCompatEditText) rootView.findViewById(R.id.textMessage);

        send_button = (AppCompatButton) rootView.findViewById(R.id.buttonSend);
        send_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tracker is checked here and in onResume before any hit is sent.
                if (mTracker != null) {
                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory("Action")
                            .setAction("Send Report Button")
                            .build());
                }
                Utils.hideSoftKeyboard(getActivity(), messageText);
                // The text is sent as typed, with no check, so an empty message still starts a
                // request.
                sendReport(messageText.getText().toString());
            }
        });

        return rootView;
    }

    /**
     * Clearing the menu hides every option-menu item while this fragment is shown.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
    }

    public void sendReport(String message) {
        // Each click makes a new task, since an AsyncTask runs only once. The delegate is set
        // before execute so the reply reaches finishedReport.
        NvTaxiReport vConn_sendReport = new NvTaxiReport(getActivity());
        vConn_sendReport.delegateReport = this;
        // Positional parameters: token ("" when not stored), message, app version.
        vConn_sendReport.execute(userToken, message, Utils.getVersion(getActivity()));
    }

    @Override
    public void finishedReport(String output) {
        // NvTaxiReport gives "Ok" on success and null otherwise.
        if (output != null && output.equalsIgnoreCase("Ok")) {
            sendReportSuccess();
        } else {
            // The Ok match ignores case, so "OK" also counts as success; any other reply, null
            // included, gives this long, centred toast.
            Toast toast = Toast.makeText(getActivity(), getResources().getString(R.string.error_ask_request_fare), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * As on the rating screen: OK closes this activity and reopens MainActivity on its menu.
     */
    public void sendReportSuccess() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Not cancelable, so the dialog can only be left through OK, and the navigation below runs
        // every time it is closed.
        builder.setCancelable(false);
        builder.setTitle(getResources().getString(R.string.menu_report));
        builder.setMessage(getResources().getString(R.string.send_report_success));
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // finish only schedules the close, so getActivity() still gives the activity
                // needed to build and start the intent below.
                getActivity().finish();

                Intent myIntent = new Intent(getActivity(), MainActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
            // The screen name stays set on the shared tracker, so later hits from it carry
            // "Report" until another screen sets its own name.
            mTracker.setScreenName("Report");
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }
}

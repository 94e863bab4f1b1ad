/*
 * Sends a fare rating to the Rating endpoint on a worker thread while a spinner dialog is shown.
 * onPreExecute opens the dialog; doInBackground posts Token, Rating, Version, FareId and a fixed
 * App value as JSON and reads the body only on HTTP 200. ProcessResponse pulls out Status, and
 * onPostExecute closes the dialog and hands that status to delegateRating. The dialog lives in a
 * static field shared by every instance, so a newer rating request takes over the dialog of an
 * older one.
 */
package com.alletec.eurotaxi.webservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alletec.eurotaxi.Constant;
import com.alletec.eurotaxi.R;
import com.alletec.eurotaxi.interfaces.NvTaxiRatingInterface;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts the rating of a fare off the UI thread while showing a progress dialog. The delegate
 * receives the server's Status ("Ok" or an error word), or null on any failure.
 */
public class NvTaxiRating extends AsyncTask<String, Void, String> {
    public NvTaxiRatingInterface delegateRating = null;
    private Context context;
    static ProgressDialog progressDialog;
    private String TAG = "RATING";

    private String urlEndPoint = "https://api.taxi-services.example/Services/NVTaxisAPI.svc/Rating";

    public NvTaxiRating(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        // Closing the earlier dialog first keeps a single spinner on screen when a second rating
        // starts before the first ends; replacing the static reference without this would leave
        // the old dialog open with nothing able to close it.
        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getString(R.string.dialog_wait_please));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The user can dismiss the spinner with Back; nothing here stops the request then, so the
        // delegate is still called when it ends.
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
        progressDialog.show();
    }

    /*
     * data[0]=> Token
     * data[1]=> Rating
     * data[2]=> Version
     * data[3]=> FareId
     */
    @Override
    protected String doInBackground(String... data) {
        StringBuilder sb = new StringBuilder();
        // Declared outside the try so finally can disconnect it however the request ends.
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlEndPoint);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // Redirects are not followed, so a 3xx reply reads as not 200 and gives null.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(10000);
            // Connect and read each wait at most 10 seconds; a timeout is a
            // SocketTimeoutException, caught as IOException, and ends in null.
            urlConnection.setReadTimeout(10000);

            if (Constant.DEBUG) {
                Log.i(TAG, "Token: " + data[0]);
                Log.i(TAG, "Rating: " + data[1]);
                Log.i(TAG, "Version: " + data[2]);
                Log.i(TAG, "FareId: " + data[3]);
            }

            DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());

            // Every value goes as a string, Rating included, and App is always "Android"; data
            // must hold four entries in the order listed above.
            JSONObject jsonData = new JSONObject();
            jsonData.put("Token", data[0]);
            jsonData.put("Rating", data[1]);
            jsonData.put("Version", data[2]);
            jsonData.put("FareId", data[3]);
            jsonData.put("App", "Android");

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(printout, "UTF-8"));
            writer.write(jsonData.toString());
            // Closing the writer pushes the whole UTF-8 body into the connection before the
            // response code is requested.
            writer.close();
            printout.flush();
            printout.close();

            String response = null;
            String line;
            // Any code other than 200 leaves response null, which ProcessResponse maps to null.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(
                        urlConnection.getInputStream(), "utf-8"));
                while ((line = reader.readLine()) != null) {
                    // readLine drops line ends, so each is restored; the JSON parser ignores them.
                    sb.append(line + "\n");
                }
                reader.close();
                response = sb.toString();
            }
            return ProcessResponse(response);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        // Reached only when a caught exception ended the try, since it otherwise returns.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The shared dialog may already be gone, dismissed by the user or replaced by a newer
        // request, so it is checked before dismissing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // delegateRating must be assigned before execute(), since it is called unconditionally.
        delegateRating.finishedRating(result);
    }

    /**
     * Returns the Status as sent, so a refused rating reaches the delegate as the server's error
     * word; a missing Status throws JSONException, which doInBackground turns into null.
     */
    private String ProcessResponse(String response) throws JSONException {
        if (Constant.DEBUG) Log.i(TAG, "RESPONSE RATING: " + response);
        // Example: a body of {"Status":"Ok"} gives "Ok"; a 200 body that is not a JSON object
        // throws JSONException and the delegate receives null.
        if (response != null) {
            return new JSONObject(response).getString("Status");
        }
        return null;
    }
}

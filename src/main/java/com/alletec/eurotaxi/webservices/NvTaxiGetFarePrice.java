/*
 * Requests a fare estimate in the background and shows a spinner dialog while the request runs.
 * onPreExecute loads the default preferences and their editor, and doInBackground posts the token,
 * the pickup and destination coordinates and an optional category as JSON. An HTTP 200 body goes
 * to ProcessResponse, which stores "price" and "currency" in preferences when Status is "Ok" and
 * returns that status, or returns null otherwise. onPostExecute dismisses the dialog and hands the
 * result to delegateGetFarePrice.
 */
package com.alletec.eurotaxi.webservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alletec.eurotaxi.Constant;
import com.alletec.eurotaxi.R;
import com.alletec.eurotaxi.interfaces.NvTaxiFareInterface;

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
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class NvTaxiGetFarePrice extends AsyncTask<String, Void, String> {
    /**
     * Called in onPostExecute without a null check, so it must be assigned before execute.
     */
    public NvTaxiFareInterface delegateGetFarePrice = null;
    /**
     * This task's own dialog, shown while its request runs and dismissed when it finishes.
     */
    ProgressDialog progressDialog;
    private Context context;
    private SharedPreferences app_preferences;
    /**
     * Created in onPreExecute on the UI thread and used later from doInBackground through
     * ProcessResponse, so onPreExecute must run first.
     */
    private SharedPreferences.Editor editor;
    private String TAG = "GET_FARE_PRICE";
    private String urlEndPoint = "https://taxi-service.example/Services/NVTaxisAPI.svc/GetFarePrice";

    public NvTaxiGetFarePrice(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        this.app_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.editor = app_preferences.edit();
        if(progressDialog != null)
            progressDialog.dismiss();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getString(R.string.dialog_wait_please));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Back can close the dialog, but that only hides it; the request keeps running and the
        // delegate is still called.
        progressDialog.setCancelable(true);
        progressDialog.setIndeterminate(true);
        if(progressDialog != null)
            progressDialog.show();
    }

    @Override
    protected String doInBackground(String... values) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(urlEndPoint);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // A 3xx reply is not followed, so it is not HTTP_OK and gives a null result.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            urlConnection.setUseCaches(false);
            // 1000 ms limits only opening the connection, not reading the reply.
            urlConnection.setConnectTimeout(1000);
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());

            JSONObject json = new JSONObject();
            json.put("Token", values[0]);
            json.put("LatitudeRecolha", values[1]);
            json.put("LongitudeRecolha", values[2]);
            json.put("LatitudeDestino", values[3]);
            json.put("LongitudeDestino", values[4]);
            // The category is left out when null or empty, otherwise sent as a number, e.g. "2"
            // becomes 2; text that is not a number throws NumberFormatException, which none of the
            // catches below handle.
            if(values[5] != null && !values[5].isEmpty())
                json.put("Categoria", Integer.valueOf(values[5]));

            if(Constant.DEBUG) {
                Log.i(TAG, "Token: ***");
                Log.i(TAG, "LatitudeRecolha: " + values[1]);
                Log.i(TAG, "LongitudeRecolha: " + values[2]);
                Log.i(TAG, "LatitudeDestino: " + values[3]);
                Log.i(TAG, "LongitudeDestino: " + values[4]);
                Log.i(TAG, "Category: " + values[5]);
            }

            // Closing this writer flushes the JSON body into the connection's output stream.
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
            out.write(json.toString());
            out.close();

            wr.flush();
            wr.close();

            String content = null;
            // Any status other than 200 leaves content null, so ProcessResponse returns null
            // without touching preferences.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                String line = null;

                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                reader.close();
                content = sb.toString();
            }
            // Parsing and the preferences write both run here on the background thread.
            return ProcessResponse(content);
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
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        // Reached only after one of the caught exceptions, so every failure reaches the delegate
        // as null.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Dismisses only if still showing, since the user may already have closed it.
        if(progressDialog != null)
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        // Receives the status text as the server sent it, e.g. "OK", or null.
        delegateGetFarePrice.finishedGetFarePrice(result);
    }

    // Saves price and currency to the preferences when the status is Ok
    private String ProcessResponse(String content) throws IllegalStateException, IOException, JSONException, NoSuchAlgorithmException {
        if(Constant.DEBUG) Log.i(TAG, "RESPONSE PRICE: " + content);
        if(content != null) {
            JSONObject jsonObject = new JSONObject(content);
            // A missing Status makes getString throw JSONException, which doInBackground catches,
            // giving null; the comparison ignores case, so "OK" also passes.
            if(jsonObject.getString("Status") != null && jsonObject.getString("Status").equalsIgnoreCase("Ok")) {
                double price = jsonObject.getDouble("Preco");
                String currency = jsonObject.getString("Moeda");
                // The double is stored as text, e.g. 12 becomes "12.0" and 12.5 becomes "12.5".
                editor.putString("price", String.valueOf(price));
                editor.putString("currency", currency);
                // commit writes synchronously, which is acceptable here because this runs off the
                // UI thread.
                editor.commit();

                return jsonObject.getString("Status");
            }
        }
        return null;
    }
}

/*
 * Fetches the fee list in the background and replaces the locally stored fees with it.
 * doInBackground posts only the token as JSON and passes an HTTP 200 body to ProcessResponse. When
 * Status is "Ok" and the Fees array is not empty, ProcessResponse clears the fees table and
 * inserts each entry's name and price with the reply's currency. It returns the status on that
 * path, or null otherwise, and onPostExecute hands this result to delegateGetFees.
 */
package com.alletec.eurotaxi.webservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alletec.eurotaxi.Constant;
import com.alletec.eurotaxi.DBAdapter;
import com.alletec.eurotaxi.interfaces.NvTaxiFeesInterface;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NvTaxiGetFees extends AsyncTask<String, Void, String> {
    /**
     * Called in onPostExecute without a null check, so it must be assigned before execute.
     */
    public NvTaxiFeesInterface delegateGetFees = null;
    static ProgressDialog progressDialog;
    private Context context;
    private SharedPreferences app_preferences;
    private SharedPreferences.Editor editor;
    /**
     * Set only in ProcessResponse, and only when the reply holds at least one fee.
     */
    private DBAdapter mDBAdapter;
    private String TAG = "GET_FEES";
    private String urlEndPoint = "https://taxi-service.example/Services/NVTaxisAPI.svc/GetFees";

    public NvTaxiGetFees(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        this.app_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        this.editor = app_preferences.edit();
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
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            urlConnection.setUseCaches(false);
            urlConnection.setConnectTimeout(1000);
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());

            JSONObject json = new JSONObject();
            // The request body holds only the token.
            json.put("Token", values[0]);

            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
            out.write(json.toString());
            out.close();
            wr.flush();
            wr.close();

            String content = null;
            // Any status other than 200 leaves content null, so ProcessResponse returns null and
            // the stored fees are kept.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                String line = null;

                while ((line = reader.readLine()) != null) {
                    sb.append(line + "\n");
                }
                reader.close();
                content = sb.toString();
            }
            // Database writes happen here, on the background thread.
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
        // Reached only after a caught exception, so the delegate gets null.
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Receives the status as sent, e.g. "OK", or null on any failure or non-Ok reply.
        delegateGetFees.finishedGetFees(result);
    }

    // Replaces the stored fees with the ones received when the status is Ok
    private String ProcessResponse(String content) throws IllegalStateException, IOException, JSONException, NoSuchAlgorithmException {
        if(Constant.DEBUG) Log.i(TAG, "RESPONSE FEES: " + content);
        if(content != null) {
            JSONObject jsonObject = new JSONObject(content);
            // A missing Status throws JSONException, which doInBackground catches, giving null;
            // the case-insensitive match also accepts "OK".
            if(jsonObject.getString("Status") != null && jsonObject.getString("Status").equalsIgnoreCase("Ok")) {
                // Moeda and Fees are read before the table is cleared, so a reply missing either
                // throws and leaves the stored fees untouched.
                String currency = jsonObject.getString("Moeda");
                String status = jsonObject.getString("Status");
                JSONArray jsonArray = jsonObject.getJSONArray("Fees");
                // An empty Fees array keeps the old table as it was, yet the status is still
                // returned.
                if(jsonArray.length() > 0) {
                    // The instance must be initialized before getInstance and opened before any
                    // table call.
                    DBAdapter.initializeInstance(context);
                    mDBAdapter = DBAdapter.getInstance();
                    mDBAdapter.openDatabase();
                    // Clearing first means the table holds only this reply's fees. If reading an
                    // entry throws, the loop stops with only the earlier entries inserted.
                    mDBAdapter.clearTableFees();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        // Declared for each entry, so an entry without "Nome" or "Preco" is skipped
                        // rather than taking the previous entry's value.
                        String fieldName = "";
                        String fieldPrice = "";
                        // Throws JSONException if the element is not an object.
                        JSONObject subJsonObj = jsonArray.getJSONObject(i);
                        if(subJsonObj.has("Nome")) {
                            fieldName = subJsonObj.getString("Nome");
                            if (Constant.DEBUG) Log.i(TAG, "NAME: " + fieldName);
                        }
                        if(subJsonObj.has("Preco")) {
                            fieldPrice = subJsonObj.getString("Preco");
                            if (Constant.DEBUG) Log.i(TAG, "PRICE: " + fieldPrice);
                        }
                        // An entry is inserted only when it has both a name and a price.
                        if(!fieldName.isEmpty() && !fieldPrice.isEmpty())
                            mDBAdapter.insertFees(fieldName, fieldPrice, currency);
                    }
                    // Closed only after all entries are inserted; no close is needed when the
                    // array is empty, since the database was not opened.
                    mDBAdapter.closeDatabase();
                }
                // Returned even when entries were skipped for lacking a name or price.
                return status;
            }
        }
        return null;
    }
}

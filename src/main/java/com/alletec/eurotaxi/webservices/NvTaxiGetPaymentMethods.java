/*
 * Fetches the payment methods for a token on a background thread and, when the server answers Ok,
 * rewrites the local payments table with them. doInBackground posts {"Token": values[0]} as UTF-8
 * JSON, keeps the body only on HTTP 200 and hands it to ProcessResponse, which parses it and does
 * the database work still off the UI thread. onPostExecute then passes the status, or null, to the
 * delegate on the main thread, so the caller must assign the delegate before calling execute with
 * the token.
 */
package com.alletec.eurotaxi.webservices;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alletec.eurotaxi.Constant;
import com.alletec.eurotaxi.DBAdapter;
import com.alletec.eurotaxi.interfaces.NvTaxiPaymentMethodsInterface;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends only the token and replaces the local payments table with the payment methods received.
 * The delegate receives the status, or null on any failure. No progress dialog is shown.
 */
public class NvTaxiGetPaymentMethods extends AsyncTask<String, Void, String> {
    /**
     * Public so the caller can assign it after construction; nothing in this class sets it.
     */
    public NvTaxiPaymentMethodsInterface delegateGetPaymentMethods = null;
    private Context context;
    /**
     * Filled only inside ProcessResponse, on the background thread, and only for an Ok reply.
     */
    private DBAdapter mDBAdapter;
    private String TAG = "GET_PAYMENT_METHODS";
    private String urlEndPoint = "https://taxi-service.example/Services/NVTaxisAPI.svc/GetPaymentMethods";

    public NvTaxiGetPaymentMethods(Context context) {
        this.context = context;
    }

    /*
     * values[0]=> Token
     */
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
            // A redirect is not followed, so a 3xx reply fails the 200 check below and the
            // delegate gets null.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            urlConnection.setUseCaches(false);
            // Connect and read each wait at most 10000 ms; a timeout raises an IOException
            // subclass and ends in null.
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);
            // The body has to be written before getResponseCode below, which completes the request
            // and reads the reply.
            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());

            JSONObject json = new JSONObject();
            // The first execute argument is the token; calling execute with no argument makes
            // values[0] throw ArrayIndexOutOfBoundsException, which none of the catches list.
            json.put("Token", values[0]);
            if (Constant.DEBUG) Log.i(TAG, "Token: " + values[0]);

            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
            out.write(json.toString());
            out.close();
            wr.flush();
            wr.close();

            String content = null;
            // Any status other than 200 leaves content null, so ProcessResponse returns null.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // Each line gets a trailing newline, which the JSON parser treats as
                    // whitespace.
                    sb.append(line + "\n");
                }
                reader.close();
                content = sb.toString();
            }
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
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // The delegate must be set before execute, and it is also called with null.
        delegateGetPaymentMethods.finishedGetPaymentMethods(result);
    }

    /**
     * On an Ok status the payments table is cleared and refilled with each {Nome, Codigo} entry
     * of "PaymentMethods"; a missing key throws JSONException, which doInBackground turns into
     * null before the table is touched.
     */
    private String ProcessResponse(String content) throws JSONException {
        if (Constant.DEBUG) Log.i(TAG, "RESPONSE PAYMENT METHODS: " + content);
        if (content != null) {
            JSONObject jsonObject = new JSONObject(content);
            // The match ignores case, so "OK" or "ok" also pass; any other Status returns null and
            // leaves the table as it was.
            if (jsonObject.getString("Status") != null && jsonObject.getString("Status").equalsIgnoreCase("Ok")) {
                String status = jsonObject.getString("Status");
                // Read before the database is opened, so a missing array fails without clearing
                // anything.
                JSONArray jsonArray = jsonObject.getJSONArray("PaymentMethods");
                DBAdapter.initializeInstance(context);
                mDBAdapter = DBAdapter.getInstance();
                mDBAdapter.openDatabase();
                // If entry i lacks Nome or Codigo, the JSONException comes after the clear and
                // leaves entries 0 to i-1 in the table, e.g. two rows for a failure at i = 2; the
                // finally still closes the database.
                try {
                    mDBAdapter.clearTablePayments();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject subJsonObj = jsonArray.getJSONObject(i);
                        String fieldName = subJsonObj.getString("Nome");
                        String fieldCode = subJsonObj.getString("Codigo");
                        if (Constant.DEBUG) Log.i(TAG, "PAYMENT: " + fieldName + " " + fieldCode);
                        mDBAdapter.insertPayments(fieldName, fieldCode);
                    }
                } finally {
                    mDBAdapter.closeDatabase();
                }
                // Returns the Status text as received, so a reply of "OK" reaches the delegate as
                // "OK".
                return status;
            }
        }
        return null;
    }
}

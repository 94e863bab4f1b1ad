/*
 * Posts the app, user and device details as one JSON object to the GetInfoUpdate endpoint on a
 * worker thread and learns whether a newer version exists. doInBackground sends the request, reads
 * the body only on HTTP 200 and hands it to ProcessResponse, which returns the version and stores
 * the Result flag in the field result. onPostExecute then passes both to delegateUpdate on the UI
 * thread. Because result is written on the worker and read on the UI thread, each instance serves
 * one execute, as AsyncTask requires.
 */
package com.alletec.eurotaxi.webservices;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alletec.eurotaxi.Constant;
import com.alletec.eurotaxi.interfaces.NvGetInfoUpdateInterface;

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
 * Asks whether a newer version of the app exists. The delegate receives the latest version and
 * the result (1 = a newer version exists, 0 = not), or (null, 0) on any failure. No progress
 * dialog is shown.
 */
public class GetInfoUpdate extends AsyncTask<String, Void, String> {
    public NvGetInfoUpdateInterface delegateUpdate = null;
    private Context context;
    private String TAG = "GET_INFO_UPDATE";
    private String urlEndPoint = "https://digital.fleetapi.example/Services/NVTaxisAPI.svc/GetInfoUpdate";

    /**
     * Set by ProcessResponse only on an Ok reply.
     */
    private int result = 0;

    public GetInfoUpdate(Context context) {
        this.context = context;
    }

    /*
     * values[0]=> Version
     * values[1]=> App
     * values[2]=> User
     * values[3]=> Imei
     * values[4]=> Device
     * values[5]=> AndroidVersion
     */
    @Override
    protected String doInBackground(String... values) {
        BufferedReader reader = null;
        StringBuilder sb = new StringBuilder();
        // Declared outside the try so the finally block can disconnect the connection on every
        // path, including each caught exception.
        HttpURLConnection urlConnection = null;

        try {
            URL url = new URL(urlEndPoint);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // Redirects are not followed, so a 3xx reply counts as not 200 and ends as (null, 0).
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            urlConnection.setUseCaches(false);
            // Both waits are 10 seconds; a timeout throws SocketTimeoutException, an IOException,
            // which is caught below and gives (null, 0).
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);

            // Keys are the server's field names; callers must pass six strings in the order listed
            // above.
            JSONObject json = new JSONObject();
            json.put("Version", values[0]);
            json.put("App", values[1]);
            json.put("User", values[2]);
            json.put("Imei", values[3]);
            json.put("Device", values[4]);
            json.put("AndroidVersion", values[5]);
            if (Constant.DEBUG) Log.i(TAG, "JSON: " + json);

            DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
            // The body is written as UTF-8, matching the charset named in Content-Type.
            BufferedWriter out = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
            out.write(json.toString());
            out.close();
            wr.flush();
            wr.close();

            String content = null;
            // Only a 200 reply is read; any other code leaves content null, which ProcessResponse
            // turns into a null version.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), "utf-8"));
                String line = null;
                while ((line = reader.readLine()) != null) {
                    // readLine strips each line end, so one is put back; the JSON parser ignores
                    // it.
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
        // Reached only after a caught exception, since the try block otherwise returns; result is
        // set to 0 so every failure reports (null, 0).
        result = 0;
        return null;
    }

    @Override
    protected void onPostExecute(String version) {
        super.onPostExecute(version);
        // The delegate must be set before execute, and it is also called on failure.
        delegateUpdate.finishedGetInfoUpdate(version, result);
    }

    /**
     * On an Ok status returns the latest "Version" and keeps "Result" in result; a missing key
     * throws JSONException, which doInBackground turns into (null, 0).
     */
    private String ProcessResponse(String content) throws JSONException {
        if (Constant.DEBUG) Log.i(TAG, "RESPONSE INFO UPDATE: " + content);
        // A null content, from a non-200 reply, skips parsing and returns null with result still
        // 0.
        if (content != null) {
            JSONObject jsonObject = new JSONObject(content);
            // Status is compared ignoring case, so "OK" also counts. Example:
            // {"Status":"Ok","Version":"2.1","Result":1} gives ("2.1", 1); any other status
            // returns null and leaves result at 0.
            if (jsonObject.getString("Status") != null && jsonObject.getString("Status").equalsIgnoreCase("Ok")) {
                String version = jsonObject.getString("Version");
                result = jsonObject.getInt("Result");
                return version;
            }
        }
        return null;
    }
}

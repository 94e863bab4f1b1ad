/*
 * Registers the device for push topics listed by a remote GetTopics endpoint. doInBackground posts
 * a JSON body built from four string arguments and reads the reply only on HTTP 200. It then hands
 * the reply to ProcessResponse, which, for an Ok status, stores the raw topics text and, for each
 * topic in the array, unsubscribes and then subscribes through Firebase Cloud Messaging. The
 * status and topics text reach the delegate in onPostExecute on the main thread, and any failure
 * leaves both null.
 */
package com.alletec.eurotaxi.webservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.alletec.eurotaxi.Constant;
import com.alletec.eurotaxi.DBAdapter;
import com.alletec.eurotaxi.interfaces.NvTaxiGetTopicsInterface;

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

public class NvTaxiGetTopics extends AsyncTask<String, Void, String> {

    static ProgressDialog progressDialog;
    private Context context;
    private SharedPreferences app_preferences;
    private SharedPreferences.Editor editor;
    private DBAdapter mDBAdapter;

    /**
     * Raw JSON text of the Topics array, e.g. ["a","b"]. ProcessResponse writes it on the worker
     * thread and onPostExecute reads it; it stays null unless the reply status is Ok.
     */
    private String topics;

    /**
     * Must be assigned before the task finishes, since onPostExecute calls it directly.
     */
    public NvTaxiGetTopicsInterface delegateGetTopics = null; //Varável definida na interface

    // LogCat tag
    private String TAG = "GET TOPICS";

    // servlet url
    private String urlEndPoint = "https://api.example/Services/NVTaxisAPI.svc/GetTopics";

    public NvTaxiGetTopics(Context context){
        this.context = context;
    }

    @Override
    //Acciones de inicio
    protected void onPreExecute() {
        app_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = app_preferences.edit();
    }

    @Override
    //Acciones en background thread
    protected String doInBackground(String... params) {

        HttpURLConnection conn = null;
        StringBuilder stringBuilder = new StringBuilder();
        String urlToCall = urlEndPoint;
        String responseData = null;
        String status = null;

        try{

            URL url = new URL(urlToCall);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            // Redirects are not followed, so a 3xx reply counts as a non-200 response and yields a
            // null status.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            conn.setUseCaches(false);
            // Both timeouts are 10 seconds; when one expires it raises an IOException subtype that
            // is caught below, leaving status null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

            JSONObject json=new JSONObject();
            json.put("Token", params[0]);
            json.put("Version", params[1]);
            json.put("App", params[2]);
            json.put("Imei", params[3]);

            if(Constant.DEBUG){
                Log.i(TAG, "Token: "+params[0]);
                Log.i(TAG, "Version: "+params[1]);
                Log.i(TAG, "App: "+params[2]);
                Log.i(TAG, "Imei: "+params[3]);
            }

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
            writer.write(json.toString());
            writer.close();
            wr.flush();
            wr.close();


            // getResponseCode sends the request and waits for the reply, so the body must be fully
            // written before this point.
            int HttpResult = conn.getResponseCode();

            // Any status other than 200 leaves responseData null, which ProcessResponse turns into
            // a null status.
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));

                String inputStr;
                while ((inputStr = streamReader.readLine()) != null)
                    stringBuilder.append(inputStr + "\n");
                streamReader.close();

                responseData = stringBuilder.toString();
            }

            // A missing Status or Topics key, or a Topics value that is not an array, throws
            // JSONException, which is caught below and leaves status null.
            status = ProcessResponse(responseData);

        } catch (UnknownHostException e) {
            // writing exception to log
            e.printStackTrace();

        } catch (MalformedURLException e) {
            // writing exception to log
            e.printStackTrace();

        } catch (ProtocolException e) {
            // writing exception to log
            e.printStackTrace();

        } catch (JSONException e) {
            // writing JSON exception to log
            e.printStackTrace();

        } catch ( IOException e) {
            // writing exception to log
            e.printStackTrace();

        } catch (NoSuchAlgorithmException e ) {
            // writing exception to log
            e.printStackTrace();

        } finally {
            if( Constant.DEBUG ) { Log.i(TAG, "FINALLY LOG CAMPAIGN"); }

            if (null !=conn)
                conn.disconnect();

            // When no body was read, ProcessResponse gets null, logs it under DEBUG and returns
            // null; that result is discarded.
            if(responseData==null){
                try {
                    ProcessResponse(null);
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }

        }

       return status;
    }

    @Override
    protected void onPostExecute(String status) {
        super.onPostExecute(status);

        // Runs on the main thread; after any failure or a non-Ok reply, both topics and status are
        // null.
        delegateGetTopics.finishedGetTopics(topics, status);

    }

    /**
     * Returns the Status text when it equals Ok ignoring case, e.g. a reply of "OK" returns "OK".
     * Any other status, or a null body, returns null without touching topics or subscriptions.
     */
    private String ProcessResponse(String responseData) throws IllegalStateException, IOException, JSONException, NoSuchAlgorithmException {

        String status = null;

        if( Constant.DEBUG ) { Log.i(TAG, "RESPONSE LOG CAMPAIGN: " + responseData); }

        if(responseData != null) {

            JSONObject json = new JSONObject(responseData);

            if(json.getString("Status")!=null&&json.getString("Status").equalsIgnoreCase("Ok")){

                status = json.getString("Status");

                // getString on an array value returns the array's JSON text, so the delegate
                // receives the whole list as one string.
                topics = json.getString("Topics");

                JSONArray jsonArray = json.getJSONArray("Topics");

                if( Constant.DEBUG ) { Log.i(TAG, "TOPICS LENGTH: " + jsonArray.length()); }

                if(jsonArray.length() > 0) {

                    for (int i = 0; i < jsonArray.length(); i++) {
                        final String topic = jsonArray.getString(i);

                        if( Constant.DEBUG ) { Log.i(TAG, "TOPIC : " + topic); }

                        // For each topic, an unsubscribe request is issued and then a subscribe
                        // request, without waiting for the first to complete. Both return Tasks
                        // whose listeners only log the outcome under DEBUG, so a failure does not
                        // change the returned status.
                        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(Task<Void> task) {
                                    String msg = "UNSUBSCRIBED TO: " + topic;

                                if (!task.isSuccessful()) {
                                    msg = "UNSUBSCRIBE TO TOPIC " + topic + " FAILED";
                                }
                                if (Constant.DEBUG) {
                                    Log.d(TAG, msg);
                                }
                                }
                            });

                            FirebaseMessaging.getInstance().subscribeToTopic(topic)
                                .addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(Task<Void> task) {
                                        String msg = "SUBSCRIBED TO: "+topic;
                                        if (!task.isSuccessful()) {
                                            msg = "SUBSCRIBE TO TOPIC "+topic+" FAILED";
                                        }
                                        if( Constant.DEBUG ) { Log.d(TAG, msg); }
                                    }
                                });
                    }
                }

            } //End If Status

        }//End if null

        return status;
    }

}

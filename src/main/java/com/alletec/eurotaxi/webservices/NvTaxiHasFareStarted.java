/*
 * Asks a remote HasFareStarted endpoint whether a fare is active and mirrors the answer locally.
 * onPreExecute loads the default shared preferences, which doInBackground needs in order to read
 * the last update stamp it posts along with a token. On an Ok reply, ProcessResponse updates or
 * replaces the fare row through the DBAdapter singleton and saves the fare id, state, pickup,
 * drop-off and new stamp to preferences, so the next call sends that stamp. The resulting status
 * reaches the delegate on the main thread in onPostExecute.
 */
package com.alletec.eurotaxi.webservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alletec.eurotaxi.Constant;
import com.alletec.eurotaxi.DBAdapter;
import com.alletec.eurotaxi.interfaces.NVTaxiHasFareStartedInterface;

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

public class NvTaxiHasFareStarted extends AsyncTask<String, Void, String> {

    /**
     * Preference keys in the default preferences; ProcessResponse writes them together with
     * lastupdated, farepickup and faredropoff.
     */
    private final String prefs_fareid = "fareid";
    private final String prefs_farestate = "farestate";

    static ProgressDialog progressDialog;
    private Context context;
    private SharedPreferences app_preferences;
    private SharedPreferences.Editor editor;
    private Cursor mItemCursor;
    private DBAdapter mDBAdapter;

    /**
     * Must be set before the task finishes, since onPostExecute calls it directly.
     */
    public NVTaxiHasFareStartedInterface delegateHasFareStarted = null; //Varável definida na interface

    // LogCat tag
    private String TAG = "HAS_FARE_STARTED";

    // servlet url
    private String urlEndPoint = "https://api.example/Services/NVTaxisAPI.svc/HasFareStarted";

    public NvTaxiHasFareStarted(Context context){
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
    protected String doInBackground(String... args) {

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
            // Redirects are not followed, so a 3xx reply is treated like any other non-200 reply
            // and gives a null status.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            conn.setUseCaches(false);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

            JSONObject json=new JSONObject();
            json.put("Token", args[0]);

            // Relies on onPreExecute having loaded app_preferences. The stamp comes from the
            // previous Ok reply; when none is stored, e.g. on first run, LastUpdated is sent as
            // JSON null rather than an empty string.
            String lastUpdated = app_preferences.getString("lastupdated", "");

            if(lastUpdated.isEmpty()){
                json.put("LastUpdated", JSONObject.NULL);
            }else{
                json.put("LastUpdated", lastUpdated);
            }

            if(Constant.DEBUG){
                Log.i(TAG, "Token: "+args[0]);
                Log.i(TAG, "LastUpdated: "+lastUpdated);
                Log.i(TAG, "JSON: "+json);
            }

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
            writer.write(json.toString());
            writer.close();
            wr.flush();
            wr.close();


            int HttpResult = conn.getResponseCode();

            // Only a 200 reply is read. Otherwise responseData stays null and ProcessResponse
            // returns null without touching the database or preferences.
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader streamReader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));

                String inputStr;
                while ((inputStr = streamReader.readLine()) != null)
                    stringBuilder.append(inputStr + "\n");
                streamReader.close();

                responseData = stringBuilder.toString();
            }

            // JSON errors, including any missing field, and network errors are caught below, so
            // the task then reports null.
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

        } catch (NoSuchAlgorithmException e) {
            // writing exception to log
            e.printStackTrace();

        } finally {

            if (null !=conn) {
                conn.disconnect();
            }

        }


       return status;
    }

    @Override
    protected void onPostExecute(String status) {
        super.onPostExecute(status);

        // status is the Ok status text, "NoFare" or null, and the delegate has to tell these apart
        // itself.
        delegateHasFareStarted.finishedHasFareStarted(status);

    }

    /**
     * Maps the reply to a status. Ok is matched ignoring case, but NoFare only in exact case, so
     * "nofare" yields null. Null or empty input also returns null.
     */
    private String ProcessResponse(String responseData) throws IllegalStateException, IOException, JSONException, NoSuchAlgorithmException {

        String status = null;

        if( Constant.DEBUG ) { Log.i(TAG, "RESPONSE HAS FARESTARTED: " + responseData); }

        if(responseData != null&&!responseData.isEmpty()) {

            JSONObject json = new JSONObject(responseData);

            if(json.getString("Status")!=null&&json.getString("Status").equalsIgnoreCase("Ok")){

                // The database is opened only when the static dbOpen flag shows it closed, so an
                // already open database is not reopened.
                DBAdapter.initializeInstance(context);
                mDBAdapter = DBAdapter.getInstance();

                if(!DBAdapter.dbOpen){
                    mDBAdapter.openDatabase();
                }

                // Every field is read before any write, so a missing key throws JSONException and
                // leaves the fare row and the preferences unchanged.
                status = json.getString("Status");
                String fareId = json.getString("FareId");
                String fareState = json.getString("FareState");
                String name = json.getString("Name");
                String contact = json.getString("Contact");
                String farePickup = json.getString("MoradaRecolha");
                String pickupLatitud = json.getString("LatitudeRecolha");
                String pickupLongitud = json.getString("LongitudeRecolha");
                String fareDrop = json.getString("MoradaDestino");
                String dropLatitud = json.getString("LatitudeDestino");
                String dropLongitud = json.getString("LongitudeDestino");
                String farePaymentMethod = json.getString("MetodoPagamento");
                String observations = json.getString("Obs");
                String lastUpdated = json.getString("LastUpdated");
                String carBrand = json.getString("MarcaViatura");
                String carModel = json.getString("ModeloViatura");
                String carPlate = json.getString("MatriculaViatura");

                // A known fare id updates its row. An unknown id clears the fares table before
                // inserting, so a new fare replaces the stored one. The insert takes three extra
                // arguments, passed as empty strings, that the update does not.
                if(mDBAdapter.checkFareId(fareId)){
                    // Se já existir o FareID, atualiza a viagem
                    if( Constant.DEBUG ) { Log.i(TAG, "UPDATE FARE: "+fareId); }

                    mDBAdapter.updateFare(name, contact, fareId, fareState, farePickup, fareDrop, pickupLatitud, pickupLongitud, dropLatitud, dropLongitud, observations, farePaymentMethod, lastUpdated, carBrand, carModel, carPlate);

                }else{
                    // Senão apaga a viagem atual e insere uma nova
                    mDBAdapter.clearTableFares();

                    if( Constant.DEBUG ) { Log.i(TAG, "INSERT FARE: "+fareId); }

                    mDBAdapter.insertFare(name, contact, fareId, fareState, farePickup, fareDrop, pickupLatitud, pickupLongitud, dropLatitud, dropLongitud, observations, farePaymentMethod, lastUpdated, "", "", "", carBrand, carModel, carPlate);

                }

                // Atualiza as variavéis globais

                editor.putString(prefs_fareid, fareId);
                editor.putString("lastupdated", lastUpdated);
                editor.putString(prefs_farestate, fareState);
                editor.putString("farepickup", farePickup);
                editor.putString("faredropoff", fareDrop);
                // commit writes synchronously on this worker thread. The saved lastupdated becomes
                // the LastUpdated value the next request sends.
                editor.commit();



            }else if(json.getString("Status")!=null&&json.getString("Status").equals("NoFare")){

                // For NoFare only the status is returned; the database and preferences are not
                // changed, so any previously stored fare remains.
                status = json.getString("Status");

            }else{
                status = null;
            }

        }//End if null
        else{
            status = null;
        }



        return status;
    }


}

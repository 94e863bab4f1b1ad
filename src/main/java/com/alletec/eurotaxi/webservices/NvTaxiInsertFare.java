/*
 * Posts a taxi fare booking to a remote JSON web service on a background thread and reports the
 * result to a callback. onPreExecute prepares the preferences editor and always shows a spinner,
 * doInBackground builds the request from thirteen string parameters and reads the reply, and
 * ProcessResponse saves the first created fare id in default shared preferences. onPostExecute
 * dismisses and clears the spinner, then passes the status string or null to delegateInsertFare.
 */
package com.alletec.eurotaxi.webservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NvTaxiInsertFare extends AsyncTask<String, Void, String> {
	
	private Context context;
	private SharedPreferences app_preferences;
	private Editor editor;
	/**
	 * Static and shared by all instances; each new task dismisses the previous dialog, and
	 * onPostExecute resets it to null.
	 */
	static ProgressDialog progressDialog;
	/**
	 * Must be set before the task completes, since onPostExecute calls it without checking for
	 * null.
	 */
	public NvTaxiFareInterface delegateInsertFare = null;

	private String TAG = "INSERT_FARE";
	private String urlEndPoint = "https://service.example/Services/NVTaxisAPI.svc/InsertFareV2";
	
	public NvTaxiInsertFare(Context context) {
        this.context = context;
    }
	
	@Override
	protected void onPreExecute() {
		// Any failure while preparing the dialog is only printed; the editor may then stay null if
		// the failure happened before it was assigned.
		try{
			app_preferences = PreferenceManager.getDefaultSharedPreferences(context);
			editor = app_preferences.edit();
			
			if(progressDialog != null){
				progressDialog.dismiss();
			}
				
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(context.getString(R.string.dialog_wait_please));
			progressDialog.setTitle(context.getString(R.string.dialog_wait_please));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			if(progressDialog != null)
				progressDialog.show();
		}catch (Exception e){e.printStackTrace();}
	}

	@Override
	protected String doInBackground(String... params) {
        StringBuilder sb = new StringBuilder();
        URL url = null;
        HttpURLConnection conn = null;
		try {
			url = new URL(urlEndPoint);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			conn.setUseCaches(false);
            // Only connecting is limited, to 1000 ms; reading the reply has no timeout.
            conn.setConnectTimeout(1000);
            
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            JSONObject jsonParam = new JSONObject();
            // params must hold thirteen strings: indices 2, 3, 5 and 6 must parse as doubles for
            // the pickup and destination coordinates, 10 is the app version, and 11 and 12 may be
            // empty.
            jsonParam.put("Token", params[0]);
            jsonParam.put("MoradaRecolha", params[1]);
            jsonParam.put("LatitudeRecolha", Double.valueOf(params[2]));
            jsonParam.put("LongitudeRecolha", Double.valueOf(params[3]));
            jsonParam.put("MoradaDestino", params[4]);
            jsonParam.put("LatitudeDestino", Double.valueOf(params[5]));
            jsonParam.put("LongitudeDestino", Double.valueOf(params[6]));
			jsonParam.put("Observacoes", params[7]);
			jsonParam.put("NumeroPassageiros", params[8]);
            // Each request always asks for exactly one vehicle.
            jsonParam.put("NumeroViaturas", 1);
            jsonParam.put("MetodoPagamento", params[9]);

			// An empty reservation time or category is left out of the JSON instead of being sent
			// blank; a non-empty category must parse as an integer, e.g. "2" becomes 2.
			if(!params[11].isEmpty())
				jsonParam.put("DataHoraReserva", params[11]);
			if(!params[12].isEmpty())
				jsonParam.put("Categoria", Integer.valueOf(params[12]));

            jsonParam.put("Version", params[10]);
            jsonParam.put("App", "Android");
            
            // Logs the full request body only when Constant.DEBUG is on.
            if(Constant.DEBUG)Log.i(TAG, "JSON: " + jsonParam);
            
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
            writer.write(jsonParam.toString());
            writer.close();
            wr.flush();
            wr.close();
            String response = null;
	        // A non-200 status leaves response null, so ProcessResponse returns null without
	        // parsing anything.
	        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
		        String line = null;
				while ((line = rd.readLine()) != null) {
					sb.append(line + "\n");
				}
				rd.close();
				response = sb.toString();
	        }
	        return ProcessResponse(response);
            
		}catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
		} catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
		}  catch (ProtocolException e) {
            e.printStackTrace();
            return null;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}finally {
            if (conn != null) 
            	conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String result) {
    	super.onPostExecute(result);
    	if (progressDialog != null)
    		progressDialog.dismiss();
    	// Clearing the static field stops a later task from dismissing this dialog again.
    	progressDialog = null;
		delegateInsertFare.finishedInsertFare(result);
    }
    
	/**
	 * Returns the Status text as sent when it equals "Ok" ignoring case, otherwise null; a missing
	 * Status key throws JSONException, which the caller maps to null. When the reply carries
	 * FaresId, it is read as a string and parsed as a JSON array, and only its first element is
	 * kept.
	 */
	private String ProcessResponse(String response) throws IllegalStateException, IOException, JSONException, NoSuchAlgorithmException {
		if(Constant.DEBUG)Log.i(TAG, "RESPONSE INSERTFARE: "+response);
		if(response != null){
			JSONObject obj = new JSONObject(response);
			if (obj.getString("Status") != null){ 
				if (obj.getString("Status").equalsIgnoreCase("Ok")){
					
					String status = obj.getString("Status");
					
					// A successful reply without FaresId, or with an empty array, still returns
					// the status but leaves the stored "farecreatedid" unchanged from any earlier
					// booking.
					if (obj.has("FaresId")) {
						JSONArray fareIdArray = new JSONArray(obj.getString("FaresId"));
						if (fareIdArray.length() > 0) {
							String fareId = fareIdArray.get(0).toString();
							
							if(Constant.DEBUG)Log.i(TAG, "CREATED FAREID: " + fareId);
							
							// For FaresId "[123,124]" this stores "123" under "farecreatedid".
							editor.putString("farecreatedid", fareId);
							editor.commit();
						}
					}
							
					return status;
				}
			}
		}
		return null;
	}
}

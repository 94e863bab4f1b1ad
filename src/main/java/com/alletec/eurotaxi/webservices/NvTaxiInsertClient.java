/*
 * Sends one client-registration request to a remote JSON web service on a background thread and
 * hands the outcome to a callback. onPreExecute creates the preferences editor and may show a
 * spinner, doInBackground posts the five string parameters and reads the reply, and
 * ProcessResponse stores the returned token in default shared preferences. onPostExecute closes
 * the spinner and passes either the reply's status string or null to delegateInsertClient.
 */
package com.alletec.eurotaxi.webservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.alletec.eurotaxi.R;
import com.alletec.eurotaxi.interfaces.NvTaxiClientInterface;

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

public class NvTaxiInsertClient extends AsyncTask<String, Void, String> {

	private Context context;
	private SharedPreferences app_preferences;
	private Editor editor;
	/**
	 * Static, so it is shared by every instance: a new task dismisses whatever dialog an earlier
	 * task left open.
	 */
	static ProgressDialog progressDialog;
	/**
	 * Must be assigned before the task finishes, because onPostExecute calls it without a null
	 * check.
	 */
	public NvTaxiClientInterface delegateInsertClient = null;

	private String TAG = "INSERT_CLIENT";
	private String urlEndPoint = "https://service.example/Services/NVTaxisAPI.svc/InsertClient";
	private boolean showDialog;

	  public NvTaxiInsertClient(Context context, boolean showDialog) {
	        this.context = context;
	        this.showDialog = showDialog;
	    }

	@Override
	protected void onPreExecute() {
		// The editor is created here on the UI thread and later used by ProcessResponse on the
		// background thread to save the token.
		app_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = app_preferences.edit();

		if(progressDialog != null){
			progressDialog.dismiss();
		}

		// With showDialog false no dialog is created, and the static field may still point at the
		// dismissed dialog from an earlier task.
		if(showDialog) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(context.getString(R.string.dialog_wait_please));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			if(progressDialog != null)
				progressDialog.show();
		}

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
            // Only the connect phase is limited, to 1000 ms; no read timeout is set.
            conn.setConnectTimeout(1000);

            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            JSONObject jsonParam = new JSONObject();
            // params must hold at least five strings, in this order: token, name, address, phone,
            // email.
            jsonParam.put("Token", params[0]);
            jsonParam.put("Nome", params[1]);
            jsonParam.put("Morada", params[2]);
            jsonParam.put("Telefone", params[3]);
            jsonParam.put("Email", params[4]);
            
            // The writer wraps the DataOutputStream, so closing it closes the request body as
            // well.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
            writer.write(jsonParam.toString());
            writer.close();
            wr.flush();
            wr.close();
            
            String response = null;
            // Only an HTTP 200 reply is read; any other code leaves response null, so
            // ProcessResponse returns null.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
	            String line = null;
	    		while ((line = rd.readLine()) != null) {
	    			// Lines are joined back with "\n", so the body gains a trailing newline that
	    			// the JSON parser ignores.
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
            // Runs on success and on every caught failure.
            if (conn != null) 
            	conn.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String result) {
    	super.onPostExecute(result);
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}catch (Exception e){e.printStackTrace();}
		// result is the service's status text or null.
		delegateInsertClient.finishedInsertClient(result);
    }
    
	/**
	 * Succeeds only when Status equals "Ok" ignoring case: it then saves Token under the "token"
	 * preference and returns Status exactly as sent, so "OK" returns "OK". A missing Status or
	 * Token key throws JSONException, which doInBackground turns into null.
	 */
	private String ProcessResponse(String response) throws IllegalStateException, IOException, JSONException, NoSuchAlgorithmException {
		if(response != null){
			JSONObject obj = new JSONObject(response);
			if (obj.getString("Status") != null){ 
				if (obj.getString("Status").equalsIgnoreCase("Ok")){
					String token = obj.getString("Token");
					editor.putString("token", token);
					// commit writes synchronously, which is acceptable here because this runs on
					// the background thread.
					editor.commit();
					return obj.getString("Status");
				}
			}
		}
		return null;
	}
}

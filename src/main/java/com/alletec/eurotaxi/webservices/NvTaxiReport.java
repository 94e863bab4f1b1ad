/*
 * Posts a report message to the taxi service's Report endpoint on a background thread while a
 * spinner dialog is shown, then hands the outcome to a delegate. onPreExecute opens the dialog on
 * the UI thread. doInBackground builds a JSON body from three caller strings, sends it and parses
 * the reply through ProcessResponse. onPostExecute closes the dialog and calls
 * delegateReport.finishedReport. The value passed on is the server's Status text when it reads
 * "Ok" in any letter case, and null after any other status, a non-200 reply or a caught exception.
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
import com.alletec.eurotaxi.interfaces.NvTaxiReportInterface;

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

public class NvTaxiReport extends AsyncTask<String,Void,String>{
	public NvTaxiReportInterface delegateReport = null; 
	private SharedPreferences app_preferences;
    private SharedPreferences.Editor editor;
    private Context context;
    private boolean showDialog;
    /**
     * Static, so all instances share one dialog; onPreExecute dismisses any dialog left by an
     * earlier task before creating a new one, so only the latest stays on screen.
     */
    static ProgressDialog progressDialog;
    private String TAG = "REPORT";

    private String urlEndPoint = "https://api.taxi-services.example/Services/NVTaxisAPI.svc/Report";
    
    public NvTaxiReport(Context context){
    	this.context = context;
    }
    
    @Override
    protected void onPreExecute() {
    	app_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = app_preferences.edit();
        if (progressDialog!=null) progressDialog.dismiss();
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getString(R.string.dialog_wait_please));
        
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Cancelable lets the user close the dialog with back, but no cancel listener is set, so
		// the request keeps running and onPostExecute still fires.
		progressDialog.setCancelable(true);
		progressDialog.setIndeterminate(true);
		
		if (progressDialog!=null) progressDialog.show();   
    }
    
    /*
     * data[0]=> Token
     * data[1]=> Message
     * data[2]=> Version
     */
    protected String doInBackground(String... data)
    {
		// Reply lines are gathered here, each followed by "\n", so a one-line body becomes that
		// line plus a newline, which JSONObject still parses.
		StringBuilder sb = new StringBuilder();
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlEndPoint);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type","application/json;charset=utf-8");
            urlConnection.setUseCaches(false);
            // Only connecting is limited, to 1000 ms; a timeout raises an IOException subclass,
            // which is caught below and becomes a null result.
            urlConnection.setConnectTimeout(1000);
            
            if (Constant.DEBUG){
            	Log.i(TAG, "Token: " + data[0]);
            	Log.i(TAG, "Message: " + data[1]);
            	Log.i(TAG, "Version: " + data[2]);
            }
             
            // getOutputStream opens the connection, so all request settings above must be made
            // before this call.
            DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
            
            JSONObject jsonData= new JSONObject();
            jsonData.put("Token", data[0]);
			jsonData.put("Message", data[1]);
			jsonData.put("Version", data[2]); 
			// "App" is fixed here rather than taken from the caller, giving a body such as
			// {"Token":"t","Message":"m","Version":"1.0","App":"Android"}.
			jsonData.put("App", "Android"); 
			
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(printout, "UTF-8"));
	        writer.write(jsonData.toString());
	        // Closing the writer flushes the JSON text into the request body.
	        writer.close();
			
            printout.flush();
            printout.close();

            String response = null;
    		String line;
    		// Any status other than 200 leaves response null, so the body is never read and
    		// ProcessResponse returns null.
    		if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
    			// Build response text
    			BufferedReader reader = new BufferedReader(new InputStreamReader(
    					urlConnection.getInputStream(), "utf-8"));
    			while ((line = reader.readLine()) != null) {
    				sb.append(line + "\n");
    			}
    			reader.close();
    			response = sb.toString();
            }
    		return ProcessResponse(response);      
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (ProtocolException e) {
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
        }
        finally {
            // Runs on every path, including the returns inside the try and catch blocks.
            if(urlConnection != null)
                urlConnection.disconnect();
        }   	
    }
     
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (progressDialog!=null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
        // Cleared so the next task's onPreExecute finds no old dialog to dismiss.
        progressDialog = null;
        delegateReport.finishedReport(result);
    }
       
    /**
     * Parses the body as JSON and returns the "Status" value only when it equals "Ok" ignoring
     * case, so {"Status":"OK"} yields "OK" and {"Status":"Error"} yields null. A reply with no
     * "Status" key makes getString throw JSONException, which doInBackground catches and turns
     * into null.
     */
    private String ProcessResponse(String response) throws IllegalStateException, IOException, JSONException, NoSuchAlgorithmException{
    	String result = null;
    	
       	if (response != null){
    		JSONObject jsonObject = new JSONObject(response);
    		
    		if (jsonObject.getString("Status") != null && jsonObject.getString("Status").equalsIgnoreCase("Ok")){
    			result = jsonObject.getString("Status");
    		}
    		else{
    	    	result = null;
    	    }
		}
		else{
	    	result = null;
	    }
    	
    	return result;
    }
}

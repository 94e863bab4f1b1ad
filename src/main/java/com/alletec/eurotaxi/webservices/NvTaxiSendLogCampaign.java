/*
 * Sends one campaign log entry as JSON to the LogCampaign endpoint on a background thread, without
 * a dialog. doInBackground builds and posts the body from seven caller strings. ProcessResponse
 * checks the reply's "Status" and, when it is "Ok", also stores the reply's "Id" in idResult.
 * onPostExecute passes idResult and the status to delegateLogCampaign.finishedSendLogCampaign. The
 * status is null after a non-200 reply, a status other than Ok or a caught exception, and idResult
 * then stays null.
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
import com.alletec.eurotaxi.interfaces.NvTaxiSendLogCampaignInterface;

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

public class NvTaxiSendLogCampaign extends AsyncTask<String,Void,String>{

	public NvTaxiSendLogCampaignInterface delegateLogCampaign = null; 
	private SharedPreferences app_preferences;
    private SharedPreferences.Editor editor;
    private Context context;
    private DBAdapter mDBAdapter;
    /**
     * Written by ProcessResponse on the worker thread and read in onPostExecute; AsyncTask makes
     * writes done in doInBackground visible to onPostExecute.
     */
    private String idResult;
    
    private String TAG = "SEND LOG CAMPAIGN";
    private String urlEndPoint = "https://api.taxi-services.example/Services/NVTaxisAPI.svc/LogCampaign";
    static ProgressDialog progressDialog;
    
    public NvTaxiSendLogCampaign(Context context){
    	this.context = context;
    }
    
    @Override
    protected void onPreExecute() {
    	app_preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = app_preferences.edit();
    }
    
    /*
     * data[0]=> Token
     * data[1]=> Version
     * data[2]=> App
     * data[3]=> Imei
     * data[4]=> Action
     * data[5]=> Id
     * data[6]=> Type
     */
    protected String doInBackground(String... data)
    {
		StringBuilder sb = new StringBuilder();
        HttpURLConnection urlConnection = null;
        String response = null;
        
        try {
             URL url = new URL(urlEndPoint);
             urlConnection = (HttpURLConnection) url.openConnection();
             urlConnection.setDoOutput(true);
             urlConnection.setDoInput(true);
             urlConnection.setInstanceFollowRedirects(false);
             urlConnection.setRequestMethod("POST");
             urlConnection.setRequestProperty("Content-Type","application/json;charset=utf-8");
             urlConnection.setUseCaches(false);
             // Connecting and reading are each limited to 10 s; a timeout raises an IOException
             // subclass, which is caught below as a null result.
             urlConnection.setConnectTimeout(10000);
             urlConnection.setReadTimeout(10000);
             
             // getOutputStream opens the connection, so every request setting above has to be made
             // before this call.
             DataOutputStream printout = new DataOutputStream(urlConnection.getOutputStream());
             
             JSONObject jsonData= new JSONObject();
             jsonData.put("Token", data[0]);
             jsonData.put("Version", data[1]);
             jsonData.put("App", data[2]);
             
             jsonData.put("Imei", data[3]);
             jsonData.put("Action", data[4]);
             jsonData.put("Id", data[5]);
             // The seventh argument is sent under the key "Tipo", while the debug log below labels
             // it "Type".
             jsonData.put("Tipo", data[6]);
 			
             if (Constant.DEBUG){
            	 Log.i(TAG, "Token: " + data[0]);
            	 Log.i(TAG, "Version: " + data[1]);
            	 Log.i(TAG, "App: " + data[2]);
            	 
            	 Log.i(TAG, "Imei: " + data[3]);
            	 Log.i(TAG, "Action: " + data[4]);
            	 Log.i(TAG, "Id: " + data[5]);
            	 Log.i(TAG, "Type: " + data[6]);
            	 Log.i(TAG, "JSON: " + jsonData);
             }
             
             BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(printout, "UTF-8"));
 	         writer.write(jsonData.toString());
 	         writer.close();
 			
             printout.flush();
             printout.close();

     		 String line;
     		 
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
     		 else{
     			 response = null;
     		 }
     		 // The finally block runs before this value is returned and does not change it.
     		 return ProcessResponse(response);
         } 
        catch (UnknownHostException e) {
           e.printStackTrace();
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
           e.printStackTrace();
        } catch (JSONException e) {
           e.printStackTrace();
        } catch (IOException e) {
           e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
           e.printStackTrace();
        }
        finally {
            if(urlConnection != null)
                urlConnection.disconnect();
            
            // Logs the missing response
            if (response == null) {
                try {
                	ProcessResponse(response); 
                }
                catch (IOException e) {
        			e.printStackTrace();
        		} catch (JSONException e) {
        			e.printStackTrace();
        		} catch (NoSuchAlgorithmException e) {
        			e.printStackTrace();
        		}
            }
        }
        
        // Reached only when one of the exceptions above was caught.
        return null; 
    }
    
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // Either both values come from an Ok reply, or result is null and idResult stays null.
        delegateLogCampaign.finishedSendLogCampaign(idResult, result);
    }
    
    /**
     * Same Status test as the report task, but an accepted reply also sets idResult, so
     * {"Status":"ok","Id":"42"} gives result "ok" and idResult "42". A missing "Status" or "Id"
     * key makes getString throw JSONException; doInBackground catches it, so the delegate receives
     * a null status.
     */
    private String ProcessResponse(String response) throws IllegalStateException, IOException, JSONException, NoSuchAlgorithmException{
    	String result = null;
    	if (Constant.DEBUG) Log.i(TAG,"RESPONSE LOG CAMPAIGN: " + response);
    	
       	if (response != null){
    		JSONObject jsonObject = new JSONObject(response);
    		
    		if (jsonObject.getString("Status") != null && jsonObject.getString("Status").equalsIgnoreCase("Ok")){
    			result = jsonObject.getString("Status");
    			idResult = jsonObject.getString("Id");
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

/*
 * Posts a campaign action record as JSON to a remote service on a background thread and reports
 * the outcome to a listener. The caller passes seven strings to execute in a fixed order: token,
 * version, app, IMEI, action, id and type. doInBackground sends them and reads the body of a 200
 * reply. ProcessResponse reduces that body to the Status text when it equals Ok, ignoring case,
 * and to null otherwise. onPostExecute passes that value to delegateActionCampaign, which must be
 * set before execute.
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
import com.alletec.eurotaxi.interfaces.NvTaxiActionCampaignInterface;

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

public class NvTaxiActionCampaign extends AsyncTask<String, Void, String>
{	
	private Context context;
	
	private SharedPreferences app_preferences;	
	private SharedPreferences.Editor editor;
	private DBAdapter mDBAdapter;
	
	static ProgressDialog progressDialog;
	
	public NvTaxiActionCampaignInterface delegateActionCampaign = null;
	
	private String TAG = "ACTION CAMPAIGN";
	
	private String urlEndPoint = "https://digital.fleetapi.example/Services/NVTaxisAPI.svc/ActionCampaign";

	/**
	 * The context is kept so that onPreExecute can load the default shared preferences.
	 */
	public NvTaxiActionCampaign(Context context)
	{
		this.context = context;
	}
	
	@Override
	protected void onPreExecute()
	{		
		// Runs on the UI thread before doInBackground starts.
		this.app_preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
		this.editor = this.app_preferences.edit();
	}

	@Override
	protected String doInBackground(String... params) 
	{
		StringBuilder sb = new StringBuilder();		

		String response = null;
		
		HttpURLConnection httpURLConnection = null;
		
		try
		{
			// Create connection
	        URL url = new URL(urlEndPoint);
	        httpURLConnection = (HttpURLConnection)url.openConnection();
	        
	        httpURLConnection.setDoOutput(true);
	        httpURLConnection.setDoInput(true);
	        
	        
	        httpURLConnection.setInstanceFollowRedirects(false);
	        
	        //POST
	        httpURLConnection.setRequestMethod("POST");
	        httpURLConnection.setRequestProperty( "Content-Type", "application/json;charset=utf-8");
	        httpURLConnection.setUseCaches( false );
	       
	        httpURLConnection.setConnectTimeout(10000);
	        httpURLConnection.setReadTimeout(10000);
	        
	        DataOutputStream wr = new DataOutputStream(httpURLConnection.getOutputStream());
	        
	        JSONObject jsonParam = new JSONObject();
	       	        
	        // execute must be given at least seven strings, because indexes 0 through 6 are all
	        // read here.
	        jsonParam.put("Token", params[0]);
	        jsonParam.put("Version", params[1]);
	        jsonParam.put("App", params[2]);
	        jsonParam.put("Imei", params[3]);   
	        jsonParam.put("Action", params[4]);
	        jsonParam.put("Id", params[5]);
	        jsonParam.put("Tipo", params[6]);
	        

	        
	        if(Constant.DEBUG)
	        {
	        
		        Log.i(TAG, "Token: " + params[0]);
		        Log.i(TAG, "Version: " + params[1]);
		        Log.i(TAG, "App: " + params[2]);
		        Log.i(TAG, "Imei: " + params[3]);   
		        Log.i(TAG, "Action: " + params[4]);
		        Log.i(TAG, "Id: " + params[5]);
		        Log.i(TAG, "Type: " + params[6]);
		        Log.i(TAG, "JSON: " + jsonParam);       
	        }
 
	        // The body is encoded as UTF-8 to match the Content-Type header. Closing the writer
	        // flushes the JSON before the response code is requested.
	        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
	        writer.write(jsonParam.toString());
	        
	        writer.close();
	        wr.flush();
	        wr.close();
	        
	        // Any status other than 200 leaves response null, so ProcessResponse returns null.
	        if(httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK)
			{
				
				BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(), "utf-8"));
				      
				String line = null;
				while ((line = br.readLine()) != null)
				{
					sb.append(line + "\n");
				}
				
				br.close();
				
				response = sb.toString();
				
			}
	        
	        // Returns directly from the try block; the finally block still disconnects.
	        return ProcessResponse(response);
        
		}
		catch(UnknownHostException e)
		{
			e.printStackTrace();
		}
		catch (MalformedURLException e)
        {
            e.printStackTrace();
        } 
		catch (ProtocolException e) 
		{
            e.printStackTrace();
        } 
		catch (JSONException e)
		{
            e.printStackTrace();
        } 
		catch (IOException e) 
		{
            e.printStackTrace();            
        }
        catch (NoSuchAlgorithmException e)
        {
			e.printStackTrace();
		}
		finally
		{
        	if(httpURLConnection != null)
        		httpURLConnection.disconnect();
		}		
		
		// Reached after any caught exception, so the listener gets null for network and parse
		// failures alike.
		return null;
	}
	
	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
		
		this.delegateActionCampaign.finishedActionCampaign(result);
	}
	
	
	/**
	 * Parses the reply as a JSON object. getString throws JSONException when Status is absent;
	 * doInBackground catches it and the result is null. For {"Status":"OK"} it returns "OK" as
	 * sent, and for {"Status":"Error"} it returns null.
	 */
	private String ProcessResponse(String response) throws IllegalStateException, IOException, JSONException, NoSuchAlgorithmException
	{		
		if(Constant.DEBUG)
		{
			Log.i(TAG, "RESPONSE ACTION CAMPAIGN: " + response);
		}

		String Status = "";

		if(response != null)
		{
			JSONObject jsonObject = new JSONObject(response);
			
			
			if(jsonObject.getString("Status") != null)
			{
				if(jsonObject.getString("Status").equalsIgnoreCase("Ok"))
				{
					Status = jsonObject.getString("Status");
					
					return Status;
				}
			}
		}
		
		return null;
	}
}

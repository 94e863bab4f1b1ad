/*
 * Fetches the category list from a remote service on a background thread, stores it in the local
 * database and remembers the server's update stamp for the next request. onPreExecute loads
 * default shared preferences and an editor. doInBackground reads the saved lastupdatedCategorias
 * value from them and sends it with the token. ProcessResponse writes the new stamp through the
 * editor. A reply whose Status is Ok, in any case, replaces the category table when it holds at
 * least one entry. The task passes the status text, or null on failure, to delegateGetCategorias
 * in onPostExecute.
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
import com.alletec.eurotaxi.interfaces.NvTaxiCategoriasInterface;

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

public class NvTaxiGetCategorias extends AsyncTask<String, Void, String>
{	
	private Context context;
	
	private SharedPreferences app_preferences;	
	private SharedPreferences.Editor editor;
	private DBAdapter mDBAdapter;
	
	static ProgressDialog progressDialog;
	
	public NvTaxiCategoriasInterface delegateGetCategorias = null;
	
	private String TAG = "GET_CATEGORIES";
	
	private String urlEndPoint = "https://digital.fleetapi.example/Services/NVTaxisAPI.svc/GetCategorias";
	

	/**
	 * The context is used both for preferences and to initialise the database singleton.
	 */
	public NvTaxiGetCategorias(Context context)
	{
		this.context = context;
	}
	
	@Override
	protected void onPreExecute()
	{		
		// Must run before doInBackground, which reads app_preferences and, through
		// ProcessResponse, writes through editor.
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
	       	        
	        // Only params[0] is read, so execute needs just the token.
	        jsonParam.put("Token", params[0]);
	        
	        String strLastUpdated = this.app_preferences.getString("lastupdatedCategorias", "");
	        
	        // An empty stored stamp, as on first run, is sent as JSON null, giving
	        // {"Token":"...","LastUpdated":null}; otherwise the saved text is sent back unchanged.
	        if(strLastUpdated.isEmpty())
	        	jsonParam.put("LastUpdated",  JSONObject.NULL);
	        else
	        	jsonParam.put("LastUpdated", strLastUpdated);


	        if(Constant.DEBUG)
	        {
	        	Log.i(TAG, "Token: " + params[0]);
	        	Log.i(TAG, "LastUpdated: " + strLastUpdated);
	        	Log.i(TAG, "JSON: " + jsonParam);       
	        }
 
	        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
	        writer.write(jsonParam.toString());
	        
	        writer.close();
	        wr.flush();
	        wr.close();
	        
	        // A status other than 200 leaves response null, so ProcessResponse returns null and
	        // the stamp is not updated.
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
		
		// Any caught failure ends here, and the listener receives null.
		return null;
	}
	
	@Override
	protected void onPostExecute(String result)
	{
		super.onPostExecute(result);
		
		this.delegateGetCategorias.finishedGetCategorias(result);
	}
	
	
	/**
	 * Once Status is Ok, the reply must also hold LastUpdated and a Categorias array. A missing
	 * key throws JSONException, which doInBackground turns into null; in that case neither the
	 * table nor the stamp changes.
	 */
	private String ProcessResponse(String response) throws IllegalStateException, IOException, JSONException, NoSuchAlgorithmException
	{		
		if(Constant.DEBUG)
		{
			Log.i(TAG, "RESPONSE CATEGORIAS: " + response);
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
					
					// Read before the table is touched, so a reply without LastUpdated fails while
					// the stored rows are still intact.
					String strLastUpdated = jsonObject.getString("LastUpdated");
					
					
					
					if(Constant.DEBUG)
					{
						Log.i(TAG, "LASTUPDATED: " + strLastUpdated);
					}
					
					//SAVE TO DATABASE
					
					JSONArray categorias = jsonObject.getJSONArray("Categorias");
					
					// An empty array keeps the existing rows; the table is cleared only when
					// replacement entries arrived, though the stamp below is still saved.
					if(categorias.length() > 0)
					{
						DBAdapter.initializeInstance(this.context);
						this.mDBAdapter = DBAdapter.getInstance();
						this.mDBAdapter.openDatabase();
						// Clearing first means the table ends up holding exactly the entries from
						// this reply that pass the check below.
						this.mDBAdapter.clearTableCategories();
						
						for(int i =0; i<categorias.length(); i++)
						{
							String name = "";
							String code = "";
							String imagem = "";
							
							JSONObject category  = categorias.getJSONObject(i);
							
							// A missing key leaves its field as an empty string, which the check
							// below rejects.
							if(category.has("Nome") == true)
							{
								name = category.getString("Nome");
								
								if(Constant.DEBUG)
								{
									Log.i(TAG, "NAME: " + name);
								}
							}
							
							if(category.has("Codigo") == true)
							{
								code = category.getString("Codigo");
								
								if(Constant.DEBUG)
								{
									Log.i(TAG, "CODE: " + code);
								}
							}
							
							if(category.has("Imagem") == true)
							{
								imagem = category.getString("Imagem");
								
								if(Constant.DEBUG)
								{
									Log.i(TAG, "IMAGEM: " + imagem);
								}
							}	
							
							// An entry missing Nome, Codigo or Imagem, or with an empty value for
							// one of them, is skipped. For example, an entry with Nome and Codigo
							// but no Imagem is not inserted.
							if(name.isEmpty() == false && code.isEmpty() == false && imagem.isEmpty() == false)
							{
								 //CATEGORIES
						        this.mDBAdapter.insertCategories(
						       		code, 
						       		name, 
						       		imagem	     		
						        );
							}
						}
						
						// Closed on the same branch that opened the database.
						this.mDBAdapter.closeDatabase();
					}
					
					// The stamp is committed only after the rows are written. If saving them throws,
					// the next request still sends the old stamp and gets the list again.
					this.editor.putString("lastupdatedCategorias", strLastUpdated);
 	                // commit writes synchronously, which is acceptable here because this still
 	                // runs on the background thread.
 	                this.editor.commit();
					
					return Status;
				}
			}
		}
		
		return null;
	}
}

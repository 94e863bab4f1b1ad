/*
 * Downloads an XML feed of advertisement items on a background thread and hands the parsed list to
 * a listener on the UI thread. doInBackground builds a namespace-aware pull parser, gets the feed
 * text from getUrlData and passes the parser to parseXML. onPostExecute then forwards the result
 * to delegate; the result is null after any caught failure. getUrlData reads the stored agent name
 * from default shared preferences and the device language, and sends both as upper-cased query
 * parameters. delegate must be assigned before execute, because onPostExecute calls it directly.
 */
package com.alletec.eurotaxi.webservices;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.alletec.eurotaxi.Constant;
import com.alletec.eurotaxi.MyApplication;
import com.alletec.eurotaxi.objects.NVPublicityItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NVPublicity extends AsyncTask<Void, Void, ArrayList<NVPublicityItem>>
{
	
	/**
	 * Callback that receives the parsed list, or null when fetching or parsing failed.
	 */
	public interface didGetPublicityInterface
	{
		void didFinishedDowloadingPublicity(ArrayList<NVPublicityItem> publicityList);		
	}
	
	public didGetPublicityInterface delegate;
	
	private static final String TAG = NVPublicity.class.getSimpleName();
	
	private String endPoint = "http://www.newsprovider.example/2012/noticias/ipadv2.php";
	
	
	private ArrayList<String> items = new ArrayList<String>();
	
	private SharedPreferences app_preferences;

	@Override
	protected ArrayList<NVPublicityItem> doInBackground(Void... params) 
	{
		
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser pull = factory.newPullParser();
	
			// getUrlData returns null for any status other than 200. StringReader then throws
			// NullPointerException, and the catch below turns that into a null result.
			String xmlreturned = getUrlData(endPoint);
			pull.setInput(new StringReader(xmlreturned));
			
			return this.parseXML(pull); 
			
			
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
		}
		catch (URISyntaxException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch(NullPointerException e)
		{
			e.printStackTrace();
		}
		// Reached after any of the caught exceptions, so the delegate receives null rather than an
		// empty list.
		return null;
	}

	@Override
	protected void onPostExecute(ArrayList<NVPublicityItem> publicityList) 
	{
		super.onPostExecute(publicityList);
		
		delegate.didFinishedDowloadingPublicity(publicityList);
	}
	
	
	/**
	 * Walks pull-parser events until END_DOCUMENT. The list is created on START_DOCUMENT. Each
	 * item start tag, matched ignoring case, begins a new object, the child tags imagem, url,
	 * titulo, texto and idioma fill its fields, and the matching item end tag appends it. Child
	 * tags seen before the first item are ignored because publicItem is still null.
	 */
	private ArrayList<NVPublicityItem> parseXML(XmlPullParser parser) throws XmlPullParserException,IOException
	{  
		ArrayList<NVPublicityItem> arrayList = null;
		int eventType = parser.getEventType();
		NVPublicityItem publicItem = null;
	    
		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			String name = null;
			switch (eventType)
			{
				case XmlPullParser.START_DOCUMENT:
					arrayList = new ArrayList<NVPublicityItem>();
					break;
					
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if (name.equalsIgnoreCase("item"))
					{
						publicItem = new NVPublicityItem();
					}
					else if (name != "publicidade")
					{
						if(publicItem != null)
						{
							if (name.equalsIgnoreCase("imagem"))
							{
								// nextText consumes the element's text and its end tag, so the
								// loop's next event comes after this child.
								publicItem.setImage(parser.nextText());
							}
							else if (name.equalsIgnoreCase("url"))
							{
								publicItem.setUrl(parser.nextText());
							}
							else if(name.equalsIgnoreCase("titulo"))
							{
								publicItem.setTitle(parser.nextText());
							}
							else if(name.equalsIgnoreCase("texto"))
							{
								publicItem.setText(parser.nextText());
							}
							else if (name.equalsIgnoreCase("idioma"))
							{
								publicItem.setLanguage(parser.nextText());
							}
							
						}

					}
					
					break;
					
				case XmlPullParser.END_TAG:
					name = parser.getName();
					// The same object stays in publicItem after being added until the next item
					// start tag replaces it.
					if (name.equalsIgnoreCase("item") && publicItem != null)
					{
						arrayList.add(publicItem);
					}
			}
			
			// Advances to the next event; reaching END_DOCUMENT stops the loop and returns
			// whatever was collected.
			eventType = parser.next();
		}
		return arrayList;
	}
	
	
	/**
	 * Appends idioma and agente query parameters to the base endpoint; for example, language pt
	 * and agent nvangola give ?idioma=PT&agente=NVANGOLA. The same two values are also written as
	 * a JSON body. Returns the body with a newline after each line, or null when the status is not
	 * 200.
	 */
	private String getUrlData(String url) throws URISyntaxException, IOException
	{
		this.app_preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
		// Falls back to NVANGOLA when no agent has been saved under agente.
		String agent = this.app_preferences.getString("agente", "NVANGOLA");
		String language = Locale.getDefault().getLanguage();
	
		HttpURLConnection conn = null;
        
        JSONObject json = new JSONObject();
        
        try
        {
        	json.put("idioma", language);
        	json.put("agente", agent);
        	if(Constant.DEBUG)
        	{
        		Log.i(TAG, "PUBLICITY RESPONSE LANGUAGE: " + language);
        		Log.i(TAG, "PUBLICITY RESPONSE AGENTE: " + agent);
        		
        		Log.i(TAG, "PUBLICITY RESPONSE URL: " + url + "?idioma=" + language.toUpperCase() + "&agente=" + agent.toUpperCase() );
        	}
        	
        	
            // Create connection
            URL requestUrl = new URL(url + "?idioma=" + language.toUpperCase() + "&agente=" + agent.toUpperCase());
            
            conn = (HttpURLConnection)requestUrl.openConnection();
            
            conn.setInstanceFollowRedirects(false);
            
            conn.setRequestMethod("GET");              
            conn.setRequestProperty( "charset", "utf-8");
            
            conn.setUseCaches( true );
            // Gives up connecting after 3000 ms, which surfaces as an IOException caught in
            // doInBackground.
            conn.setConnectTimeout(3000);
            
            
            conn.setDoOutput(true);
            
            OutputStreamWriter wr= 
            new OutputStreamWriter(conn.getOutputStream());       
            
            wr.write(json.toString());
            wr.flush();
        }
        catch (JSONException e)
        {
        	e.printStackTrace();
		}
		
		String response = null;
		
		
		// Only a 200 reply is read; any other code leaves response null.
		if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
		{
			StringBuilder sb = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
			      
			String line = null;
			while ((line = br.readLine()) != null)
			{
				// readLine strips line endings, so one newline is added back for each line.
				sb.append(line + "\n");
			}
			
			br.close();
			
			response = sb.toString();
			
			if(Constant.DEBUG)
        	{
        		Log.i(TAG, "PUBLICITY RESPONSE: " + response);
        	}
		}
		
		return response;
	}

	
}

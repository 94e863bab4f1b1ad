/*
 * Requests the current driver position for one fare on a background thread and stores the reply in
 * the local database and in shared preferences. onPreExecute prepares the default preferences from
 * the application context. doInBackground checks for cancellation, posts params[0] as Token and
 * params[1] as FareId, and passes an HTTP 200 body to ProcessResponse. ProcessResponse returns the
 * Status text and writes position and state values. onPostExecute hands that text, or null on
 * failure, to delegateGetDriverPosition.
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
import com.alletec.eurotaxi.MyApplication;
import com.alletec.eurotaxi.interfaces.NVTaxiGetDriverPositionInterface;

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

public class NvTaxiGetDriverPosition extends AsyncTask<String, Void, String> {

	public NVTaxiGetDriverPositionInterface delegateGetDriverPosition = null;
	private Context context;
	private SharedPreferences app_preferences;
	private SharedPreferences.Editor editor;
	static ProgressDialog progressDialog;

	private DBAdapter mDBAdapter;

	private String TAG = "GET_DRIVER_POSITION";
	private String urlEndPoint = "https://fleet-api.example/Services/NVTaxisAPI.svc/GetDriverPosition";

	public NvTaxiGetDriverPosition(Context context) {
		this.context = context;
	}

	/**
	 * Reads preferences through MyApplication.getAppContext() rather than the constructor's
	 * context. A NullPointerException here is only printed, leaving editor null; the later editor
	 * calls then fall into ProcessResponse's NullPointerException handler.
	 */
	protected void onPreExecute() {
		try {
			app_preferences = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
			editor = app_preferences.edit();
		}
		catch (NullPointerException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	protected String doInBackground(String... params) {
		// Cancellation is checked only once, before connecting. A task cancelled after this point
		// still completes the request, but AsyncTask then calls onCancelled instead of
		// onPostExecute, so the delegate is not notified.
		if (this.isCancelled()) {
			if (Constant.DEBUG) Log.i(TAG, "SEND DRIVER POSITION IS CANCELED");
			return null;
		}

		StringBuilder sb = new StringBuilder();
		URL url = null;
		HttpURLConnection urlConnection = null;
		try  {

			url = new URL(urlEndPoint);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			urlConnection.setUseCaches (false);

			// Both the connect and the read are limited to 10 seconds; a timeout is an IOException
			// and makes the task yield null.
			urlConnection.setConnectTimeout(10000);
			urlConnection.setReadTimeout(10000);

			DataOutputStream wr = new DataOutputStream ( urlConnection.getOutputStream());

			JSONObject data = new JSONObject();
			data.put("Token", params[0]);
			// params must hold at least two elements, the token followed by the fare id.
			data.put("FareId", params[1]);

			if (Constant.DEBUG) {
				Log.i(TAG, "Token: <hidden>");
				Log.i(TAG, "FareId: " + params[1]);
			}

			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
			writer.write(data.toString());
			writer.close();

			wr.flush();
			wr.close();

			String response = null;

			// Any status other than 200 leaves response null, and ProcessResponse returns null for
			// it.
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader( new InputStreamReader(urlConnection.getInputStream(), "utf-8") );
				String line = "";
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
		} catch (MalformedURLException e) {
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
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String response) {
		super.onPostExecute(response);
		// The delegate receives whatever Status text the server sent, for example "FareClosed", or
		// null after any failure.
		delegateGetDriverPosition.finishedGetDriverPosition(response);
	}

	/**
	 * Unlike the fares task, this returns the Status text for any reply that has one, not only Ok.
	 * A null response gives null, while a missing Status or field throws a JSONException that
	 * doInBackground turns into null.
	 */
	private String ProcessResponse(String response)
			throws IllegalStateException, IOException, JSONException, NoSuchAlgorithmException, NullPointerException {
		try {
			String ret = null;

			if (Constant.DEBUG) Log.i(TAG, "RESPONSE SEND DRIVER POSITION: " + response);

			if (response != null) {
				JSONObject json = new JSONObject(response);

				if (json.getString("Status") != null) {
					ret = json.getString("Status");

					if (Constant.DEBUG) Log.i(TAG, "STATUS: " + ret);

					// equalsIgnoreCase means "OK" or "ok" also take this branch.
					if (ret.equalsIgnoreCase("Ok")) {
						DBAdapter.initializeInstance(context);
						mDBAdapter = DBAdapter.getInstance();

						if (!mDBAdapter.dbOpen)
							mDBAdapter.openDatabase();

						String fareid = json.getString("FareId");
						String farestate = json.getString("FareState");
						String drvlat = json.getString("Latitude");
						String drvlng = json.getString("Longitude");
						String drvdatehour = json.getString("DataHora");

						if (Constant.DEBUG) {
							Log.i(TAG, "FAREID: " + fareid);
							Log.i(TAG, "FARE STATE: " + farestate);
							Log.i(TAG, "FARE LATITUDE: " + drvlat);
							Log.i(TAG, "FARE LONGITUDE: " + drvlng);
							Log.i(TAG, "FARE DATE HOUR: " + drvdatehour);
						}

						// The row is updated only when checkFareId returns true for the returned
						// FareId, but the preference keys below are written either way.
						if (mDBAdapter.checkFareId(fareid)) {
							if (Constant.DEBUG) Log.i(TAG, "UPDATE FARE: " + fareid);
							mDBAdapter.updateFarePosition(fareid, farestate, drvlat, drvlng, drvdatehour);
						}

						editor.putString("driverlatitude", drvlat);
						editor.putString("driverlongitude", drvlng);
						editor.putString("farestate", farestate);
						editor.putString("fareid", fareid);
						editor.putString("driverdatetime", drvdatehour);
						// commit writes synchronously, which is acceptable here because this runs
						// on the background thread.
						editor.commit();
					}
					else if (ret.equals("FareClosed") || ret.equals("NoPosition")) {
						String farestate = json.getString("FareState");
						editor.putString("farestate", farestate);
						editor.commit();
					}
				}
			}
			return ret;
		}
		catch (NullPointerException ex) {
			// Turns a NullPointerException, such as one from a null editor, into a null result
			// instead of ending the task with an exception.
			ex.printStackTrace();
			return null;
		}
	}
}

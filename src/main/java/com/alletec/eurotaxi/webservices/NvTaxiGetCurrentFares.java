/*
 * Fetches the list of current fares from a remote JSON service on a background thread and rebuilds
 * the local current-fares table from the reply. onPreExecute loads the default shared preferences
 * and shows a spinner dialog. doInBackground posts the token with a null LastUpdated and reads the
 * body only on HTTP 200. It hands that body to ProcessResponse, which writes each fare through
 * DBAdapter and yields the status. onPostExecute dismisses the spinner and passes "Ok", or null on
 * any other outcome, to delegateGetCurrentFares.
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
import com.alletec.eurotaxi.R;
import com.alletec.eurotaxi.interfaces.NvTaxiCurrentInterface;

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

public class NvTaxiGetCurrentFares extends AsyncTask<String, Void, String> {

	/**
	 * Called unconditionally in onPostExecute on the UI thread, so it has to be assigned before
	 * the task is executed.
	 */
	public NvTaxiCurrentInterface delegateGetCurrentFares = null;
	private Context context;
	private SharedPreferences app_preferences;
	private SharedPreferences.Editor editor;
	/**
	 * Static, so it is shared by every instance: starting a new task dismisses and replaces the
	 * spinner of one still running, and whichever task finishes first dismisses the spinner
	 * currently held.
	 */
	static ProgressDialog progressDialog;

	private DBAdapter mDBAdapter;

	private String TAG = "GET_CURRENT FARES";
	private String urlEndPoint = "https://fleet-api.example/Services/NVTaxisAPI.svc/GetCurrentFares";
	public NvTaxiGetCurrentFares(Context context){
		this.context = context;
	}

	/**
	 * Runs on the UI thread before doInBackground, and app_preferences is first assigned here, so
	 * doInBackground depends on this step having run.
	 */
	protected void onPreExecute() {
		app_preferences = PreferenceManager.getDefaultSharedPreferences(context);
		editor = app_preferences.edit();

		try {
			// Dismisses a spinner left by an earlier run so that dialogs do not stack up.
			if (progressDialog!=null) progressDialog.dismiss();
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(context.getString(R.string.dialog_wait_please));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The user can dismiss the spinner with the back button, but no cancel listener is
			// set, so the request keeps running.
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);

			if (progressDialog!=null) {
				progressDialog.show();
			}
		}
		catch (Exception ex) {
			// A failure to build or show the dialog is only printed, so the request still runs,
			// just without a spinner.
			ex.printStackTrace();
		}
	}

	@Override
	protected String doInBackground(String... params) {
		StringBuilder sb = new StringBuilder();
		URL url = null;
		HttpURLConnection urlConnection = null;

		try {

			url = new URL(urlEndPoint);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			// A 3xx reply is not followed, so its status is not 200 and the response stays null.
			urlConnection.setInstanceFollowRedirects(false);
			urlConnection.setRequestMethod("POST");
			urlConnection.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			urlConnection.setUseCaches (false);


			// A connect that takes longer than 1000 ms throws a SocketTimeoutException, an
			// IOException, so the task yields null.
			urlConnection.setConnectTimeout(1000);

			DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());

			JSONObject data = new JSONObject();
			data.put("Token", params[0]);

			// the stored value is read but the full list is always requested
			app_preferences.getString("lastupdatedCategorias", "");
			// JSONObject.NULL is serialised as the JSON literal null, so the key is still present
			// in the body rather than omitted.
			data.put("LastUpdated", JSONObject.NULL);
			if (Constant.DEBUG) {
				Log.i(TAG, "Token: <hidden>");
				Log.i(TAG, "LastUpdated: ");
			}
			// The body is a single UTF-8 JSON object carrying the Token and LastUpdated keys.
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
			writer.write(data.toString());
			writer.close();

			wr.flush();
			wr.close();

			String response = null;
			// Any status other than 200 leaves response null, and ProcessResponse then returns
			// null without touching the database.
			if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				BufferedReader reader = new BufferedReader( new InputStreamReader(urlConnection.getInputStream(), "utf-8") );
				String line = "";
				while ((line = reader.readLine()) != null) {
					// Each line gets a trailing newline; JSON parsing ignores that whitespace.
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
			// Runs on both the success path and every failure path, releasing the connection after
			// the body has been read or the request has failed.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(String response) {
		super.onPostExecute(response);

		try {
			if (progressDialog!=null && progressDialog.isShowing())
				progressDialog.dismiss();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
		// Receives "Ok" only when the server reported Ok and every fare was stored; every other
		// case arrives as null.
		delegateGetCurrentFares.finishedGetCurrentFares(response);
	}

	/**
	 * Returns "Ok" only when Status equals "Ok" exactly, since the comparison is case-sensitive. A
	 * null response or any other status gives null, and a body without Status makes getString
	 * throw a JSONException that doInBackground turns into null.
	 */
	private String ProcessResponse(String response)
			throws IllegalStateException, IOException, JSONException, NoSuchAlgorithmException {
		String ret = null;

		if (Constant.DEBUG) Log.i(TAG, "RESPONSE CURRENT FARES: " + response);

		if (response != null) {
			JSONObject json = new JSONObject(response);

			// getString throws rather than returning null when the key is missing, so the Ok check
			// below decides the outcome.
			if (json.getString("Status") != null) {
				if (json.getString("Status").equals("Ok")) {
					ret = json.getString("Status");
					JSONArray lst = json.getJSONArray("List");

					if (lst.length() > 0) {

						// initializeInstance is called before every getInstance, and the database
						// is opened only when dbOpen reports it closed.
						DBAdapter.initializeInstance(context);
						mDBAdapter = DBAdapter.getInstance();

						if (!mDBAdapter.dbOpen)
							mDBAdapter.openDatabase();

						// clearTableCurrentFares runs before the loop, so the inserts below
						// replace what was stored rather than adding to it.
						mDBAdapter.clearTableCurrentFares();

						for (int i = 0; i < lst.length(); i++){
							JSONObject fare = lst.getJSONObject(i);

							String fareid = fare.getString("Codigo");
							// getString turns a JSON null into the text "null", so both that text
							// and null become an empty string. A missing key still throws a
							// JSONException, which ends the loop, and the task result becomes
							// null.
							if (fareid ==null || fareid.equals("null")) fareid = "";

							String dtorder = fare.getString("DataPedido");
							if (dtorder ==null || dtorder.equals("null")) dtorder = "";

							String dtreserve = fare.getString("DataReserva");
							if (dtreserve ==null || dtreserve.equals("null")) dtreserve = "";

							String resstate = fare.getString("EstadoReserva");
							if (resstate ==null || resstate.equals("null")) resstate = "";

							String drvstate = fare.getString("EstadoMotorista");
							if (drvstate ==null || drvstate.equals("null")) drvstate = "";

							String estado = fare.getString("Estado");
							if (estado ==null || estado.equals("null")) estado = "";

							String isreserve = fare.getString("IsReserva");
							if (isreserve ==null || isreserve.equals("null")) isreserve = "";

							String pickup = fare.getString("MoradaRecolha");
							if (pickup ==null || pickup.equals("null")) pickup = "";

							String pclat = fare.getString("LatitudeRecolha");
							if (pclat ==null || pclat.equals("null")) pclat = "";

							String pclng = fare.getString("LongitudeRecolha");
							if (pclng ==null || pclng.equals("null")) pclng = "";

							String destination = fare.getString("MoradaDestino");
							if (destination ==null || destination.equals("null")) destination = "";

							String dtlat = fare.getString("LatitudeDestino");
							if (dtlat ==null || dtlat.equals("null")) dtlat = "";

							String dtlng = fare.getString("LongitudeDestino");
							if (dtlng ==null || dtlng.equals("null")) dtlng = "";

							String brand = fare.getString("MarcaViatura");
							if (brand ==null || brand.equals("null")) brand = "";

							String model = fare.getString("ModeloViatura");
							if (model ==null || model.equals("null")) model = "";

							String matric = fare.getString("MatriculaViatura");
							if (matric ==null || matric.equals("null")) matric = "";

							String drivername = fare.getString("NomeCondutor");
							if (drivername ==null || drivername.equals("null")) drivername = "";

							String drivercontact = fare.getString("ContactoCondutor");
							if (drivercontact ==null || drivercontact.equals("null")) drivercontact = "";

							if (Constant.DEBUG) {
								Log.i(TAG, "INSERT CURRENT FARE: " + fareid);
								Log.i(TAG, "MODEL: " + model);
							}
							// The arguments follow insertCurrentFare's parameter order, not the
							// read order above: drvstate, estado, resstate, and the two addresses
							// come before all four coordinates.
							mDBAdapter
									.insertCurrentFare(fareid, dtorder, dtreserve, drvstate, estado, resstate, isreserve,
											pickup, destination, pclat, pclng, dtlat, dtlng, brand, model, matric, drivername, drivercontact);
						}
						mDBAdapter.closeDatabase();
					} else {
						// An Ok reply with an empty List still calls clearTableCurrentFares, the
						// same step the non-empty branch takes before inserting, so nothing is
						// written after it.
						DBAdapter.initializeInstance(context);
						mDBAdapter = DBAdapter.getInstance();

						if (!mDBAdapter.dbOpen)
							mDBAdapter.openDatabase();

						mDBAdapter.clearTableCurrentFares();
						mDBAdapter.closeDatabase();
					}

				}
			}
		}
		return ret;
	}

}

/*
 * Shows the user's current trips or reservations as a list, chosen by the boolean
 * "currentreservations" argument read in onCreateView. That method sets the title and empty-list
 * text for the mode, then calls getCurrentTripsReservations, which runs NvTaxiGetCurrentFares with
 * the stored token and registers this fragment as its delegate. When finishedGetCurrentFares gets
 * an "Ok" status, getCurrentFares reads every row from the DBAdapter cursor and keeps only rows
 * whose isreservation column matches the mode. It turns those rows into CurrentFaresList objects
 * and binds them through MyAdapter, which converts each row's state value into a localized label.
 * The refresh menu item repeats the same request-then-reload cycle.
 */
package com.alletec.eurotaxi;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.google.android.gms.analytics.Tracker;
import com.alletec.eurotaxi.interfaces.NvTaxiCurrentInterface;
import com.alletec.eurotaxi.webservices.NvTaxiGetCurrentFares;

import java.util.ArrayList;

public class GetCurrentFaresFragment extends Fragment implements NvTaxiCurrentInterface{
	/**
	 * Offset from Menu.FIRST; used as both id and order of the refresh item added in
	 * onPrepareOptionsMenu, and matched in onOptionsItemSelected.
	 */
	private static final int MENU_ITEM_REFRESH = Menu.FIRST + 103;
	
	private View rootView;
	private DBAdapter mDBAdapter;
	/**
	 * Apart from TAG, these scratch fields hold the cursor row being read; each matching row
	 * overwrites them, and only the CurrentFaresList built from them is kept.
	 */
	private String TAG = "GET CURRENT FARES", driverNameTxt, driverContactTxt, fareId, pickupPlace, dropoffPlace;
	private String pickupLatitude, pickupLongitude, dropoffLatitude, dropoffLongitude;
	private String dateRequest, dateReservation, driverState, reservationState;
	private String brand, model, licencePlate, isReservation, fareState;
	private boolean currentReservations;
	/**
	 * Raw state values compared case-sensitively with the reservationstate or driverstate column
	 * in MyAdapter.getView to pick a translated label; STATE_CONFIRMED is checked for reservations
	 * only.
	 */
	private String STATE_PENDING = "pendente";
	private String STATE_STARTED = "iniciada";
	private String STATE_PICKUP_PLACE = "local_recolha";
	private String STATE_EXECUTING = "execucao";
	private String STATE_DROPOFF_PLACE = "local_destino";
	private String STATE_CONCLUDED = "concluida";
	private String STATE_CANCEL = "cancelada";
	private String STATE_CONFIRMED = "confirmada";
	
	/**
	 * The same list object is passed to every MyAdapter, so clearing or filling it changes what
	 * the bound adapter reports.
	 */
	private ArrayList<CurrentFaresList> fareArrayList;
	private AppCompatTextView pickupAddress, destinationAddress, driverName, driverContact, vehicleBrand, vehicleModel, requestDate, noFaresTxt;
	private ListView listFares;
	private Cursor mItemCursor;
	private MyAdapter cursorAdapter;
	
	private Tracker mTracker;
	private SharedPreferences app_preferences;
	private SharedPreferences.Editor editor;
	private String userToken;
	
	/**
	 * Caches a row's text views; stored as the row view's tag so recycled rows skip the
	 * findViewById lookups.
	 */
	public static class ViewHolder {
	    AppCompatTextView name, contact, brand, licencePlate, pickupPlace, dropoffPlace, date, state;
		AppCompatTextView fareState;
	}	
	
	/**
	 * Retaining the instance keeps this fragment object across configuration changes, and enabling
	 * the options menu makes onPrepareOptionsMenu run for it.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.currentfares_fragment, container, false);
		setRetainInstance(true);
		setHasOptionsMenu(true);
		
		// getSupportActionBar returns null when the activity has no action bar; the catch lets the
		// view still be built.
		try {
			((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		
		try {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		// Requires an arguments bundle; a missing key yields false, which selects trips mode.
		currentReservations = getArguments().getBoolean("currentreservations");
		try {
			if(currentReservations){
				getActivity().setTitle(getResources().getString(R.string.menu_reservations));
			}else {
				getActivity().setTitle(getResources().getString(R.string.menu_trips));
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

		mTracker = ((MyApplication) getActivity().getApplication()).getDefaultTracker();

		// The shared adapter is initialized with the activity before the instance is fetched.
		DBAdapter.initializeInstance(getActivity());
		mDBAdapter = DBAdapter.getInstance();
		
		app_preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		editor = app_preferences.edit();
		// Falls back to an empty string when no token is stored; the value is passed as-is to the
		// request.
		userToken = app_preferences.getString("token", "");
		
		fareArrayList = new ArrayList<CurrentFaresList>();
		
		noFaresTxt = (AppCompatTextView) rootView.findViewById(R.id.noFares);
		// Stays visible until getCurrentFares finds at least one row of the current mode.
		noFaresTxt.setVisibility(View.VISIBLE);
		
		if(currentReservations){
			noFaresTxt.setText(getResources().getString(R.string.no_reservations));
		}else{
			noFaresTxt.setText(getResources().getString(R.string.no_trips));
		}
		
		// The request starts right away; the list stays empty until finishedGetCurrentFares
		// reloads it.
		getCurrentTripsReservations();
		
		return rootView;
	}

	
	/**
	 * Builds a new NvTaxiGetCurrentFares on each call, sets this fragment as its delegate and runs
	 * it with the token; its result arrives in finishedGetCurrentFares.
	 */
	public void getCurrentTripsReservations(){
		NvTaxiGetCurrentFares mNvTaxiGetCurrentFares = new NvTaxiGetCurrentFares(getActivity());
		mNvTaxiGetCurrentFares.delegateGetCurrentFares = this;
		mNvTaxiGetCurrentFares.execute(userToken);
	}

	/**
	 * Only a status equal to "Ok" in any letter case reloads the list; any other non-null status
	 * leaves the screen unchanged, and null shows an error toast.
	 */
	@Override
	public void finishedGetCurrentFares(String status) {
		if(Constant.DEBUG){
			Log.i(TAG, "FINISHED GET CURRENT FARES STATUS: " + status);
		}

		if(status != null){
			if(status.equalsIgnoreCase("Ok")){
				getCurrentFares();
			}//End status is OK
		}else{
			// The application context, since the user may have left the list and getActivity() be null.
			Toast.makeText(MyApplication.getAppContext(), MyApplication.getAppContext().getResources().getString(R.string.error_ask_request_fare), Toast.LENGTH_LONG).show();
		}
	} //END finishedGetCurrentFares
	
	/**
	 * Rebuilds fareArrayList from the local database and binds a fresh MyAdapter; a
	 * NullPointerException anywhere in the load is caught, leaving what has been built so far.
	 */
	public void getCurrentFares(){
		if(Constant.DEBUG){
			Log.i(TAG, "GET ALL CURRENT FARES");
		}
		try {
		//CLEAR FIELDS
		if (fareArrayList != null) {
			fareArrayList.clear();
		}// End check currentfaresarraylist
		
		listFares = (ListView) rootView.findViewById(android.R.id.list);
		mItemCursor = mDBAdapter.getAllCurrentFares();
		
		if(Constant.DEBUG){
			Log.i(TAG, "FARE COUNT: " + mItemCursor.getCount());
		}
		
		if (mItemCursor != null && mItemCursor.getCount() > 0) {
			// Shown until a matching row hides it, since an earlier load may have hidden it.
			noFaresTxt.setVisibility(View.VISIBLE);
			mItemCursor.moveToFirst();

			while (!mItemCursor.isAfterLast()) {
				// Example: in reservations mode the check string is "true", so a row whose
				// isreservation is "false" is skipped; the comparison is exact and case-sensitive.
				isReservation = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("isreservation"));
				String isReservationCheck;
				if(currentReservations){
					isReservationCheck = "true";
				}else {
					isReservationCheck = "false";
				}
				
				if(isReservation.equals(isReservationCheck)){
					noFaresTxt.setVisibility(View.GONE);
					
					// All columns are read as strings; getColumnIndexOrThrow throws
					// IllegalArgumentException if a column is absent.
					driverNameTxt = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("name"));
					driverContactTxt = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("contact"));
					fareId = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("fareid"));
					fareState = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("farestate"));
					pickupPlace = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("pickupplace"));
					dropoffPlace = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("dropoffplace"));
					pickupLatitude = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("pickuplatitude"));
					pickupLongitude = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("pickuplongitude"));
					dropoffLatitude = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("dropofflatitude"));
					dropoffLongitude = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("dropofflongitude"));
					dateRequest = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("daterequest"));
					dateReservation = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("datereservation"));
					brand = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("brand"));
					model = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("model"));
					licencePlate = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("licenceplate"));
					reservationState = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("reservationstate"));
					driverState = mItemCursor.getString(mItemCursor.getColumnIndexOrThrow("driverstate"));
					if(Constant.DEBUG){
						Log.i(TAG, "DRIVER NAME: " + driverNameTxt);
						Log.i(TAG, "DRIVER CONTACT: " + driverContactTxt);
						Log.i(TAG, "FAREID: " + fareId);
						Log.i(TAG, "FARE STATE: " + fareState);
						Log.i(TAG, "PICKUP PLACE: " + pickupPlace);
						Log.i(TAG, "DROPOFF PLACE: " + dropoffPlace);
						Log.i(TAG, "PICKUP LATITUDE: " + pickupLatitude);
						Log.i(TAG, "PICKUP LONGITUDE: " + pickupLongitude);
						Log.i(TAG, "DROPOFF LATITUDE: " + dropoffLatitude);
						Log.i(TAG, "DROPOFF LONGITUDE: " + dropoffLongitude);
						Log.i(TAG, "DATE REQUEST: " + dateRequest);
						Log.i(TAG, "DATE RESERVATION: " + dateReservation);
						Log.i(TAG, "BRAND: " + brand);
						Log.i(TAG, "MODEL: " + model);
						Log.i(TAG, "LICENCE PLATE: " + licencePlate);
						Log.i(TAG, "IS RESERVATION: " + isReservation);
						Log.i(TAG, "RESERVATION STATE: " + reservationState);
						Log.i(TAG, "DRIVER STATE: " + driverState);
					}
					// Coordinates are parsed to doubles here; a null value throws
					// NullPointerException, which ends the load in the catch below, while a
					// non-numeric value throws NumberFormatException, which that catch does not
					// handle.
					fareArrayList.add(new CurrentFaresList(driverNameTxt, driverContactTxt, pickupPlace, dropoffPlace, Double.parseDouble(pickupLatitude), Double.parseDouble(pickupLongitude), Double.parseDouble(dropoffLatitude), Double.parseDouble(dropoffLongitude), brand, model, licencePlate, fareId, dateRequest, dateReservation, fareState, driverState, reservationState, isReservation));
				}// End isReservation
				mItemCursor.moveToNext();
			} // end while
			// Every needed value has been copied into fareArrayList, so the cursor can be closed
			// before binding.
			mItemCursor.close();


			// A new adapter is made on each load but wraps the same fareArrayList; getActivity()
			// must be non-null here, as the constructor asks it for the inflater.
			cursorAdapter = new MyAdapter(getActivity(), fareArrayList);
			listFares.setAdapter(cursorAdapter);
			listFares.setDividerHeight(2);
			cursorAdapter.notifyDataSetChanged();
			
		}else{
			// Reached when the query returned no rows at all, so the empty-list text is shown.
			noFaresTxt.setVisibility(View.VISIBLE);
			mItemCursor.close();
		}}catch (NullPointerException e) {
			e.printStackTrace();
		}
	}//END get current fares
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Expects the hosting menu to already contain action_fare and action_rating; findItem
		// returns null otherwise.
		menu.findItem(R.id.action_fare).setVisible(true);
		menu.findItem(R.id.action_rating).setVisible(false);
		// The check keeps the refresh item from being added again each time the menu is prepared.
		if (menu.findItem(MENU_ITEM_REFRESH) == null) {
			MenuItem item = menu.add(Menu.NONE, MENU_ITEM_REFRESH, MENU_ITEM_REFRESH, "Refresh");
			item.setIcon(R.mipmap.ic_action_refresh);
			item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}//END prepare options

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Other item ids return false so the activity or other fragments can handle them.
		switch (item.getItemId()) {
		case MENU_ITEM_REFRESH:
			getCurrentTripsReservations();
			return true;
		default:
			return false;
		}
	}// END option selected
	
	@Override
    public void onResume() {
        super.onResume();
        if(Constant.DEBUG){
        	Log.i(TAG, "ON RESUME");
    	} 
	}//END on resume

	/**
	 * List adapter over the CurrentFaresList entries; the item id is simply the row position.
	 */
	public class MyAdapter extends BaseAdapter {

		private Cursor cursor;
		private int layout;
		Context context;
		private ArrayList<CurrentFaresList> data;
		LayoutInflater inflater;

		
		public MyAdapter(Context context, ArrayList<CurrentFaresList> data) {
			super();
			this.context = context;
			this.data = data;
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public CurrentFaresList getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
	    public void notifyDataSetChanged() {
	        super.notifyDataSetChanged();
	    }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			
            // A ViewHolder keeps references to children views to avoid unneccessary calls
            // to findViewById() on each row.
            if (convertView == null) {
                // Inflated with no parent, so the row's root layout parameters are not applied
                // from the ListView.
                convertView = inflater.inflate(R.layout.current_fares_list_item, null);

                holder = new ViewHolder();
                holder.name = (AppCompatTextView) convertView.findViewById(R.id.driverName);
                holder.contact = (AppCompatTextView) convertView.findViewById(R.id.driverContact);
                holder.brand = (AppCompatTextView) convertView.findViewById(R.id.vehicleBrand);
    			holder.licencePlate = (AppCompatTextView) convertView.findViewById(R.id.vehicleLicencePlate);
    			holder.pickupPlace = (AppCompatTextView) convertView.findViewById(R.id.pickupPlace);
    			holder.dropoffPlace = (AppCompatTextView) convertView.findViewById(R.id.dropoffPlace);
    			holder.date = (AppCompatTextView) convertView.findViewById(R.id.request);
    			holder.state = (AppCompatTextView) convertView.findViewById(R.id.state);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextViews.
                holder = (ViewHolder) convertView.getTag();
            }
            
            // Recycled rows may have had these views hidden for a previous entry, so each is made
            // visible again before the checks below.
            holder.brand.setVisibility(View.VISIBLE);
            holder.licencePlate.setVisibility(View.VISIBLE);
            holder.name.setVisibility(View.VISIBLE);
            holder.contact.setVisibility(View.VISIBLE);
            
            // An empty driver name or licence plate shows the to_be_assigned text, while an empty
            // contact or brand hides that view; these getters must not return null.
            if(data.get(position).getDriverName().equals("")){
            	holder.name.setText(context.getResources().getString(R.string.to_be_assigned));
    		}
    		else{
    			holder.name.setText(data.get(position).getDriverName());
    		}
            
            if(data.get(position).getDriverContact().equals("")){
            	holder.contact.setVisibility(View.GONE);
    		}
    		else{
    			holder.contact.setText(data.get(position).getDriverContact());
    		}
            
            if(data.get(position).getBrand().equals("")){
    			holder.brand.setVisibility(View.GONE);
    		}else{
    			holder.brand.setText(data.get(position).getBrand());
    		}
    		
    		if(data.get(position).getLicencePlate().equals("")){
    			holder.licencePlate.setText(context.getResources().getString(R.string.to_be_assigned));
    		}else{
    			holder.licencePlate.setText(data.get(position).getLicencePlate());
    		}

            holder.pickupPlace.setText(data.get(position).getPickupPlace());
            holder.dropoffPlace.setText(data.get(position).getDropoffPlace());
            // A state matched by none of the checks below shows blank, not the recycled row's.
            holder.state.setText("");
            
            // Reservations show the reservation date and reservationstate; trips show the request
            // date and driverstate.
            if(data.get(position).getIsReservation().equals("true")){
                holder.date.setText(data.get(position).getDateReservation());
                //TRANSLATE ALL STATES
                try {
                	// Example: a reservationstate of "concluida" matches STATE_CONCLUDED and shows
                	// state_finished in upper case, using the default locale.
                	if(data.get(position).getReservationState().equals(STATE_PENDING)){
                		holder.state.setText(getActivity().getResources().getString(R.string.state_pending).toUpperCase());
                	}else if(data.get(position).getReservationState().equals(STATE_STARTED)){
                		holder.state.setText(getActivity().getResources().getString(R.string.state_started).toUpperCase());
                	}else if(data.get(position).getReservationState().equals(STATE_PICKUP_PLACE)){
                		holder.state.setText(getActivity().getResources().getString(R.string.state_pickup_place).toUpperCase());
                	}else if(data.get(position).getReservationState().equals(STATE_DROPOFF_PLACE)){
                		holder.state.setText(getActivity().getResources().getString(R.string.state_dropoff_place).toUpperCase());
                	}else if(data.get(position).getReservationState().equals(STATE_EXECUTING)){
                		holder.state.setText(getActivity().getResources().getString(R.string.state_executing).toUpperCase());
                	}else if(data.get(position).getReservationState().equals(STATE_CONCLUDED)){
                		holder.state.setText(getActivity().getResources().getString(R.string.state_finished).toUpperCase());
                	}else if(data.get(position).getReservationState().equals(STATE_CANCEL)){
                		holder.state.setText(getActivity().getResources().getString(R.string.state_canceled).toUpperCase());
                	}else if(data.get(position).getReservationState().equals(STATE_CONFIRMED)){
                		holder.state.setText(getActivity().getResources().getString(R.string.state_confirmed).toUpperCase());
                	}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
            }else{
            	holder.date.setText(data.get(position).getDateRequest());
            	//TRANSLATE ALL STATES
            	try {
            		// Trips have no branch for STATE_CONFIRMED, so a "confirmada" driver state
            		// shows blank.
            		if(data.get(position).getDriverState().equals(STATE_PENDING)){
            			holder.state.setText(getActivity().getResources().getString(R.string.state_pending).toUpperCase());
            		}else if(data.get(position).getDriverState().equals(STATE_STARTED)){
            			holder.state.setText(getActivity().getResources().getString(R.string.state_started).toUpperCase());
            		}else if(data.get(position).getDriverState().equals(STATE_PICKUP_PLACE)){
            			holder.state.setText(getActivity().getResources().getString(R.string.state_pickup_place).toUpperCase());
            		}else if(data.get(position).getDriverState().equals(STATE_DROPOFF_PLACE)){
            			holder.state.setText(getActivity().getResources().getString(R.string.state_dropoff_place).toUpperCase());
            		}else if(data.get(position).getDriverState().equals(STATE_EXECUTING)){
            			holder.state.setText(getActivity().getResources().getString(R.string.state_executing).toUpperCase());
            		}else if(data.get(position).getDriverState().equals(STATE_CONCLUDED)){
            			holder.state.setText(getActivity().getResources().getString(R.string.state_finished).toUpperCase());
            		}else if(data.get(position).getDriverState().equals(STATE_CANCEL)){
            			holder.state.setText(getActivity().getResources().getString(R.string.state_canceled).toUpperCase());
            		}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
            }
			return convertView;
		} // END getView
		
	} // END MyAdapter 
	
}

package com.alletec.eurotaxi.adapters;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.alletec.eurotaxi.Constant;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Places suggestions for the text typed into an AutoCompleteTextView, limited to the given bounds.
 * Searching is off until doSearch(true); while it is off, filtering gives no suggestions, so text
 * set by code does not open the list. Places must be initialized before this adapter is made.
 */
public class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {

    private static final String TAG = "PlaceAutocomplete";

    /** Longest wait, in seconds, for one Places query. */
    private static final long QUERY_TIMEOUT = 30;

    private final PlacesClient placesClient;
    private final LatLngBounds bounds;
    private final AutocompleteSessionToken sessionToken;
    private final Filter filter;
    private volatile boolean searching;

    public PlaceAutocompleteAdapter(Context context, LatLngBounds bounds) {
        super(context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1);
        this.bounds = bounds;
        placesClient = Places.createClient(context);
        sessionToken = AutocompleteSessionToken.newInstance();
        filter = new PlacesFilter();
    }

    /**
     * The token of this adapter's Places session: the queries use it, and the caller passes it to
     * the fetch of the chosen place.
     */
    public AutocompleteSessionToken getSessionToken() {
        return sessionToken;
    }

    /** Switches searching on or off; from names the caller in the debug log. */
    public void doSearch(boolean search, String from) {
        if (Constant.DEBUG) {Log.i(TAG, "DO SEARCH " + search + " FROM " + from);}
        searching = search;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        TextView text = (TextView) row.findViewById(android.R.id.text1);
        text.setText(getItem(position).getFullText(null));
        return row;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Asks Places for the suggestions of one query and waits for the answer; Filter runs this on
     * its worker thread. Any failure gives an empty list.
     */
    private List<AutocompletePrediction> getAutocomplete(String query) {
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setLocationRestriction(RectangularBounds.newInstance(bounds))
                .setSessionToken(sessionToken)
                .setQuery(query)
                .build();
        Task<FindAutocompletePredictionsResponse> task = placesClient.findAutocompletePredictions(request);
        try {
            // Tasks.await may not run on the main thread, where a host without filter threads
            // (Robolectric) filters; a task already done is read directly.
            FindAutocompletePredictionsResponse response = task.isComplete()
                    ? task.getResult() : Tasks.await(task, QUERY_TIMEOUT, TimeUnit.SECONDS);
            List<AutocompletePrediction> predictions = response.getAutocompletePredictions();
            if (Constant.DEBUG) {Log.i(TAG, "QUERY " + query + ": " + predictions.size() + " PREDICTIONS");}
            return predictions;
        } catch (Exception e) {
            if (Constant.DEBUG) {Log.e(TAG, "QUERY " + query + " FAILED", e);}
            return new ArrayList<>();
        }
    }

    /** Filters by asking Places; the list shows each prediction's full text. */
    private class PlacesFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<AutocompletePrediction> found = (searching && constraint != null)
                    ? getAutocomplete(constraint.toString()) : new ArrayList<AutocompletePrediction>();
            FilterResults results = new FilterResults();
            results.values = found;
            results.count = found.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            setNotifyOnChange(false);
            clear();
            addAll((List<AutocompletePrediction>) results.values);
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        @Override
        public CharSequence convertResultToString(Object result) {
            if (result instanceof AutocompletePrediction) {
                return ((AutocompletePrediction) result).getFullText(null);
            }
            return super.convertResultToString(result);
        }
    }
}

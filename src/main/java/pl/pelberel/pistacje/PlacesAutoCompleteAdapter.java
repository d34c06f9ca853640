/*
 * Supplies Places autocomplete predictions to a dropdown, with an optional current-location row
 * first and an attribution row last. Filtering runs on the Filter's worker thread: it queries
 * Places.GeoDataApi synchronously, freezes the returned buffer into a list and hands it to
 * publishResults, which stores it in mResultList. getCount, getItem, getView and isEnabled all
 * share one row layout: [current location if available], the predictions, then one attribution row
 * whose text is hidden and image shown. The API client must be set and connected before filtering
 * returns any results.
 */
package pl.pelberel.pistacje;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PlacesAutoCompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {
    private GoogleApiClient mGoogleApiClient;
    /**
     * Frozen predictions from the last successful query; stays null until then and is not replaced
     * by empty or failed queries.
     */
    private ArrayList<AutocompletePrediction> mResultList;
    private boolean currentLocationAvailable = false;
    private AutocompleteFilter mAutocompleteFilter;
    /**
     * Placeholder item for the attribution row and for getItem calls made before any results
     * exist.
     */
    private StaticPrediction emptyPrediction;
    private StaticPrediction currentLocationPrediction;
    private static String currentLocationString = null;
    /**
     * One shared span instance, passed to getFullText so matched parts of a prediction render
     * bold.
     */
    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    public PlacesAutoCompleteAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);

        if (currentLocationString == null)
            currentLocationString = context.getString(R.string.current_location);

        // Restricts predictions to cities.
        mAutocompleteFilter = new AutocompleteFilter.Builder()
                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES)
                .build();

        emptyPrediction = new StaticPrediction("");
        currentLocationPrediction = new StaticPrediction(currentLocationString);
    }

    @Override
    public int getCount() {
        // Example: 3 predictions with current location gives 5 rows, 0 current location, 1..3
        // predictions, 4 attribution; without location it gives 4 rows, and no predictions give 0
        // rows, hiding the dropdown.
        if (mResultList != null) {
            int extra = mResultList.size();

            if (extra == 0)
                return 0;

            if (currentLocationAvailable)
                extra += 1;

            return extra + 1;
        } else {
            return 0;
        }
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        if (mResultList == null)
            return emptyPrediction;

        // Shifting by one lets the remaining positions index mResultList directly.
        if (currentLocationAvailable) {
            if (position == 0) {
                return currentLocationPrediction;
            }
            position -= 1;
        }
        // The position one past the last prediction is the attribution row.
        return position == mResultList.size() ? emptyPrediction : mResultList.get(position);
    }

    @Override
    public Filter getFilter() {
        // A new Filter object is created on each call.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();

                if (constraint != null) {
                    ArrayList<AutocompletePrediction> results = null;

                    if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
                        // An empty constraint or the current-location label sends no query,
                        // leaving results null and the count zero.
                        if (!constraint.equals(currentLocationString) && !constraint.toString().isEmpty()) {
                            PendingResult<AutocompletePredictionBuffer> pendingResult =
                                    Places.GeoDataApi.getAutocompletePredictions(mGoogleApiClient, constraint.toString(),
                                            App.PolandBounds, mAutocompleteFilter);


                            // await blocks the filtering thread for up to 20 seconds, never the UI
                            // thread.
                            AutocompletePredictionBuffer autocompletePredictions = pendingResult.await(20, TimeUnit.SECONDS);

                            final Status status = autocompletePredictions.getStatus();

                            if (!status.isSuccess()) {
                                Log.e("PlacesAutoComplete", "Error getting results: " + status.toString());
                                // A failed buffer is released so its data is not kept.
                                autocompletePredictions.release();
                            } else {
                                // Copies the predictions into a plain list and closes the buffer,
                                // so the list stays usable after this method.
                                results = DataBufferUtils.freezeAndClose(autocompletePredictions);
                            }
                        }
                    } else {
                        Log.e("PlacesAutoComplete", "Google API client not connected");
                    }

                    if (results != null) {
                        filterResults.values = results;
                        filterResults.count = results.size();
                    }
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults results) {
                // Only a non-empty result replaces mResultList; otherwise the old list stays and
                // the adapter is only invalidated.
                if (results != null && results.count > 0 && results.values instanceof ArrayList) {
                    mResultList = (ArrayList<AutocompletePrediction>)results.values;

                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof AutocompletePrediction) {
                    // This is the text the field receives when a row is chosen; for the
                    // current-location row it is the label, which the text view then treats as no
                    // user content.
                    return ((AutocompletePrediction)resultValue).getFullText(null);
                } else {
                    return super.convertResultToString(resultValue);
                }
            }
        };
    }

    public void setCurrentLocationAvailable(boolean available) {
        // Only logs when called off the main thread; the flag is still set and the data change is
        // still notified.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Log.e("PlacesAutoComplete", "Called setCurrentLocationAvailable outside of UI Thread");
        }

        this.currentLocationAvailable = available;

        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates the row layout given to the constructor, so its root must be a
        // RelativeLayout containing both the text and the attribution views.
        RelativeLayout row = (RelativeLayout)super.getView(position, convertView, parent);

        TextView textView = (TextView)row.findViewById(R.id.autocomplete_result_text);
        ImageView imageView = (ImageView)row.findViewById(R.id.autocomplete_attribution);

        AutocompletePrediction item = getItem(position);

        textView.setText(item.getFullText(STYLE_BOLD));

        if (currentLocationAvailable && position == 0) {
            textView.setVisibility(View.VISIBLE);
            textView.setCompoundDrawablePadding(5);
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_location_grey600_18dp, 0, 0, 0);
            imageView.setVisibility(View.GONE);
        } else if ((currentLocationAvailable && position == mResultList.size()+1) || (!currentLocationAvailable && position == mResultList.size())) {
            textView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            imageView.setVisibility(View.GONE);
        }

        return row;
    }

    @Override
    public boolean isEnabled(int position) {
        // The attribution row is the only disabled row, so tapping it selects nothing.
        if (currentLocationAvailable) {
            return position != mResultList.size()+1;
        } else {
            return position != mResultList.size();
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Tells the list that some row, the attribution row, may be disabled, so isEnabled is
        // consulted.
        return false;
    }

    public void setGoogleApiClient(GoogleApiClient mGoogleApiClient) {
        this.mGoogleApiClient = mGoogleApiClient;
    }

    /**
     * Fixed-text prediction for the current-location and empty rows; every text getter returns the
     * same string and there is no place behind it.
     */
    private static final class StaticPrediction implements AutocompletePrediction {

        private String mContent;

        @Override
        public Object freeze() {
            return null;
        }

        public StaticPrediction(String text) {
            this.mContent = text;
        }

        @Override
        public CharSequence getFullText(@Nullable CharacterStyle characterStyle) {
            return mContent;
        }

        @Override
        public CharSequence getPrimaryText(@Nullable CharacterStyle characterStyle) {
            return mContent;
        }

        @Override
        public CharSequence getSecondaryText(@Nullable CharacterStyle characterStyle) {
            return "";
        }

        @Override
        public String getDescription() {
            return mContent;
        }

        @Override
        public List<? extends Substring> getMatchedSubstrings() {
            return null;
        }

        @Override
        public String getPlaceId() {
            // Null place id, so a caller taking an id from a chosen row gets null for these rows.
            return null;
        }

        @Override
        public List<Integer> getPlaceTypes() {
            return null;
        }

        @Override
        public boolean isDataValid() {
            return true;
        }
    }
}

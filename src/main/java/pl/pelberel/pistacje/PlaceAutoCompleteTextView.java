/*
 * An autocomplete field for choosing a place that can stand for the device's current location.
 * When location is available and the user has typed nothing of their own, it shows a fixed label
 * with a location icon and drops focus; gaining focus removes the label and starts filtering.
 * containsUserContent, recomputed on every text change, decides whether location updates may
 * overwrite the text. Suggestions come from a PlacesAutoCompleteAdapter, which needs a
 * GoogleApiClient passed through setGoogleApiClient and puts the current-location row first.
 */
package pl.pelberel.pistacje;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.google.android.gms.common.api.GoogleApiClient;

public class PlaceAutoCompleteTextView extends AutoCompleteTextView {
    private boolean currentLocationAvailable;
    /**
     * Static, so it is read once from the first context and shared by all instances; the adapter
     * keeps its own copy from the same resource.
     */
    private static String currentLocationString;
    private PlacesAutoCompleteAdapter adapter;
    private boolean containsUserContent = false;
    public PlaceAutoCompleteTextView(Context context) {
        super(context);
        init(context);
    }

    public PlaceAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlaceAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        adapter = new PlacesAutoCompleteAdapter(context, R.layout.autocomplete_list_item, R.id.autocomplete_result_text);

        setAdapter(adapter);

        if (currentLocationString == null)
            currentLocationString = context.getString(R.string.current_location);

        setOnItemClickListener(onItemClickListener);
    }

    /**
     * Forwards the flag to the adapter so its first row appears or disappears, and replaces the
     * text only when the user has typed nothing, so typed input is never overwritten.
     */
    public void setCurrentLocationAvailable(boolean isAvailable) {
        currentLocationAvailable = isAvailable;
        adapter.setCurrentLocationAvailable(isAvailable);

        if (!containsUserContent) {
            if (isAvailable) {
                useCurrentLocation();
            } else {
                useUserProvidedLocation();
            }
        }
    }

    @Override
    public boolean enoughToFilter() {
        // With location available, filtering runs even for short or empty text, so the dropdown
        // can offer the current-location row.
        return currentLocationAvailable || super.enoughToFilter();
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (focused) {
            if (!containsUserContent)
                useUserProvidedLocation();

            // Filters at once on the current text instead of waiting for the next keystroke.
            performFiltering(getText(), 0);
        }
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        // Text equal to the label counts as no user content, so setting the label programmatically
        // resets this flag too.
        containsUserContent = text.length() > 0 && !text.toString().equals(currentLocationString);
    }

    private void useCurrentLocation() {
        containsUserContent = false;
        setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_my_location_grey600_18dp, 0, 0, 0);
        setCompoundDrawablePadding(5);
        setText(currentLocationString);
        // The view is made unfocusable around clearFocus and then focusable again, so focus leaves
        // this field while later taps can still focus it and trigger onFocusChanged.
        setFocusable(false);
        setFocusableInTouchMode(false);
        clearFocus();
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    private void useUserProvidedLocation() {
        setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        // Only the label is cleared; text the user typed stays.
        if (getText().toString().equals(currentLocationString))
            setText("");
    }

    public boolean hasUserContent() {
        return this.containsUserContent;
    }

    public void setGoogleApiClient(GoogleApiClient mGoogleApiClient) {
        adapter.setGoogleApiClient(mGoogleApiClient);
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 is the adapter's current-location row only while location is available;
            // otherwise it is an ordinary prediction and nothing extra happens.
            if (position == 0 && currentLocationAvailable) {
                useCurrentLocation();
            }
        }
    };
}

/*
 * Draws fuel types as tiles in a four-column grid. setFuelTypes replaces every tile with one per
 * given type, labelled with its name and, when prices hold that type's id, a locale-formatted
 * price on a second line. Each tile is coloured through showTile, which subclasses override. A
 * click reaches the host activity as a "fuel" URI carrying the type id, but only if the activity
 * implements OnFragmentInteractionListener. setFuelTypes needs the grid that onCreateView creates.
 */
package pl.pelberel.pistacje;

import android.app.Activity;
import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Collection;

/**
 * Fuel types as tiles in their own colours, each with its price where one is given. A tile's tag
 * is its FuelType; a click on it is handed to the activity's OnFragmentInteractionListener.
 */
public class FuelsGridFragment extends Fragment implements View.OnClickListener {

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Stays null when the host activity doesn't implement the interface, and onClick then does
     * nothing.
     */
    private OnFragmentInteractionListener mListener;
    protected GridLayout mGrid;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mGrid = new GridLayout(getActivity());
        mGrid.setColumnCount(4);
        return mGrid;
    }

    public void setFuelTypes(Collection<FuelType> fuelTypes, FuelPrices prices) {
        mGrid.removeAllViews();
        // Uses the default locale with at least two fraction digits and at most three by default.
        // In an English locale 3 shows as "3.00" and 2.999 as "2.999"; a Polish locale writes a
        // comma instead of the dot.
        NumberFormat format = NumberFormat.getInstance();
        format.setMinimumFractionDigits(2);
        // Four columns of 66dp fit the narrowest grid, the fuel choice window's 264dp.
        int minWidth = getResources().getDimensionPixelSize(R.dimen.fuel_tile_min_width);
        int padding = getResources().getDimensionPixelSize(R.dimen.fuel_tile_padding);
        int margin = getResources().getDimensionPixelSize(R.dimen.fuel_tile_margin);
        for (FuelType fuelType : fuelTypes) {
            // prices may be null, as in the checkable grids, which gives tiles with names only.
            FuelPrice fuelPrice = prices == null ? null : prices.get(fuelType.id);
            TextView tile = new TextView(getActivity());
            // The FuelType itself is the tag, which showTile, onClick and the checkable subclass
            // all read back.
            tile.setTag(fuelType);
            tile.setText(fuelPrice == null ? fuelType.name : fuelType.name + "\n" + format.format(fuelPrice.price));
            tile.setGravity(Gravity.CENTER);
            tile.setMinWidth(minWidth);
            tile.setPadding(padding, padding, padding, padding);
            tile.setOnClickListener(this);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.setMargins(margin, margin, margin, margin);
            mGrid.addView(tile, params);
            // A new tile is never selected, so in a checkable grid every tile starts grey.
            showTile(tile);
        }
    }

    protected void showTile(TextView tile) {
        FuelType fuelType = (FuelType) tile.getTag();
        tile.setBackgroundColor(fuelType.backgroundColor);
        tile.setTextColor(fuelType.textColor);
    }

    @Override
    public void onClick(View tile) {
        if (mListener != null) {
            // A type id "ON" gives the opaque URI fuel:ON.
            mListener.onFragmentInteraction(Uri.fromParts("fuel", ((FuelType) tile.getTag()).id, null));
        }
    }
}

/*
 * Adds a checked state to the fuel tile grid, kept in each tile's selected flag. setFuelsCategory
 * fills the grid with every known fuel type of one category. A click toggles a tile, and
 * selectFuelType checks one from code. getSelectedFuelTypes reads the checked tiles back in grid
 * order.
 */
package pl.pelberel.pistacje;

import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Fuel tiles that a click checks and unchecks: a checked tile shows its fuel's colours, an
 * unchecked one is grey.
 */
public class CheckableFuelsGridFragment extends FuelsGridFragment {

    public void setFuelsCategory(FuelType.Category category) {
        ArrayList<FuelType> fuelTypes = new ArrayList<>();
        // The tiles follow the iteration order of the map's values. Prices are passed as null, so
        // these tiles show names only.
        for (FuelType fuelType : SearchService.getInstance().getAvailableFuelTypes().values()) {
            if (fuelType.category == category) {
                fuelTypes.add(fuelType);
            }
        }
        setFuelTypes(fuelTypes, null);
    }

    /**
     * Checks the tile of the fuel type with the same id.
     */
    public void selectFuelType(FuelType fuelType) {
        // findViewWithTag compares with equals, and FuelType equality is by id, so any instance
        // with that id finds the tile. A type from another category finds nothing and is ignored.
        View tile = mGrid.findViewWithTag(fuelType);
        if (tile != null) {
            tile.setSelected(true);
            showTile((TextView) tile);
        }
    }

    public Station.FuelTypes getSelectedFuelTypes() {
        Station.FuelTypes selected = new Station.FuelTypes();
        for (int i = 0; i < mGrid.getChildCount(); i++) {
            View tile = mGrid.getChildAt(i);
            if (tile.isSelected()) {
                selected.add((FuelType) tile.getTag());
            }
        }
        return selected;
    }

    @Override
    protected void showTile(TextView tile) {
        if (tile.isSelected()) {
            super.showTile(tile);
        } else {
            tile.setBackgroundColor(getResources().getColor(R.color.tile_unchecked_background));
            tile.setTextColor(getResources().getColor(R.color.tile_unchecked_text));
        }
    }

    @Override
    public void onClick(View tile) {
        // The flag is toggled before the redraw so that showTile sees the new state. The parent's
        // onClick still reports the click to a listening activity.
        tile.setSelected(!tile.isSelected());
        showTile((TextView) tile);
        super.onClick(tile);
    }
}

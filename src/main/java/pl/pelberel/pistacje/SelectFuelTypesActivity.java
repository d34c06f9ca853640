/*
 * Lets the user tick fuel types in three checkable grids, one per category, and returns the
 * combined selection to the calling activity. The ticks are restored in onCreate and saved in
 * onPause as JSON strings in a private preferences file, one key per category. The two button
 * handlers end the activity with or without a result.
 */
package pl.pelberel.pistacje;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;

import com.google.gson.Gson;

public class SelectFuelTypesActivity extends AppCompatActivity implements FuelsGridFragment.OnFragmentInteractionListener {

    private CheckableFuelsGridFragment fuelTypesGasoline;
    private CheckableFuelsGridFragment fuelTypesDiesel;
    private CheckableFuelsGridFragment fuelTypesOther;

    /**
     * Extra key under which the chosen types are returned as a parcelable ArrayList.
     */
    public static final String RESULT_FUEL_TYPES = "fuel_types";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate and setContentView, since window features cannot be
        // requested once the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE); // Ukryj tytuł komunikatu (okna) dialogowego
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_fuel_types);

        FragmentManager fragmentManager = getFragmentManager();

        // The fragments come from the layout, so they only exist after setContentView.
        fuelTypesGasoline = (CheckableFuelsGridFragment) fragmentManager.findFragmentById(R.id.fuel_types_gasoline);
        fuelTypesDiesel = (CheckableFuelsGridFragment) fragmentManager.findFragmentById(R.id.fuel_types_diesel);
        fuelTypesOther = (CheckableFuelsGridFragment) fragmentManager.findFragmentById(R.id.fuel_types_other);

        // Each grid gets its category before any saved selection is applied to it.
        fuelTypesGasoline.setFuelsCategory(FuelType.Category.Gasoline);
        fuelTypesDiesel.setFuelsCategory(FuelType.Category.Diesel);
        fuelTypesOther.setFuelsCategory(FuelType.Category.Other);

        // Przywróć stan
        SharedPreferences sharedPref = getSharedPreferences("pl.pelberel.pistacje.SAVED_FUEL_TYPES", MODE_PRIVATE);

        Gson gson = new Gson();
        Station.FuelTypes gasolineFuelTypes = gson.fromJson(sharedPref.getString("gasoline", ""), Station.FuelTypes.class);
        Station.FuelTypes dieselFuelTypes = gson.fromJson(sharedPref.getString("diesel", ""), Station.FuelTypes.class);
        Station.FuelTypes otherFuelTypes = gson.fromJson(sharedPref.getString("other", ""), Station.FuelTypes.class);

        // Restores only when all three keys parse to objects; if any one is missing, every grid
        // starts empty.
        if (gasolineFuelTypes != null && dieselFuelTypes != null && otherFuelTypes != null) {
            for (FuelType fuelType : gasolineFuelTypes) {
                fuelTypesGasoline.selectFuelType(fuelType);
            }

            for (FuelType fuelType : dieselFuelTypes) {
                fuelTypesDiesel.selectFuelType(fuelType);
            }

            for (FuelType fuelType : otherFuelTypes) {
                fuelTypesOther.selectFuelType(fuelType);
            }
        }
    }

    @Override
    protected void onPause() {
        // Zapisz stan

        SharedPreferences sharedPref = getSharedPreferences("pl.pelberel.pistacje.SAVED_FUEL_TYPES", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        Gson gson = new Gson();
        // onPause also runs after finish(), so the current ticks are saved even when the user
        // cancels.
        editor.putString("gasoline", gson.toJson(fuelTypesGasoline.getSelectedFuelTypes()));
        editor.putString("diesel", gson.toJson(fuelTypesDiesel.getSelectedFuelTypes()));
        editor.putString("other", gson.toJson(fuelTypesOther.getSelectedFuelTypes()));

        // apply() writes in the background without blocking the pause.
        editor.apply();

        super.onPause();
    }

    /**
     * Uses the View-parameter signature of a layout click handler; it returns no data.
     */
    public void cancelActivity(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    public void finishWithResult(View view) {
        Intent returnIntent = new Intent();

        // Merged in the order gasoline, diesel, other.
        Station.FuelTypes resultFuelTypes = new Station.FuelTypes();
        resultFuelTypes.addAll(fuelTypesGasoline.getSelectedFuelTypes());
        resultFuelTypes.addAll(fuelTypesDiesel.getSelectedFuelTypes());
        resultFuelTypes.addAll(fuelTypesOther.getSelectedFuelTypes());

        returnIntent.putParcelableArrayListExtra(RESULT_FUEL_TYPES, resultFuelTypes);

        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}

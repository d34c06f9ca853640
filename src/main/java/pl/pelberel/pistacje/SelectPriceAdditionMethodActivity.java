/*
 * Lets the user add fuel prices for the station passed in the launching intent, either by
 * photographing a price sign or by typing the prices in. The photo path hands off to
 * FuelPricePhotoManager, and the manual path starts EnterPrices with request code 2. Both outcomes
 * come back through onActivityResult, which uploads the photo or merges the typed prices into the
 * station, closes the screen and logs an analytics event.
 */
package pl.pelberel.pistacje;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.Map;

public class SelectPriceAdditionMethodActivity extends AppCompatActivity {
    private Station mStation;
    public static final String EXTRA_STATION = "pl.pelberel.pistacje.STATION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_price_addition_method);
        Intent i = getIntent();
        // Both button handlers and onActivityResult read this station, so the launching intent
        // must carry it under EXTRA_STATION.
        mStation = i.getParcelableExtra(EXTRA_STATION);
    }

    public void takeAPhoto(View view) {
        FuelPricePhotoManager.getInstance().takePhotoForStation(this, mStation.id);
    }

    public void enterManually(View view) {
        Intent i = new Intent(this, EnterPrices.class);
        i.putExtra(SelectPriceAdditionMethodActivity.EXTRA_STATION, mStation);
        // Request code 2 is the one onActivityResult treats as the manual-entry result.
        startActivityForResult(i, 2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 handles the photo result and request code 2 handles manual entry. Any
        // result other than RESULT_OK leaves this activity open so the user can choose again.
        switch (requestCode) {
            case 1: {
                if (resultCode == RESULT_OK) {
                    // Uploads the file the photo manager saved most recently. This branch finishes
                    // without setResult, so the caller receives the default canceled result.
                    SearchService.getInstance().uploadFuelPriceSignPhoto(mStation.id, FuelPricePhotoManager.getInstance().getRecentlySavedPath());
                    finish();
                    // finish() only schedules closing, so the analytics calls below still run.
                    Answers.getInstance().logCustom(
                            new CustomEvent("Added price")
                                    .putCustomAttribute("Method", "Photo")
                                    .putCustomAttribute("CompanyID", String.valueOf(mStation.company_id))
                    );
                    App.fbLogger.logEvent("added_price_photo");
                }
                break;
            } case 2: {
                if (resultCode == RESULT_OK) {
                    FuelPrices enteredPrices = data.getParcelableExtra(EnterPrices.RESULT_FUEL_PRICES);
                    if (enteredPrices != null) {
                        // Each entered price replaces the station's price for the same fuel key,
                        // and fuels missing from the result keep their old prices.
                        for (Map.Entry<String, FuelPrice> e : enteredPrices.entrySet()) {
                            mStation.fuels.put(e.getKey(), e.getValue());
                        }
                    }
                    // The updated station goes back to the caller under the same extra key it was
                    // sent with.
                    Intent result = new Intent();
                    result.putExtra(EXTRA_STATION, mStation);
                    setResult(RESULT_OK, result);
                    finish();
                    Answers.getInstance().logCustom(
                            new CustomEvent("Added price")
                                    .putCustomAttribute("Method", "Manual")
                                    .putCustomAttribute("CompanyID", String.valueOf(mStation.company_id))
                    );
                    App.fbLogger.logEvent("added_price_manual");
                }
                break;
            }
        }
    }
}

/*
 * Builds one row per fuel type of the station passed in the intent: a name label and a decimal
 * field tagged with the fuel type id. sendPrices finds the fields again by that tag and parses the
 * non-empty ones into FuelPrices. It uploads them for the station through SearchService in the
 * background. On an "ok" answer with no error it finishes and returns the prices as the result.
 * Fields left empty are not sent.
 */
package pl.pelberel.pistacje;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;

/**
 * Prices typed in for the fuel types of the station in SelectPriceAdditionMethodActivity.EXTRA_STATION.
 * Sent prices are returned under RESULT_FUEL_PRICES.
 */
public class EnterPrices extends AppCompatActivity {
    public static final String RESULT_FUEL_PRICES = "pl.pelberel.pistacje.FUEL_PRICES";

    private Station mStation;
    private LinearLayout mPricesContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_prices);

        // The caller must supply this extra; there is no fallback if it is missing.
        mStation = getIntent().getParcelableExtra(SelectPriceAdditionMethodActivity.EXTRA_STATION);
        setTitle(mStation.name);

        mPricesContainer = (LinearLayout) findViewById(R.id.prices_container);
        for (FuelType fuelType : mStation.fuel_types) {
            LinearLayout row = new LinearLayout(this);
            TextView label = new TextView(this);
            label.setText(fuelType.name);
            // setMinWidth takes pixels, so short fuel names still line the fields up in one
            // column.
            label.setMinWidth(160);
            EditText field = new EditText(this);
            // The tag is the id String, so findViewWithTag in sendPrices matches it by String
            // equality.
            field.setTag(fuelType.id);
            field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            // Polish keyboards give a comma as the decimal separator.
            field.setKeyListener(DigitsKeyListener.getInstance("0123456789.,"));
            row.addView(label);
            // Width 0 with weight 1 gives the field all the width the label leaves free.
            row.addView(field, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            mPricesContainer.addView(row);
        }
    }

    public void sendPrices(View view) {
        final FuelPrices prices = new FuelPrices();
        for (FuelType fuelType : mStation.fuel_types) {
            EditText field = (EditText) mPricesContainer.findViewWithTag(fuelType.id);
            // " 5,49 " becomes "5.49", which BigDecimal keeps as 5.49 with scale 2.
            String text = field.getText().toString().trim().replace(',', '.');
            if (!text.isEmpty()) {
                try {
                    // Input such as "1.2.3" or "." passes the key listener but fails BigDecimal.
                    // The field is flagged and nothing is sent, and any prices parsed before it
                    // are discarded with the local map.
                    prices.put(fuelType.id, new FuelPrice(new BigDecimal(text)));
                } catch (NumberFormatException e) {
                    field.setError(getString(R.string.invalid_price));
                    return;
                }
            }
        }

        new AsyncTask<Void, Void, SearchService.Response>() {
            @Override
            protected SearchService.Response doInBackground(Void... nothing) {
                return SearchService.getInstance().uploadFuelPrices(mStation.id, prices);
            }

            @Override
            protected void onPostExecute(SearchService.Response result) {
                // A null result means SearchService has already shown what went wrong.
                if (result == null) {
                    return;
                }
                if (result.status.toLowerCase().equals("ok") && result.error == null) {
                    Intent data = new Intent();
                    // The cast selects putExtra's Parcelable overload. FuelPrices is a
                    // LinkedHashMap and therefore Serializable too, so without the cast the call
                    // would be ambiguous.
                    data.putExtra(RESULT_FUEL_PRICES, (Parcelable) prices);
                    setResult(RESULT_OK, data);
                    finish();
                } else if (result.error != null) {
                    App.showLongErrorToast(result.error.message);
                }
            }
        }.execute();
    }
}

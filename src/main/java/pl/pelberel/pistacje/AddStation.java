/*
 * Collects a new station's name, company, descriptive location and checked fuel types, and sends
 * it through SearchService off the UI thread. The station is placed at the target of DisplayMap's
 * camera, so that map must exist when the user saves. onCreate gives each of the three
 * CheckableFuelsGridFragment grids one fuel category and fills the company spinner from a
 * background fetch. saveStation, which takes the clicked View, builds the Station from the form as
 * it stands at that moment. It closes the form only on an "ok" answer that carries no error.
 */
package pl.pelberel.pistacje;

import android.app.FragmentManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.List;

/**
 * Form for a new station at the map's current camera target.
 */
public class AddStation extends AppCompatActivity {
    private EditText mName;
    private EditText mDescriptiveLocation;
    private Spinner mCompany;
    private CheckableFuelsGridFragment[] mFuelTypes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_station);

        mName = (EditText) findViewById(R.id.station_name);
        mDescriptiveLocation = (EditText) findViewById(R.id.descriptive_location);
        mCompany = (Spinner) findViewById(R.id.station_company);

        FragmentManager fragmentManager = getFragmentManager();
        // saveStation walks this array in order, so the checked gasoline types are added before
        // diesel, and diesel before other. The indexes must match the setFuelsCategory calls
        // below.
        mFuelTypes = new CheckableFuelsGridFragment[]{
                (CheckableFuelsGridFragment) fragmentManager.findFragmentById(R.id.add_station_gasoline),
                (CheckableFuelsGridFragment) fragmentManager.findFragmentById(R.id.add_station_diesel),
                (CheckableFuelsGridFragment) fragmentManager.findFragmentById(R.id.add_station_other)};
        mFuelTypes[0].setFuelsCategory(FuelType.Category.Gasoline);
        mFuelTypes[1].setFuelsCategory(FuelType.Category.Diesel);
        mFuelTypes[2].setFuelsCategory(FuelType.Category.Other);

        // When the fetch returns null the spinner keeps no adapter and stays empty.
        new AsyncTask<Void, Void, List<Company>>() {
            @Override
            protected List<Company> doInBackground(Void... nothing) {
                return SearchService.getInstance().getListOfCompanies();
            }

            @Override
            protected void onPostExecute(List<Company> companies) {
                if (companies != null) {
                    ArrayAdapter<Company> adapter = new ArrayAdapter<>(AddStation.this, android.R.layout.simple_spinner_item, companies);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    mCompany.setAdapter(adapter);
                }
            }
        }.execute();
    }

    public void saveStation(View view) {
        Station station = new Station();
        station.name = mName.getText().toString().trim();
        Company company = (Company) mCompany.getSelectedItem();
        // getSelectedItem is null while the spinner has no adapter, for example after a failed
        // company fetch. The station is then sent with company id 0.
        station.company_id = company == null ? 0 : company.id;
        station.descriptive_location = mDescriptiveLocation.getText().toString().trim();
        // Reads the camera target live at save time, so the station lands wherever the map was
        // last left, not where it was when the form opened.
        station.location = DisplayMap.getInstance().mMap.getCameraPosition().target;
        station.fuel_types = new Station.FuelTypes();
        for (CheckableFuelsGridFragment fuelTypes : mFuelTypes) {
            station.fuel_types.addAll(fuelTypes.getSelectedFuelTypes());
        }

        new AsyncTask<Station, Void, SearchService.Response>() {
            @Override
            protected SearchService.Response doInBackground(Station... stations) {
                return SearchService.getInstance().addStation(stations[0]);
            }

            @Override
            protected void onPostExecute(SearchService.Response result) {
                // A null result means SearchService has already shown what went wrong.
                if (result == null) {
                    return;
                }
                // The status is compared case-insensitively, so "OK" also counts. A non-ok status
                // with no error object leaves the form open and shows no message.
                if (result.status.toLowerCase().equals("ok") && result.error == null) {
                    Toast.makeText(AddStation.this, R.string.station_added, Toast.LENGTH_SHORT).show();
                    finish();
                } else if (result.error != null) {
                    App.showLongErrorToast(result.error.message);
                }
            }
        }.execute(station);
    }
}

/*
 * Shows one station's name, company, location, opening hours, facilities and priced fuel tiles
 * inside DisplayMap. The close button casts the host activity to DisplayMap. displayStation looks
 * up the company and facility names through SearchService and fills views that onCreateView has
 * already inflated. It also keeps the station, which the add-prices button passes on to
 * SelectPriceAdditionMethodActivity.
 */
package pl.pelberel.pistacje;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Details of the station chosen on DisplayMap.
 */
public class DisplayStationFragment extends Fragment {
    private Station mStation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_display_station, container, false);

        view.findViewById(R.id.station_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DisplayMap) getActivity()).hideStationDetails();
            }
        });

        // DisplayMap's onActivityResult shows the station returned for request code 1.
        view.findViewById(R.id.station_add_prices).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SelectPriceAdditionMethodActivity.class);
                intent.putExtra(SelectPriceAdditionMethodActivity.EXTRA_STATION, mStation);
                // Started from the activity rather than the fragment, so the result goes to the
                // activity with request code 1 as given.
                getActivity().startActivityForResult(intent, 1);
            }
        });

        return view;
    }

    public void displayStation(Station station) {
        mStation = station;
        SearchService searchService = SearchService.getInstance();
        Company company = searchService.getCompanyByID(station.company_id);

        String facilities = "";
        // Facilities whose name lookup returns null are dropped. Known names are joined with ", ":
        // two known keys and one unknown give "A, B".
        for (String facility : station.facilities) {
            String facilityName = searchService.getFacilityName(facility);
            if (facilityName != null) {
                facilities += (facilities.isEmpty() ? "" : ", ") + facilityName;
            }
        }

        setText(R.id.station_name, station.name);
        setText(R.id.station_company, company == null ? "" : company.name);
        setText(R.id.station_location, station.descriptive_location);
        setText(R.id.station_opening_hours, station.opening_hours == null ? "" : station.opening_hours.toString());
        setText(R.id.station_facilities, facilities);

        ((FuelsGridFragment) getChildFragmentManager().findFragmentById(R.id.station_fuels))
                .setFuelTypes(station.fuel_types, station.fuels);
    }

    /**
     * getView is null before onCreateView and after the view is destroyed, so displayStation may
     * be called only while the view exists.
     */
    private void setText(int viewId, String text) {
        ((TextView) getView().findViewById(viewId)).setText(text);
    }
}

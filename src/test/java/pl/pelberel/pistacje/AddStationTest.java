/*
 * Robolectric tests that drive the add-station form through SearchService. Each test opens the
 * form from a loaded map's menu, waits for the company list, fills in the fields or leaves them
 * empty, clicks save and waits for a toast. The first test checks that the saved station turns up
 * in a nearest-stations search around the map centre with its company, fuels and latitude. The
 * second checks that a save without a name toasts the server's error and leaves the form open.
 */
package pl.pelberel.pistacje;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AddStationTest {

    private static AddStation openForm(DisplayMap map) throws Exception {
        shadowOf(map).clickMenuItem(R.id.action_add_station);
        // The shadow only records the started intent, so a new AddStation is built from it and
        // taken through its lifecycle here.
        final AddStation form = Robolectric.buildActivity(AddStation.class, shadowOf(map).getNextStartedActivity()).setup().get();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ((Spinner) form.findViewById(R.id.station_company)).getCount() > 0;
            }
        });
        return form;
    }

    private static void saveAndWaitForAnswer(final AddStation form) throws Exception {
        form.findViewById(R.id.save_station).performClick();
        TestSupport.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Any toast ends the wait, whether it reports success or an error; the tests then
                // check its text.
                return ShadowToast.getLatestToast() != null;
            }
        });
    }

    @Test
    public void aNewStationAtTheMapsCentreIsFoundByALaterSearch() throws Exception {
        DisplayMap map = TestSupport.loaded(TestSupport.search("Gdańsk", null));
        // Read before the form opens; AddStation saves this same camera target.
        LatLng centre = map.mMap.getCameraPosition().target;

        AddStation form = openForm(map);
        ((EditText) form.findViewById(R.id.station_name)).setText("Stacja testowa");
        Spinner companies = (Spinner) form.findViewById(R.id.station_company);
        // Index 1 needs at least two companies, while the wait in openForm only guarantees one.
        companies.setSelection(1);
        ((EditText) form.findViewById(R.id.descriptive_location)).setText("ul. Próbna 1, Gdańsk");
        // The tags are FuelType instances compared by id, so the instance from getFuelType finds
        // the tile among all three grids.
        form.getWindow().getDecorView().findViewWithTag(SearchService.getInstance().getFuelType("PB95")).performClick();
        form.getWindow().getDecorView().findViewWithTag(SearchService.getInstance().getFuelType("ON")).performClick();
        saveAndWaitForAnswer(form);

        assertEquals(form.getString(R.string.station_added), ShadowToast.getTextOfLatestToast());
        assertTrue(form.isFinishing());
        SearchService.NearestStationsParams params = new SearchService.NearestStationsParams();
        params.point = String.format(Locale.US, "%f,%f", centre.latitude, centre.longitude);
        params.radius = "1";
        Station added = null;
        // If several stations carry this name, the last one listed is kept.
        for (Station station : SearchService.getInstance().findNearestStations(params).stations.values()) {
            if (station.name.equals("Stacja testowa")) {
                added = station;
            }
        }
        assertEquals(((Company) companies.getSelectedItem()).id, added.company_id);
        // saveStation reads the gasoline grid before the diesel grid, which puts PB95 before ON
        // here.
        assertEquals("PB95,ON", added.fuel_types.toString());
        // 0.0001 degrees of latitude is about 11 metres.
        assertEquals(centre.latitude, added.location.latitude, 0.0001);
    }

    @Test
    public void aStationWithoutANameGetsTheServersErrorAndTheFormStays() throws Exception {
        AddStation form = openForm(TestSupport.loaded(TestSupport.search("Gdańsk", null)));
        saveAndWaitForAnswer(form);

        assertEquals("Podaj nazwę stacji", ShadowToast.getTextOfLatestToast());
        // saveStation's error branch shows result.error.message and doesn't call finish.
        assertFalse(form.isFinishing());
    }
}

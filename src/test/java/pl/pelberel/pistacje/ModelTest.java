/*
 * Tests round trips of Station and FuelType through a Parcel, the text produced by OpeningHours
 * for its accepted forms, and Station.minPrice under fuel filters.
 */
package pl.pelberel.pistacje;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    private static <T> T parcelled(Parcelable value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        // Flags 0 writes the plain form; the position is rewound to 0 so the creator reads from
        // the first byte written.
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    /**
     * fuelTypes is a comma-separated list of ids; prices come as id, price pairs, so an odd count
     * would throw at prices[i + 1].
     */
    private static Station station(String fuelTypes, String... prices) {
        SearchService searchService = SearchService.getInstance();
        Station station = new Station();
        station.id = 7;
        station.company_id = 3;
        station.name = "BP Kraków Opolska";
        station.descriptive_location = "ul. Opolska 45";
        station.location = new LatLng(50.089, 19.929);
        station.telephone = "+48 12 421 10 02";
        station.email = "stacja@example.pl";
        station.fuel_types = new Station.FuelTypes();
        for (String id : fuelTypes.split(",")) {
            station.fuel_types.add(searchService.getFuelType(id));
        }
        station.facilities = new Station.Facilities(Arrays.asList("shop", "atm"));
        station.opening_hours = new OpeningHours("1-5=06:00-22:00,6=08:00-14:00");
        station.fuels = new FuelPrices();
        // Example: ("PB95", "5.89", "LPG", "2.99") gives two entries, PB95 at 5.89 and LPG at
        // 2.99.
        for (int i = 0; i < prices.length; i += 2) {
            station.fuels.put(prices[i], new FuelPrice(new BigDecimal(prices[i + 1])));
        }
        return station;
    }

    @Test
    public void aStationComesBackFromAParcelWithTheSameValues() {
        Station station = station("PB95,LPG", "PB95", "5.89", "LPG", "2.99");

        Station copy = parcelled(station, Station.CREATOR);

        assertEquals(7, copy.id);
        assertEquals(3, copy.company_id);
        assertEquals(station.name, copy.name);
        assertEquals(station.descriptive_location, copy.descriptive_location);
        assertEquals(station.location, copy.location);
        assertEquals(station.telephone, copy.telephone);
        assertEquals(station.email, copy.email);
        assertEquals("PB95,LPG", copy.fuel_types.toString());
        // The unparcelled list holds SearchService's own FuelType, not a new object with equal
        // fields.
        assertSame(SearchService.getInstance().getFuelType("LPG"), copy.fuel_types.get(1));
        assertEquals("shop,atm", copy.facilities.toString());
        assertEquals(station.opening_hours.toString(), copy.opening_hours.toString());
        assertEquals(2, copy.opening_hours.size());
        assertEquals(new BigDecimal("2.99"), copy.fuels.get("LPG").price);
        assertEquals(2, copy.fuels.size());
    }

    @Test
    public void aFuelTypeFromAParcelIsSearchServicesInstanceOfThatId() {
        // A freshly built FuelType comes back from the parcel as SearchService's instance for id
        // LPG.
        FuelType lpg = new FuelType("LPG", "LPG", "", 0, -1, FuelType.Category.Other);
        assertSame(SearchService.getInstance().getFuelType("LPG"), parcelled(lpg, FuelType.CREATOR));
        // containsValue uses equals, so the fresh object must compare equal to the stored LPG
        // type.
        assertTrue(SearchService.getInstance().getAvailableFuelTypes().containsValue(lpg));
    }

    @Test
    public void openingHoursReadTheServersForms() {
        App app = (App) App.getContext();
        // "24h" reads as the around-the-clock text, and an empty string reads as empty text.
        assertEquals(app.getString(R.string.opening_hours_24_7), new OpeningHours("24h").toString());
        assertEquals("", new OpeningHours("").toString());
        // A single range covering days 1 to 7 uses the all-week label in lower case instead of day
        // names.
        assertEquals(app.getString(R.string.opening_hours_all_week).toLowerCase() + ": 06:00 — 22:00",
                new OpeningHours("1-7=06:00-22:00").toString());
        // Ranges are joined by newlines; 1-5 becomes Monday — Friday, and 6 becomes Saturday.
        assertEquals("Monday — Friday: 06:00 — 22:00\nSaturday: 08:00 — 14:00",
                new OpeningHours("1-5=06:00-22:00,6=08:00-14:00").toString());
        assertEquals("Sunday: 09:00 — 13:00", new OpeningHours("7=09:00-13:00").toString());
    }

    @Test
    public void theLowestPriceCountsOnlyTheFilteredFuels() {
        SearchService searchService = SearchService.getInstance();
        Station station = station("PB95,ON,LPG", "PB95", "5.20", "ON", "4.99");

        // Only prices of the filter's fuels count: PB95 and ON give 4.99, the cheaper of 5.20 and
        // 4.99.
        assertEquals(new BigDecimal("4.99"), station.minPrice(new Station.FuelTypes(Arrays.asList(searchService.getFuelType("PB95"), searchService.getFuelType("ON")))));
        // LPG has no price, so PB95 and LPG leave only 5.20.
        assertEquals(new BigDecimal("5.20"), station.minPrice(new Station.FuelTypes(Arrays.asList(searchService.getFuelType("PB95"), searchService.getFuelType("LPG")))));
        // With no priced fuel in the filter, the result is null rather than zero.
        assertNull(station.minPrice(new Station.FuelTypes(Arrays.asList(searchService.getFuelType("LPG")))));
    }
}

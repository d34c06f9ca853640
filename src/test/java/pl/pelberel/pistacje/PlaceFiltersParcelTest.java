/*
 * Writes NearbyAlertFilter and PlaceFilter into parcels and reads them back with the zzd and zzg
 * creators, checking equal round trips, skipping of a field number the reader does not know, and
 * rejection of an object whose declared size is too short.
 */
package pl.pelberel.pistacje;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.google.android.gms.common.internal.safeparcel.zza;
import com.google.android.gms.common.internal.safeparcel.zzb;
import com.google.android.gms.location.places.NearbyAlertFilter;
import com.google.android.gms.location.places.PlaceFilter;
import com.google.android.gms.location.places.UserDataType;
import com.google.android.gms.location.places.zzd;
import com.google.android.gms.location.places.zzg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PlaceFiltersParcelTest {
    /**
     * Shared fixture lists reused by both filters, so both round trips carry the same place ids,
     * type ids and user data.
     */
    private static final ArrayList<String> PLACE_IDS = new ArrayList<>(Arrays.asList("krakow", "warszawa"));
    private static final ArrayList<Integer> TYPE_IDS = new ArrayList<>(Arrays.asList(1009, 1007));
    private static final ArrayList<UserDataType> USER_DATA = new ArrayList<>(Arrays.asList(new UserDataType(1, "home"), new UserDataType(2, "work")));

    private static Parcel written(android.os.Parcelable filter) {
        Parcel parcel = Parcel.obtain();
        filter.writeToParcel(parcel, 0);
        // Rewound so the creator reads from the start of what was just written.
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void filtersComeBackWithTheSameFields() {
        NearbyAlertFilter nearby = new NearbyAlertFilter(1, PLACE_IDS, TYPE_IDS, USER_DATA, "near", true);
        PlaceFilter place = new PlaceFilter(2, TYPE_IDS, true, PLACE_IDS, USER_DATA);

        assertEquals(nearby, new zzd().createFromParcel(written(nearby)));
        assertEquals(place, new zzg().createFromParcel(written(place)));
        // A filter with every list null and false must also survive the round trip.
        assertEquals(new PlaceFilter(0, null, false, null, null), new zzg().createFromParcel(written(new PlaceFilter(0, null, false, null, null))));
    }

    @Test
    public void anUnknownFieldIsSkippedAndAnOverrunIsRejected() {
        Parcel parcel = Parcel.obtain();
        int start = zzb.zzav(parcel);
        zzb.zza(parcel, 4, "near", false);
        // Field number 77 sits between fields 4 and 5, and the read must still find both of them.
        zzb.zza(parcel, 77, "from a newer writer", false);
        zzb.zza(parcel, 5, true);
        zzb.zzI(parcel, start);
        parcel.setDataPosition(0);
        // Only fields 4 and 5 are set, so the result equals a filter with null lists, "near" and
        // true.
        assertEquals(new NearbyAlertFilter(0, null, null, null, "near", true), new zzd().createFromParcel(parcel));

        // The object's declared size ends inside its second field.
        Parcel shortParcel = Parcel.obtain();
        start = zzb.zzav(shortParcel);
        zzb.zza(shortParcel, 4, "near", false);
        int end = shortParcel.dataPosition();
        zzb.zza(shortParcel, 5, true);
        zzb.zzI(shortParcel, start);
        // Rewrites the int four bytes before start with end - start + 4, so that size stops at
        // end, inside field 5.
        shortParcel.setDataPosition(start - 4);
        shortParcel.writeInt(end - start + 4);
        shortParcel.setDataPosition(0);
        try {
            new zzd().createFromParcel(shortParcel);
            fail("an overrun parcel was read");
        } catch (zza.zza_2 expected) {
        }
    }
}

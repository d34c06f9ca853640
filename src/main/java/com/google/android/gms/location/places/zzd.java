/*
 * Reads NearbyAlertFilter objects from a Parcel and writes them back, acting as that type's
 * Parcelable.Creator. The reader loops over tagged fields up to the end offset returned by zzau
 * and stores each value by its numeric id. The static writer emits the same ids between a zzav/zzI
 * pair. The ids in both methods must stay in step, or values land in the wrong fields.
 */
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class zzd implements Parcelable.Creator {

    /**
     * Typed array factory that newArray delegates to; every element starts out null.
     */
    public NearbyAlertFilter[] zzhM(int size) {
        return new NearbyAlertFilter[size];
    }

    @Override
    public Object createFromParcel(Parcel source) {
        return zzfc(source);
    }

    @Override
    public Object[] newArray(int size) {
        return zzhM(size);
    }

    /**
     * A field missing from the parcel keeps its default here: version 0, null lists and label, and
     * negated false. The order of fields in the parcel does not matter, because each header is
     * dispatched by its id.
     */
    public NearbyAlertFilter zzfc(Parcel source) {
        int versionCode = 0;
        ArrayList<String> placeIds = null;
        ArrayList<Integer> placeTypeIds = null;
        ArrayList<UserDataType> userDataTypes = null;
        String label = null;
        boolean negated = false;
        int end = com.google.android.gms.common.internal.safeparcel.zza.zzau(source);
        while (source.dataPosition() < end) {
            // Each field starts with a header. zzca pulls the id out of it, and the whole header
            // is passed on to the matching per-type read.
            int varIdx = com.google.android.gms.common.internal.safeparcel.zza.zzat(source);
            switch (com.google.android.gms.common.internal.safeparcel.zza.zzca(varIdx)) {
                case 1000:
                    versionCode = com.google.android.gms.common.internal.safeparcel.zza.zzg(source, varIdx);
                    break;
                case 1:
                    placeIds = com.google.android.gms.common.internal.safeparcel.zza.zzD(source, varIdx);
                    break;
                case 2:
                    placeTypeIds = com.google.android.gms.common.internal.safeparcel.zza.zzC(source, varIdx);
                    break;
                case 3:
                    userDataTypes = com.google.android.gms.common.internal.safeparcel.zza.zzc(source, varIdx,
                            UserDataType.CREATOR);
                    break;
                case 4:
                    label = com.google.android.gms.common.internal.safeparcel.zza.zzp(source, varIdx);
                    break;
                case 5:
                    negated = com.google.android.gms.common.internal.safeparcel.zza.zzc(source, varIdx);
                    break;
                default:
                    // Ids with no case, such as 6 or above, go to zzb so the loop can reach the
                    // next header.
                    com.google.android.gms.common.internal.safeparcel.zza.zzb(source, varIdx);
                    break;
            }
        }
        // The read must end exactly at end. A position past it means a field ran beyond the
        // declared size, so the parcel is rejected with an exception instead of a filter.
        if (source.dataPosition() == end) {
            return new NearbyAlertFilter(versionCode, placeIds, placeTypeIds, userDataTypes, label, negated);
        }
        throw new com.google.android.gms.common.internal.safeparcel.zza.zza_2("Overread allowed size end=" + end,
                source);
    }

    /**
     * The value from zzav must be passed to zzI after the last field is written. Id 1 is written
     * before 1000, but the reader matches by id, so write order is free. Each id here must match
     * the reader's case for that value.
     */
    static void zza$53f94818(NearbyAlertFilter filter, Parcel dest) {
        int size = com.google.android.gms.common.internal.safeparcel.zzb.zzav(dest);
        com.google.android.gms.common.internal.safeparcel.zzb.zzb(dest, 1, filter.zzaPj, false);
        com.google.android.gms.common.internal.safeparcel.zzb.zzc(dest, 1000, filter.mVersionCode);
        com.google.android.gms.common.internal.safeparcel.zzb.zza(dest, 2, filter.zzaPk, false);
        com.google.android.gms.common.internal.safeparcel.zzb.zzc(dest, 3, filter.zzaPl, false);
        com.google.android.gms.common.internal.safeparcel.zzb.zza(dest, 4, filter.zzaPm, false);
        com.google.android.gms.common.internal.safeparcel.zzb.zza(dest, 5, filter.zzaPn);
        com.google.android.gms.common.internal.safeparcel.zzb.zzI(dest, size);
    }
}

/*
 * Reads PlaceFilter objects from a Parcel and writes them back, as that type's Parcelable.Creator.
 * Parsing walks id-tagged fields until the end offset from zzau, and unknown ids go to zzb. The
 * static writer wraps its fields in zzav and zzI. Ids 1, 3, 4, 6 and 1000 tie each written value
 * to its constructor argument.
 */
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class zzg implements Parcelable.Creator {

    public PlaceFilter[] zzhO(int size) {
        return new PlaceFilter[size];
    }

    @Override
    public Object createFromParcel(Parcel source) {
        return zzfe(source);
    }

    @Override
    public Object[] newArray(int size) {
        return zzhO(size);
    }

    /**
     * Ids 2 and 5 have no case here, so they fall to the default branch. Absent fields stay at
     * version 0, openNow false and null lists.
     */
    public PlaceFilter zzfe(Parcel source) {
        int versionCode = 0;
        boolean openNow = false;
        ArrayList<String> placeIds = null;
        ArrayList<UserDataType> userDataTypes = null;
        ArrayList<Integer> placeTypeIds = null;
        int end = com.google.android.gms.common.internal.safeparcel.zza.zzau(source);
        while (source.dataPosition() < end) {
            // The header holds both the field id, which zzca extracts, and what the typed readers
            // below need, so it is passed to each of them.
            int varIdx = com.google.android.gms.common.internal.safeparcel.zza.zzat(source);
            switch (com.google.android.gms.common.internal.safeparcel.zza.zzca(varIdx)) {
                case 1:
                    placeTypeIds = com.google.android.gms.common.internal.safeparcel.zza.zzC(source, varIdx);
                    break;
                case 3:
                    openNow = com.google.android.gms.common.internal.safeparcel.zza.zzc(source, varIdx);
                    break;
                case 4:
                    userDataTypes = com.google.android.gms.common.internal.safeparcel.zza.zzc(source, varIdx,
                            UserDataType.CREATOR);
                    break;
                case 6:
                    placeIds = com.google.android.gms.common.internal.safeparcel.zza.zzD(source, varIdx);
                    break;
                case 1000:
                    versionCode = com.google.android.gms.common.internal.safeparcel.zza.zzg(source, varIdx);
                    break;
                default:
                    com.google.android.gms.common.internal.safeparcel.zza.zzb(source, varIdx);
                    break;
            }
        }
        // Stopping exactly at end is the only accepted outcome. Overrunning it, for example with
        // end=120 and a position of 124, raises the exception naming end.
        if (source.dataPosition() == end) {
            return new PlaceFilter(versionCode, placeTypeIds, openNow, placeIds, userDataTypes);
        }
        throw new com.google.android.gms.common.internal.safeparcel.zza.zza_2("Overread allowed size end=" + end,
                source);
    }

    /**
     * zzaPk is written under id 1 and read back as placeTypeIds, while zzaPj under id 6 becomes
     * placeIds. Swapping these ids would silently exchange the two lists. zzI must come last, with
     * the size returned by zzav.
     */
    static void zza$6e88bb52(PlaceFilter filter, Parcel dest) {
        int size = com.google.android.gms.common.internal.safeparcel.zzb.zzav(dest);
        com.google.android.gms.common.internal.safeparcel.zzb.zza(dest, 1, filter.zzaPk, false);
        com.google.android.gms.common.internal.safeparcel.zzb.zzc(dest, 1000, filter.mVersionCode);
        com.google.android.gms.common.internal.safeparcel.zzb.zza(dest, 3, filter.zzaPA);
        com.google.android.gms.common.internal.safeparcel.zzb.zzc(dest, 4, filter.zzaPl, false);
        com.google.android.gms.common.internal.safeparcel.zzb.zzb(dest, 6, filter.zzaPj, false);
        com.google.android.gms.common.internal.safeparcel.zzb.zzI(dest, size);
    }
}

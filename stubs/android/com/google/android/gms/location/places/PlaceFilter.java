// Stand-in for Google Play services' PlaceFilter: a Parcelable value written and read by zzg.
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Objects;

public final class PlaceFilter implements Parcelable {
    public static final zzg CREATOR = new zzg();

    final int mVersionCode;
    final ArrayList<Integer> zzaPk; // place type ids
    final boolean zzaPA; // open now
    final ArrayList<String> zzaPj; // place ids
    final ArrayList<UserDataType> zzaPl;

    public PlaceFilter(int versionCode, ArrayList<Integer> placeTypeIds, boolean openNow, ArrayList<String> placeIds,
            ArrayList<UserDataType> userDataTypes) {
        mVersionCode = versionCode;
        zzaPk = placeTypeIds;
        zzaPA = openNow;
        zzaPj = placeIds;
        zzaPl = userDataTypes;
    }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags) { zzg.zza$6e88bb52(this, dest); }

    @Override public boolean equals(Object o) {
        if (!(o instanceof PlaceFilter)) {
            return false;
        }
        PlaceFilter f = (PlaceFilter) o;
        return mVersionCode == f.mVersionCode && zzaPA == f.zzaPA && Objects.equals(zzaPk, f.zzaPk)
                && Objects.equals(zzaPj, f.zzaPj) && Objects.equals(zzaPl, f.zzaPl);
    }

    @Override public int hashCode() { return Objects.hash(mVersionCode, zzaPk, zzaPA, zzaPj, zzaPl); }
}

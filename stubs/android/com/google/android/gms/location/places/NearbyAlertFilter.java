// Stand-in for Google Play services' NearbyAlertFilter: a Parcelable value written and read by zzd.
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Objects;

public final class NearbyAlertFilter implements Parcelable {
    public static final zzd CREATOR = new zzd();

    final int mVersionCode;
    final ArrayList<String> zzaPj; // place ids
    final ArrayList<Integer> zzaPk; // place type ids
    final ArrayList<UserDataType> zzaPl;
    final String zzaPm; // label
    final boolean zzaPn; // negated

    public NearbyAlertFilter(int versionCode, ArrayList<String> placeIds, ArrayList<Integer> placeTypeIds,
            ArrayList<UserDataType> userDataTypes, String label, boolean negated) {
        mVersionCode = versionCode;
        zzaPj = placeIds;
        zzaPk = placeTypeIds;
        zzaPl = userDataTypes;
        zzaPm = label;
        zzaPn = negated;
    }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags) { zzd.zza$53f94818(this, dest); }

    @Override public boolean equals(Object o) {
        if (!(o instanceof NearbyAlertFilter)) {
            return false;
        }
        NearbyAlertFilter f = (NearbyAlertFilter) o;
        return mVersionCode == f.mVersionCode && zzaPn == f.zzaPn && Objects.equals(zzaPj, f.zzaPj)
                && Objects.equals(zzaPk, f.zzaPk) && Objects.equals(zzaPl, f.zzaPl) && Objects.equals(zzaPm, f.zzaPm);
    }

    @Override public int hashCode() { return Objects.hash(mVersionCode, zzaPj, zzaPk, zzaPl, zzaPm, zzaPn); }
}

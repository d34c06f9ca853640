// Stand-in for Google Play services' UserDataType: a small Parcelable value (type number and name).
package com.google.android.gms.location.places;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class UserDataType implements Parcelable {
    public static final Parcelable.Creator<UserDataType> CREATOR = new Parcelable.Creator<UserDataType>() {
        @Override public UserDataType createFromParcel(Parcel in) { return new UserDataType(in.readInt(), in.readString()); }

        @Override public UserDataType[] newArray(int size) { return new UserDataType[size]; }
    };

    final int type;
    final String name;

    public UserDataType(int type, String name) {
        this.type = type;
        this.name = name;
    }

    @Override public int describeContents() { return 0; }

    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(name);
    }

    @Override public boolean equals(Object o) {
        return o instanceof UserDataType && type == ((UserDataType) o).type && Objects.equals(name, ((UserDataType) o).name);
    }

    @Override public int hashCode() { return Objects.hash(type, name); }
}

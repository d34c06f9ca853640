// Stand-in for Google Play services' SafeParcel reader (safeparcel.zza): reads the id/size-framed fields that zzb writes.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.function.Function;

/** Format: see zzb. Each reader ends at its field's end; a size-0 list or string is null. */
public final class zza {
    private zza() {}

    public static class zza_2 extends RuntimeException {
        public zza_2(String message, Parcel p) {
            super(message + " (position " + p.dataPosition() + ", data size " + p.dataSize() + ")");
        }
    }

    /** Reads the object header; returns the object's end position. */
    public static int zzau(Parcel p) {
        int magic = p.readInt();
        if (magic != zzb.MAGIC) {
            throw new zza_2("Bad object header 0x" + Integer.toHexString(magic), p);
        }
        return end(p, "Object", p.readInt());
    }

    /** Reads a field's header int; zzca gives its id, the readers below its size and value. */
    public static int zzat(Parcel p) { return p.readInt(); }

    public static int zzca(int header) { return header & 0xFFFF; }

    /** Skips a field, e.g. one of an unknown id. */
    public static void zzb(Parcel p, int header) { p.setDataPosition(fieldEnd(p, header)); }

    public static int zzg(Parcel p, int header) {
        int end = fieldEnd(p, header);
        check(p, header, end - p.dataPosition() >= 4);
        return finish(p, header, end, p.readInt());
    }

    public static boolean zzc(Parcel p, int header) { return zzg(p, header) != 0; }

    public static String zzp(Parcel p, int header) {
        int end = fieldEnd(p, header);
        return end == p.dataPosition() ? null : finish(p, header, end, p.readString());
    }

    public static ArrayList<Integer> zzC(Parcel p, int header) { return list(p, header, Parcel::readInt); }

    public static ArrayList<String> zzD(Parcel p, int header) { return list(p, header, Parcel::readString); }

    public static <T> ArrayList<T> zzc(Parcel p, int header, Parcelable.Creator<T> creator) {
        return list(p, header, q -> q.readInt() == 0 ? null : creator.createFromParcel(q));
    }

    /** A count, then the elements (each at least 4 bytes). */
    private static <T> ArrayList<T> list(Parcel p, int header, Function<Parcel, T> element) {
        int end = fieldEnd(p, header);
        if (end == p.dataPosition()) {
            return null;
        }
        int n = p.readInt();
        check(p, header, n >= 0 && n <= (end - p.dataPosition()) / 4);
        ArrayList<T> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            list.add(element.apply(p));
            check(p, header, p.dataPosition() <= end);
        }
        return finish(p, header, end, list);
    }

    private static int fieldEnd(Parcel p, int header) { return end(p, "Field " + zzca(header), p.readInt()); }

    private static int end(Parcel p, String what, int size) {
        if (size < 0 || p.dataPosition() + size > p.dataSize()) {
            throw new zza_2(what + " of size " + size + " runs past the data", p);
        }
        return p.dataPosition() + size;
    }

    private static <V> V finish(Parcel p, int header, int end, V value) {
        check(p, header, p.dataPosition() <= end);
        p.setDataPosition(end);
        return value;
    }

    private static void check(Parcel p, int header, boolean ok) {
        if (!ok) {
            throw new zza_2("Value of field " + zzca(header) + " does not fit its size", p);
        }
    }
}

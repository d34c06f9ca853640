// Stand-in for Google Play services' SafeParcel writer (safeparcel.zzb): writes id/size-framed fields that zza reads.
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.function.BiConsumer;

/**
 * Object: MAGIC int, size int, fields. Field: header int (id in the low 16 bits), size int, value.
 * A size counts the bytes after it; it is written as 0 and patched once the rest is written. Lists:
 * count, then elements. A null value is left out, or with writeNull a size-0 field; both read as null.
 */
public final class zzb {
    static final int MAGIC = 0x53504331;

    private zzb() {}

    /** Begins an object; pass the result to zzI after the last field. */
    public static int zzav(Parcel dest) { return begin(dest, MAGIC); }

    /** Patches the size int just before start with the bytes written since start. */
    public static void zzI(Parcel dest, int start) {
        int end = dest.dataPosition();
        dest.setDataPosition(start - 4);
        dest.writeInt(end - start);
        dest.setDataPosition(end);
    }

    public static void zzc(Parcel dest, int id, int value) {
        int start = begin(dest, id & 0xFFFF);
        dest.writeInt(value);
        zzI(dest, start);
    }

    public static void zza(Parcel dest, int id, boolean value) { zzc(dest, id, value ? 1 : 0); }

    public static void zza(Parcel dest, int id, String value, boolean writeNull) {
        if (value != null || writeNull) {
            int start = begin(dest, id & 0xFFFF);
            if (value != null) {
                dest.writeString(value);
            }
            zzI(dest, start);
        }
    }

    public static void zza(Parcel dest, int id, List<Integer> value, boolean writeNull) {
        list(dest, id, value, writeNull, Parcel::writeInt);
    }

    public static void zzb(Parcel dest, int id, List<String> value, boolean writeNull) {
        list(dest, id, value, writeNull, Parcel::writeString);
    }

    /** Each element: 0 for null, else 1 and the element's own writeToParcel. */
    public static <T extends Parcelable> void zzc(Parcel dest, int id, List<T> value, boolean writeNull) {
        list(dest, id, value, writeNull, (p, v) -> {
            p.writeInt(v == null ? 0 : 1);
            if (v != null) {
                v.writeToParcel(p, 0);
            }
        });
    }

    private static <T> void list(Parcel dest, int id, List<T> value, boolean writeNull, BiConsumer<Parcel, T> element) {
        if (value != null || writeNull) {
            int start = begin(dest, id & 0xFFFF);
            if (value != null) {
                dest.writeInt(value.size());
                for (T v : value) {
                    element.accept(dest, v);
                }
            }
            zzI(dest, start);
        }
    }

    /** Writes a header int and a placeholder size; returns where the content starts. */
    private static int begin(Parcel dest, int header) {
        dest.writeInt(header);
        dest.writeInt(0);
        return dest.dataPosition();
    }
}

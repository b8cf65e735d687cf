/*
 * Holds four int version parts and a long timestamp as an immutable parcelable value, with CREATOR
 * built once in the static block.
 */
package app.lifecycle;

import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.SafeParcelBase;

public final class ParcelableVersion extends SafeParcelBase {

    public static final Parcelable.Creator<ParcelableVersion> CREATOR;
    public final int major;
    public final int minor;
    public final int patch;
    public final int build;
    public final long timestamp;

    static {
        CREATOR = new com.google.android.gms.internal.location.o_2(8);
    }

    public ParcelableVersion(int _major, int _minor, int _patch, int _build, long _timestamp) {
        this.major = _major;
        this.minor = _minor;
        this.patch = _patch;
        this.build = _build;
        this.timestamp = _timestamp;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The position returned by this opening call is passed to the closing call, so every field
        // write must stay between the two. Fields are numbered 1 to 5 in declaration order, and
        // the timestamp, the only long, is written by a separate call.
        int headerPosition = com.google.crypto.tink.internal.x_2.F(parcel, 20293);
        com.google.crypto.tink.internal.x_2.z(parcel, 1, this.major);
        com.google.crypto.tink.internal.x_2.z(parcel, 2, this.minor);
        com.google.crypto.tink.internal.x_2.z(parcel, 3, this.patch);
        com.google.crypto.tink.internal.x_2.z(parcel, 4, this.build);
        com.google.crypto.tink.internal.x_2.A(parcel, 5, this.timestamp);
        com.google.crypto.tink.internal.x_2.I(parcel, headerPosition);
    }
}

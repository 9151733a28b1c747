/*
 * Stand-in for androidx.versionedparcelable.ParcelImpl (the AndroidX library is not on Maven
 * Central): a parcelable that carries a versioned object's data between processes. Here it
 * keeps the data it was read from and writes the same data back.
 */
package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelImpl implements Parcelable {
    public final byte[] data;

    public ParcelImpl(Parcel in) {
        byte[] bytes = in.createByteArray();
        this.data = bytes != null ? bytes : new byte[0];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(data);
    }
}

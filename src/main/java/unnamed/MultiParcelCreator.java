/*
 * Creates parcelables for a Parcel, picking ActivityResult for kind 0, IntentLaunchData for kind 1
 * and ParcelImpl otherwise; newArray uses the same mapping.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.versionedparcelable.ParcelImpl;

public final class MultiParcelCreator implements Parcelable.Creator {
    public final int kind;

    public MultiParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Object createFromParcel(Parcel source) {
        switch (kind) {
            case 0:
                return new ActivityResult(source);
            case 1:
                return new IntentLaunchData(source);
            // Every kind other than 0 or 1 lands here, so an unknown kind still produces a
            // ParcelImpl and never throws.
            default:
                return new ParcelImpl(source);
        }
    }

    @Override
    public Object[] newArray(int size) {
        switch (kind) {
            case 0:
                return new ActivityResult[size];
            case 1:
                return new IntentLaunchData[size];
            default:
                return new ParcelImpl[size];
        }
    }
}

/*
 * Reads a Bundle from a parcel that prefixes it with an int presence flag, returning null when the
 * flag is zero.
 */
package unnamed;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads a nullable {@link Bundle} from a parcel.
 */
public abstract class BundleParcelUtil {
    public static final int NULL_FLAG = 0;

    static {
        BundleParcelUtil.class.getClassLoader();
    }

    public static Parcelable readBundle(Parcel in) {
        final Parcelable.Creator<Bundle> creator = Bundle.CREATOR;
        // Any non-zero flag, not just 1, means a Bundle follows and is read by Bundle.CREATOR.
        boolean bool = in.readInt() != NULL_FLAG;
        return bool ? creator.createFromParcel(in) : null;
    }
}

/*
 * Carries an activity's result code and optional result Intent across a Parcel. writeToParcel
 * writes the code, then a 0/1 presence flag, then the Intent only when it is present. The Parcel
 * constructor reads the same three steps in the same order, so the two must change together.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ActivityResult implements Parcelable {
    /**
     * Parcelable classes must expose a static CREATOR; the framework uses it to rebuild instances
     * from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new MultiParcelCreator(0);
    public final int resultCode;
    public final Intent data;

    public ActivityResult(Parcel parcel) {
        resultCode = parcel.readInt();
        // A flag of 0 means no Intent follows, so data stays null; any other flag reads an Intent
        // from the following bytes.
        data = parcel.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(parcel);
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ActivityResult{resultCode=");
        int resultCode = this.resultCode;
        // Prints the platform names for RESULT_OK (-1) and RESULT_CANCELED (0), and the raw number
        // otherwise. For example, code 5 with no Intent gives "ActivityResult{resultCode=5,
        // data=null}".
        return sb
                .append(
                        resultCode != Activity.RESULT_OK
                                ? resultCode != Activity.RESULT_CANCELED ? String.valueOf(resultCode) : "RESULT_CANCELED"
                                : "RESULT_OK")
                .append(", data=")
                .append(data)
                .append('}')
                .toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(resultCode);
        Intent data = this.data;
        parcel.writeInt(data == null ? 0 : 1);
        if (data != null) {
            data.writeToParcel(parcel, flags);
        }
    }

    public ActivityResult(int resultCode, Intent data) {
        this.resultCode = resultCode;
        this.data = data;
    }
}

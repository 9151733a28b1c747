/*
 * A Parcelable holder for an IntentSender, an optional Intent and two int flag fields.
 * writeToParcel and the Parcel constructor must keep the same order (sender, intent, flagValues,
 * flagMask), or each field is read from the wrong slot.
 */
package unnamed;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

public final class IntentLaunchData implements Parcelable {

    public final IntentSender sender;
    public final Intent intent;

    public final int flagValues;

    public final int flagMask;

    public static final Creator<IntentLaunchData> CREATOR = new MultiParcelCreator(1);

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The sender-only form leaves intent null and both flag fields 0, and writes them that way.
     */
    public IntentLaunchData(IntentSender sender) {
        this.sender = sender;
        this.intent = null;
        this.flagValues = 0;
        this.flagMask = 0;
        return;
    }

    public IntentLaunchData(Parcel parcel) {
        this.sender = (IntentSender) parcel.readParcelable(IntentSender.class.getClassLoader());
        this.intent = (Intent) parcel.readParcelable(Intent.class.getClassLoader());
        this.flagValues = parcel.readInt();
        this.flagMask = parcel.readInt();
        return;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(this.sender, flags);

        parcel.writeParcelable(this.intent, flags);

        parcel.writeInt(this.flagValues);

        parcel.writeInt(this.flagMask);
    }
}

package app.parcel;

import android.os.Parcelable;

/**
 * Base of the objects written with ParcelWriter; none of them carries file descriptors.
 */
public abstract class ParcelBase implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }
}

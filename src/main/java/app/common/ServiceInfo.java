/*
 * Immutable holder of a name, a binder and two flags. It is written to a Parcel as a SafeParcel
 * object and rebuilt by ServiceInfoCreator. All four values are set once in the constructor and
 * exposed only through getters.
 */
package app.common;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import app.parcel.ParcelBase;
import app.parcel.ParcelWriter;

public final class ServiceInfo extends ParcelBase {
    /**
     * Android looks up this static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ServiceInfo> CREATOR = new ServiceInfoCreator();

    @Nullable
    private final String name;
    @Nullable
    private final IBinder binder;
    private final boolean firstFlag;
    private final boolean secondFlag;

    public ServiceInfo(@Nullable String name, @Nullable IBinder binder, boolean firstFlag, boolean secondFlag) {
        this.name = name;
        this.binder = binder;
        this.firstFlag = firstFlag;
        this.secondFlag = secondFlag;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        // Field ids 1 to 4 must match the cases read in ServiceInfoCreator.
        int headerStart = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeString(dest, 1, this.name, false);
        ParcelWriter.writeStrongBinder(dest, 2, this.binder, false);
        ParcelWriter.writeBoolean(dest, 3, this.firstFlag);
        ParcelWriter.writeBoolean(dest, 4, this.secondFlag);
        // Must come after the last field and be given the position returned by beginObjectHeader,
        // since that pair closes the object whose end the reader checks.
        ParcelWriter.finishObjectHeader(dest, headerStart);
    }

    @Nullable
    public final String getName() {
        return this.name;
    }

    @Nullable
    public final IBinder getBinder() {
        return this.binder;
    }

    public final boolean isFirstFlag() {
        return this.firstFlag;
    }

    public final boolean isSecondFlag() {
        return this.secondFlag;
    }
}

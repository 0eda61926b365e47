/*
 * An immutable parcelable status holding an enabled flag, an optional label and a mode. The mode
 * is stored as an index derived through ModeCodec, and getMode maps that index back through
 * ModeCodec. The fields go to the parcel as ids 1 to 3, and StatusParcelCreator reads them back by
 * those same ids.
 */
package app.common;

import android.os.Parcel;
import android.os.Parcelable;

import app.parcel.ParcelBase;
import app.parcel.ParcelWriter;

import javax.annotation.Nullable;

public final class StatusParcel extends ParcelBase {
    public static final Parcelable.Creator<StatusParcel> CREATOR =
            new StatusParcelCreator();

    @Nullable
    private final String label;

    private final boolean enabled;
    private final int modeIndex;

    StatusParcel(boolean enabled, String label, int mode) {
        this.enabled = enabled;
        this.label = label;
        // The stored value is one less than what ModeCodec.normalize gives for mode. That stored
        // index, not the argument, is written as field 3.
        this.modeIndex = ModeCodec.normalize(mode) - 1;
    }

    public final int getMode() {
        return ModeCodec.normalize(this.modeIndex);
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        int headerStart = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeBoolean(dest, 1, this.enabled);
        ParcelWriter.writeString(dest, 2, this.label, false);
        // This writes the stored index. StatusParcelCreator passes whatever it reads here straight
        // back to the constructor as mode.
        ParcelWriter.writeInt(dest, 3, this.modeIndex);
        ParcelWriter.finishObjectHeader(dest, headerStart);
    }

    @Nullable
    public final String getLabel() {
        return this.label;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

}

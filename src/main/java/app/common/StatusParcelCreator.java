/*
 * Decodes a StatusParcel by reading field ids 1 to 3 (enabled, label, mode) inside one object
 * header and skipping any other ids. It then checks the cursor sits at the header's end and calls
 * the package-private constructor.
 */
package app.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class StatusParcelCreator implements Parcelable.Creator {

    public final Object createFromParcel(Parcel p) {
        int end = SafeParcelReader.validateObjectHeader(p);
        boolean enabled = false;
        String label = null;
        int mode = 0;
        // Missing fields keep their defaults: false, a null label and mode 0. Mode 0 is still
        // passed through the constructor's normalization.
        while (p.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(p);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    enabled = SafeParcelReader.readBoolean(p, header);
                    break;
                case 2:
                    label = SafeParcelReader.createString(p, header);
                    break;
                case 3:
                    mode = SafeParcelReader.readInt(p, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(p, header);
                    break;
            }
        }

        // Throws if reading did not land exactly on the header's end.
        SafeParcelReader.ensureAtEnd(p, end);
        return new StatusParcel(enabled, label, mode);
    }

    public final Object[] newArray(int size) {
        return new StatusParcel[size];
    }
}

/*
 * Rebuilds a ServiceInfo from a parcel written with an object header. It reads a name, a binder
 * and two booleans by field id, then checks that the read ended exactly at the header's end before
 * constructing the object.
 */
package app.common;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class ServiceInfoCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel p) {
        int end = SafeParcelReader.validateObjectHeader(p);
        boolean firstFlag = false;
        boolean secondFlag = false;
        IBinder binder = null;
        String name = null;
        // Fields may come in any order. Absent ones keep their defaults (null name and binder,
        // false flags), and unknown ids are skipped, so parcels with extra fields still decode.
        while (p.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(p);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    name = SafeParcelReader.createString(p, header);
                    break;
                case 2:
                    binder = SafeParcelReader.readIBinder(p, header);
                    break;
                case 3:
                    firstFlag = SafeParcelReader.readBoolean(p, header);
                    break;
                case 4:
                    secondFlag = SafeParcelReader.readBoolean(p, header);
                    break;
                default:
                    SafeParcelReader.skipUnknownField(p, header);
                    break;
            }
        }

        // Fails if the cursor is not exactly at the end, so a field that overruns the header is
        // not silently accepted.
        SafeParcelReader.ensureAtEnd(p, end);
        return new ServiceInfo(name, binder, firstFlag, secondFlag);
    }

    public final Object[] newArray(int size) {
        return new ServiceInfo[size];
    }
}

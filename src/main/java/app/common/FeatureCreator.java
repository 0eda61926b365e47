/*
 * Rebuilds a Feature from a SafeParcel-formatted Parcel. The object header gives the end position,
 * each field header is dispatched by its id, and the loop runs until the data position reaches
 * that end.
 */
package app.common;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Field ids 1 to 3 map to name, legacy version and version, as Feature writes them.
 */
public final class FeatureCreator implements Parcelable.Creator<Feature> {
    public final Feature createFromParcel(Parcel p) {
        int end = SafeParcelReader.validateObjectHeader(p);
        String name = null;
        int legacyVersion = 0;
        // These defaults stay for any field that is absent from the parcel: a null name, legacy
        // version 0 and version -1.
        long version = -1L;
        while (p.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(p);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    name = SafeParcelReader.createString(p, header);
                    break;
                case 2:
                    legacyVersion = SafeParcelReader.readInt(p, header);
                    break;
                case 3:
                    version = SafeParcelReader.readLong(p, header);
                    break;
                default:
                    // Unknown ids are skipped rather than rejected, so a parcel with extra fields
                    // can still be read.
                    SafeParcelReader.skipUnknownField(p, header);
                    break;
            }
        }

        // Checks that reading stopped exactly at the object's end before the Feature is built.
        SafeParcelReader.ensureAtEnd(p, end);
        return new Feature(name, legacyVersion, version);
    }

    public final Feature[] newArray(int size) {
        return new Feature[size];
    }
}

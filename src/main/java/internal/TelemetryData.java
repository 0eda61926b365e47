/*
 * Carries one telemetry upload in the safe-parcel layout: an object header that wraps field 1, an
 * int, and field 2, a string list. writeToParcel writes that layout through ParcelWriter, and
 * CREATOR reads it back with SafeParcelReader, so the field ids on both sides must stay matched.
 */
package internal;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.util.List;

import app.parcel.ParcelBase;
import app.parcel.ParcelWriter;

/**
 * One telemetry upload: the config version and its entries (field ids 1 and 2).
 */
public final class TelemetryData extends ParcelBase {
    public static final Parcelable.Creator<TelemetryData> CREATOR = new Parcelable.Creator<TelemetryData>() {
        @Override
        public TelemetryData createFromParcel(Parcel p) {
            // Checks the object header and returns the position where this object ends, which
            // bounds the loop below.
            int end = SafeParcelReader.validateObjectHeader(p);
            int version = 0;
            List<String> entries = null;
            // Fields may arrive in any order; a field absent from the parcel keeps its default, 0
            // for the version and null for the entries.
            while (p.dataPosition() < end) {
                int header = SafeParcelReader.readHeader(p);
                switch (SafeParcelReader.getFieldId(header)) {
                    case 1:
                        version = SafeParcelReader.readInt(p, header);
                        break;
                    case 2:
                        entries = SafeParcelReader.createStringList(p, header);
                        break;
                    default:
                        // An unknown id is skipped by its declared size, so a parcel with extra
                        // fields still reads.
                        SafeParcelReader.skipUnknownField(p, header);
                        break;
                }
            }
            // Fails with a parse error unless reading stopped exactly at the declared end.
            SafeParcelReader.ensureAtEnd(p, end);
            return new TelemetryData(version, entries);
        }

        @Override
        public TelemetryData[] newArray(int size) {
            return new TelemetryData[size];
        }
    };

    private final int version;
    @Nullable
    private final List<String> entries;

    public TelemetryData(int version, @Nullable List<String> entries) {
        this.version = version;
        this.entries = entries;
    }

    public int getVersion() {
        return version;
    }

    @Nullable
    public List<String> getEntries() {
        return entries;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        int headerStart = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeInt(dest, 1, version);
        ParcelWriter.writeStringList(dest, 2, entries, false);
        ParcelWriter.finishObjectHeader(dest, headerStart);
    }
}

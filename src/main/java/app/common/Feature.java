/*
 * A named feature with a version that can be parcelled and compared. There are two version slots,
 * the legacy int and the long versionCode, and getVersion picks between them. That effective
 * version, together with the name, drives equals, hashCode and toString. writeToParcel emits name,
 * legacy int and long as fields 1 to 3 inside one object header.
 */
package app.common;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.base.ObjectHelper;
import app.parcel.ParcelBase;
import app.parcel.ParcelWriter;

public class Feature extends ParcelBase {
    @NonNull
    public static final Parcelable.Creator<Feature> CREATOR = new FeatureCreator();

    private final String name;

    @Deprecated
    private final int legacyVersion;

    private final long versionCode;

    public boolean equals(@Nullable Object other) {
        if (other instanceof Feature) {
            Feature feature = (Feature) other;
            // Names match when both are null or equal, and versions are compared through
            // getVersion. So Feature("x", 5, -1L) equals Feature("x", 5L), since both report
            // version 5.
            return (this.getName() != null &&
                    this.getName().equals(feature.getName()) ||
                    (this.getName() == null && feature.getName() == null)) &&
                    this.getVersion() == feature.getVersion();
        } else {
            return false;
        }
    }

    public int hashCode() {
        return ObjectHelper.hash(this.getName(), this.getVersion());
    }

    @NonNull
    public String toString() {
        ObjectHelper.ToStringHelper toStringHelper = ObjectHelper.toStringHelper(this);
        toStringHelper.add("name", this.getName());
        toStringHelper.add("version", this.getVersion());
        return toStringHelper.toString();
    }

    public void writeToParcel(@NonNull Parcel dest, int flags) {
        int headerStart = ParcelWriter.beginObjectHeader(dest);
        ParcelWriter.writeString(dest, 1, this.getName(), false);
        ParcelWriter.writeInt(dest, 2, this.legacyVersion);
        // Field 3 carries the effective version, not the raw versionCode. When versionCode is -1,
        // the legacy value is written here as well.
        ParcelWriter.writeLong(dest, 3, this.getVersion());
        ParcelWriter.finishObjectHeader(dest, headerStart);
    }

    public Feature(@NonNull String name, int version, long versionCode) {
        this.name = name;
        this.legacyVersion = version;
        this.versionCode = versionCode;
    }

    public Feature(@NonNull String name, long version) {
        this.name = name;
        this.versionCode = version;
        // The legacy slot gets -1, so getVersion uses the long version unless that is itself -1,
        // in which case it reports -1.
        this.legacyVersion = -1;
    }

    @NonNull
    public String getName() {
        return this.name;
    }

    public long getVersion() {
        // -1L marks versionCode as unset. For example, (name, 7, -1L) yields 7, and (name, 7, 12L)
        // yields 12.
        return this.versionCode == -1L ? this.legacyVersion : this.versionCode;
    }
}

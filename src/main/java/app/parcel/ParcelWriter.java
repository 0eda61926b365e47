/*
 * Writes typed fields into an Android Parcel, each behind an int header that packs the field id in
 * the low 16 bits and a byte length in the high 16. Fixed-size values put their length (4 or 8)
 * straight into the header. Variable-size values set the high half to 0xffff and write a separate
 * length int, opened by beginHeader and backfilled by endSection after the payload. Writers for
 * possibly-null values emit either a zero-length header or nothing, as writeNull selects. An
 * object is framed by beginObjectHeader and finishObjectHeader, and the second call needs the
 * position the first returned.
 */
package app.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;

public class ParcelWriter {
    /**
     * Every field written between this call and finishObjectHeader becomes the object's body; keep
     * the returned position for the closing call.
     */
    public static int beginObjectHeader(@NonNull Parcel parcel) {
        return beginHeader(parcel, 20293);
    }

    public static void finishObjectHeader(@NonNull Parcel parcel, int position) {
        endSection(parcel, position);
    }

    private static int beginHeader(Parcel parcel, int type) {
        // Setting all 16 high bits marks the field as one whose length follows in the next int
        // rather than in the header.
        parcel.writeInt(type | 0xffff0000);
        // Placeholder length, overwritten by endSection once the payload size is known.
        parcel.writeInt(0);
        // Start of the payload; endSection relies on the length int sitting exactly 4 bytes before
        // it.
        return parcel.dataPosition();
    }

    private static void endSection(Parcel parcel, int startPosition) {
        // Example: a header begun at offset 0 returns 8; after a 12-byte payload finishPosition is
        // 20, so 12 is written at offset 4. Sections can nest, because each one backfills only its
        // own slot.
        int finishPosition = parcel.dataPosition();
        //Set the parcel position to the written size location.
        parcel.setDataPosition(startPosition - 4);
        //Write the size of this block.
        parcel.writeInt(finishPosition - startPosition);
        //Jump back to the end of the parcel.
        parcel.setDataPosition(finishPosition);
    }

    public static void writeBoolean(@NonNull Parcel parcel, int type, boolean value) {
        writeHeader(parcel, type, 4);
        // Booleans take a full 4-byte int, 1 or 0.
        parcel.writeInt(value ? 1 : 0);
    }

    public static void writeBooleanObject(@NonNull Parcel parcel, int type, @NonNull Boolean booleanValue, boolean writeNull) {
        // For null, writeNull true leaves a header with length 0, so the field id is present but
        // empty; writeNull false omits the field entirely. Every nullable writer below follows
        // this rule.
        if (booleanValue == null) {
            if (writeNull) {
                writeHeader(parcel, type, 0);
                return;
            }
            return;
        }
        writeHeader(parcel, type, 4);
        parcel.writeInt(booleanValue ? 1 : 0);
    }

    public static void writeBundle(@NonNull Parcel parcel, int type, @NonNull Bundle bundle, boolean writeNull) {
        if (bundle == null) {
            if (writeNull) {
                writeHeader(parcel, type, 0);
                return;
            }
            return;
        }
        int beginHeader = beginHeader(parcel, type);
        parcel.writeBundle(bundle);
        endSection(parcel, beginHeader);
    }

    public static void writeByte(@NonNull Parcel parcel, int type, byte value) {
        writeHeader(parcel, type, 4);
        // The byte is sign-extended into 4 bytes, so (byte) -1 is stored as the int -1.
        parcel.writeInt((int) value);
    }

    public static void writeByteArray(@NonNull Parcel parcel, int type, @NonNull byte[] bArr, boolean writeNull) {
        if (bArr == null) {
            if (writeNull) {
                writeHeader(parcel, type, 0);
                return;
            }
            return;
        }
        int beginHeader = beginHeader(parcel, type);
        parcel.writeByteArray(bArr);
        endSection(parcel, beginHeader);
    }

    public static void writeDouble(@NonNull Parcel parcel, int type, double value) {
        writeHeader(parcel, type, 8);
        parcel.writeDouble(value);
    }

    public static void writeDoubleObject(@NonNull Parcel parcel, int type, @NonNull Double doubleValue, boolean writeNull) {
        if (doubleValue == null) {
            if (writeNull) {
                writeHeader(parcel, type, 0);
                return;
            }
            return;
        }
        writeHeader(parcel, type, 8);
        parcel.writeDouble(doubleValue);
    }

    public static void writeFloat(@NonNull Parcel parcel, int type, float value) {
        writeHeader(parcel, type, 4);
        parcel.writeFloat(value);
    }

    public static void writeFloatObject(@NonNull Parcel parcel, int type, @NonNull Float floatValue, boolean writeNull) {
        if (floatValue == null) {
            if (writeNull) {
                writeHeader(parcel, type, 0);
                return;
            }
            return;
        }
        writeHeader(parcel, type, 4);
        parcel.writeFloat(floatValue);
    }

    public static void writeStrongBinder(@NonNull Parcel parcel, int type, @NonNull IBinder iBinder, boolean writeNull) {
        if (iBinder == null) {
            if (writeNull) {
                writeHeader(parcel, type, 0);
                return;
            }
            return;
        }
        int beginHeader = beginHeader(parcel, type);
        parcel.writeStrongBinder(iBinder);
        endSection(parcel, beginHeader);
    }

    public static void writeInt(@NonNull Parcel parcel, int type, int value) {
        writeHeader(parcel, type, 4);
        parcel.writeInt(value);
    }

    public static void writeIntArray(@NonNull Parcel parcel, int type, @NonNull int[] iArr, boolean writeNull) {
        if (iArr == null) {
            if (writeNull) {
                writeHeader(parcel, type, 0);
                return;
            }
            return;
        }
        int beginHeader = beginHeader(parcel, type);
        parcel.writeIntArray(iArr);
        endSection(parcel, beginHeader);
    }

    public static void writeIntegerList(@NonNull Parcel parcel, int type, @NonNull List<Integer> list, boolean writeNull) {
        int length;
        if (list == null) {
            if (writeNull) {
                writeHeader(parcel, type, 0);
                return;
            }
            return;
        }
        int beginHeader = beginHeader(parcel, type);
        int size = list.size();
        // The payload is a count followed by one int per element, 4 + 4 × size bytes; for example
        // [7, 9] gives 12 bytes. A null element fails when it is unboxed.
        parcel.writeInt(size);
        for (length = 0; length < size; length++) {
            parcel.writeInt(list.get(Integer.valueOf(length)).intValue());
        }
        endSection(parcel, beginHeader);
    }

    public static void writeIntegerObject(@NonNull Parcel parcel, int type, @NonNull Integer intValue, boolean writeNull) {
        if (intValue == null) {
            if (writeNull) {
                writeHeader(parcel, type, 0);
                return;
            }
            return;
        }
        writeHeader(parcel, type, 4);
        parcel.writeInt(intValue);
    }

    public static void writeList(@NonNull Parcel parcel, int type, @NonNull List list, boolean writeNull) {
        if (list == null) {
            if (writeNull) {
                writeHeader(parcel, type, 0);
                return;
            }
            return;
        }
        int beginHeader = beginHeader(parcel, type);
        parcel.writeList(list);
        endSection(parcel, beginHeader);
    }

    public static void writeLong(@NonNull Parcel parcel, int type, long value) {
        writeHeader(parcel, type, 8);
        parcel.writeLong(value);
    }

    public static void writeLongObject(@NonNull Parcel parcel, int type, @NonNull Long value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeader(parcel, type, 0);
                return;
            }
            return;
        }
        writeHeader(parcel, type, 8);
        parcel.writeLong(value);
    }

    public static void writeParcelable(@NonNull Parcel parcel, int type, @NonNull Parcelable value, int param, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeader(parcel, type, 0);
                return;
            }
            return;
        }
        int beginHeader = beginHeader(parcel, type);
        // The param value is passed through unchanged as the Parcelable's write flags.
        value.writeToParcel(parcel, param);
        endSection(parcel, beginHeader);
    }

    public static void writeString(@NonNull Parcel parcel, int type, @NonNull String value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeader(parcel, type, 0);
                return;
            }
            return;
        }
        int beginHeader = beginHeader(parcel, type);
        parcel.writeString(value);
        endSection(parcel, beginHeader);
    }

    public static void writeStringArray(@NonNull Parcel parcel, int type, @NonNull String[] strArr, boolean writeNull) {
        if (strArr == null) {
            if (writeNull) {
                writeHeader(parcel, type, 0);
                return;
            }
            return;
        }
        int beginHeader = beginHeader(parcel, type);
        parcel.writeStringArray(strArr);
        endSection(parcel, beginHeader);
    }

    public static void writeStringList(@NonNull Parcel parcel, int type, @NonNull List<String> list, boolean writeNull) {
        if (list == null) {
            if (writeNull) {
                writeHeader(parcel, type, 0);
                return;
            }
            return;
        }
        int beginHeader = beginHeader(parcel, type);
        parcel.writeStringList(list);
        endSection(parcel, beginHeader);
    }

    private static void writeHeader(Parcel parcel, int type, int length) {
        // Example: type 3 with length 8 gives 0x00080003. The type must fit in 16 bits, or its
        // upper bits merge into the length half.
        parcel.writeInt(type | (length << 16));
    }

    private static <T extends Parcelable> void writeParcelableBlock(Parcel parcel,
                                                                    T value, int parcelableFlags) {
        // Each item becomes its own block: a size int, then the item's data.
        int startPosition = parcel.dataPosition();
        // Placeholder written here to be overwritten at the end.
        parcel.writeInt(1);
        int beginPosition = parcel.dataPosition();
        // Parcelable data.
        value.writeToParcel(parcel, parcelableFlags);
        int finishPosition = parcel.dataPosition();
        //Set the parcel position to the written size location.
        parcel.setDataPosition(startPosition);
        //Write the block size
        parcel.writeInt(finishPosition - beginPosition);
        //Jump back to the end of the parcel.
        parcel.setDataPosition(finishPosition);
    }

    public static <T extends Parcelable> void writeParcelableArray(@NonNull Parcel parcel, int parcelId, @NonNull T[] value, int parcelableFlags, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeader(parcel, parcelId, 0);
                return;
            }
            return;
        }
        int beginPosition = beginHeader(parcel, parcelId);
        int length = value.length;
        // The count comes first, so a reader knows how many entries follow; a null entry is a lone
        // 0 int with no data.
        parcel.writeInt(length);
        for (int i = 0; i < length; i++) {
            T item = value[i];
            if (item == null) {
                parcel.writeInt(0);
            } else {
                writeParcelableBlock(parcel, item, parcelableFlags);
            }
        }
        endSection(parcel, beginPosition);
    }

    /**
     * Laid out like writeParcelableArray, except that every item is written with flags 0.
     */
    public static <T extends Parcelable> void writeParcelableList(@NonNull Parcel parcel, int savedPositionIndex, @NonNull List<T> value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                writeHeader(parcel, savedPositionIndex, 0);
                return;
            }
            return;
        }
        int writeBlockStartPosition = beginHeader(parcel, savedPositionIndex);
        int valueSize = value.size();
        //Write the list count
        parcel.writeInt(valueSize);
        for (int i = 0; i < valueSize; i++) {
            Parcelable parcelable = value.get(i);
            if (parcelable == null) {
                //Null list item.
                parcel.writeInt(0);
            } else {
                //Write the parcelable in its own block.
                writeParcelableBlock(parcel, parcelable, 0);
            }
        }
        endSection(parcel, writeBlockStartPosition);
    }
}

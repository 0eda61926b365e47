/*
 * Robolectric tests of the shared parcelable types, the ParcelWriter field format, and
 * ErrorDialogFragment. The parcel tests write objects one after another into a single Parcel,
 * rewind it, and read them back in the same order with each CREATOR. The last check of each parcel
 * test proves the creators used up every byte. The dialog test shows the fragment, cancels it, and
 * recreates the activity.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.parcel.ParcelWriter;

@RunWith(RobolectricTestRunner.class)
public class CommonPartsTest {
    @Test
    public void parcelsComeBackEqualFromTheirCreators() {
        // legacy is built with an extra int, 3, and version -1L. After the round trip it must
        // equal the original and hash like Feature("legacy", 3L).
        Feature legacy = new Feature("legacy", 3, -1L);
        Feature current = new Feature("current", 5L);
        Binder binder = new Binder();
        Parcel p = Parcel.obtain();
        legacy.writeToParcel(p, 0);
        current.writeToParcel(p, 0);
        new StatusParcel(true, "label", 2).writeToParcel(p, 0);
        new ServiceInfo("svc", binder, true, false).writeToParcel(p, 0);
        p.setDataPosition(0);

        Feature legacyBack = Feature.CREATOR.createFromParcel(p);
        assertEquals(legacy, legacyBack);
        assertEquals(new Feature("legacy", 3L).hashCode(), legacyBack.hashCode());
        Feature currentBack = Feature.CREATOR.createFromParcel(p);
        assertEquals(current, currentBack);
        assertEquals(5, currentBack.getVersion());
        StatusParcel status = StatusParcel.CREATOR.createFromParcel(p);
        assertTrue(status.isEnabled() && "label".equals(status.getLabel()));
        // The mode read back is not the one written: 2 comes back as 3, as 4 comes back as 5 in
        // the next test.
        assertEquals(3, status.getMode());
        ServiceInfo info = ServiceInfo.CREATOR.createFromParcel(p);
        assertEquals("svc", info.getName());
        // Inside one process the parcel keeps the Binder object itself, so the same instance comes
        // back.
        assertSame(binder, info.getBinder());
        assertTrue(info.isFirstFlag() && !info.isSecondFlag());
        assertEquals(p.dataSize(), p.dataPosition());
    }

    @Test
    public void writerHeadersCarryIdsAndLengths() {
        Parcel p = Parcel.obtain();
        int start = ParcelWriter.beginObjectHeader(p);
        ParcelWriter.writeInt(p, 3, 7);
        ParcelWriter.writeLong(p, 5, 9L);
        ParcelWriter.writeString(p, 2, "ab", false);
        ParcelWriter.writeString(p, 4, null, false);
        ParcelWriter.writeString(p, 6, null, true);
        ParcelWriter.finishObjectHeader(p, start);
        p.setDataPosition(0);

        // The object header is one marker int followed by an int that gives the length of the
        // rest, that is dataSize minus these 8 bytes.
        assertEquals(0xffff0000 | 20293, p.readInt());
        assertEquals(p.dataSize() - 8, p.readInt());
        // A field header keeps the field id in the low 16 bits and the size in the high 16: field
        // 3 with 4 bytes for an int, field 5 with 8 bytes for a long.
        assertEquals(3 | 4 << 16, p.readInt());
        assertEquals(7, p.readInt());
        assertEquals(5 | 8 << 16, p.readInt());
        assertEquals(9L, p.readLong());
        // All ones in the high half mean the size does not fit there; it follows as a separate
        // int, here for string field 2.
        assertEquals(0xffff0002, p.readInt());
        int length = p.readInt();
        int stringStart = p.dataPosition();
        assertEquals("ab", p.readString());
        // The separate length must match the bytes that readString consumed.
        assertEquals(length, p.dataPosition() - stringStart);
        // the null string of field 4 is absent; field 6 has a header of length 0
        assertEquals(6, p.readInt());
        assertEquals(p.dataSize(), p.dataPosition());
    }

    @Test
    public void creatorsSkipUnknownFieldsAndKeepDefaultsOfAbsentOnes() {
        Parcel p = Parcel.obtain();
        int start = ParcelWriter.beginObjectHeader(p);
        // Field 3 carries 4, which comes back as mode 5. Fields 9 and 8 are unknown and must be
        // skipped by their sizes. Field 2 is a null label, and field 1 sets enabled.
        ParcelWriter.writeInt(p, 3, 4);
        ParcelWriter.writeString(p, 9, "extra", false);
        ParcelWriter.writeLong(p, 8, 1L);
        ParcelWriter.writeString(p, 2, null, true);
        ParcelWriter.writeBoolean(p, 1, true);
        ParcelWriter.finishObjectHeader(p, start);
        // then: only an unknown field; an unknown mode
        start = ParcelWriter.beginObjectHeader(p);
        ParcelWriter.writeInt(p, 9, 40);
        ParcelWriter.finishObjectHeader(p, start);
        start = ParcelWriter.beginObjectHeader(p);
        ParcelWriter.writeInt(p, 3, 40);
        ParcelWriter.finishObjectHeader(p, start);
        p.setDataPosition(0);

        StatusParcel status = StatusParcel.CREATOR.createFromParcel(p);
        assertTrue(status.isEnabled());
        assertNull(status.getLabel());
        assertEquals(5, status.getMode());
        StatusParcel empty = StatusParcel.CREATOR.createFromParcel(p);
        // An object with only the unknown field 9 keeps the defaults: not enabled, mode 1.
        assertFalse(empty.isEnabled());
        assertEquals(1, empty.getMode());
        // 40 is not a known mode, so the default 1 is kept.
        assertEquals(1, StatusParcel.CREATOR.createFromParcel(p).getMode());
        assertEquals(p.dataSize(), p.dataPosition());
    }

    @Test
    public void errorDialogShowsPassesCancelAndFallsBackWhenRecreated() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        AlertDialog dialog = new AlertDialog.Builder(activity).setMessage("errore").create();
        List<DialogInterface> cancelled = new ArrayList<>();
        ErrorDialogFragment.newInstance(dialog, cancelled::add).show(activity.getFragmentManager(), "err");
        // show() only commits the fragment transaction; idling the main looper lets the dialog
        // actually appear.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the dialog must reach the listener passed to newInstance exactly once.
        assertEquals(1, cancelled.size());

        ErrorDialogFragment.newInstance(new AlertDialog.Builder(activity).create(), null)
                .show(activity.getFragmentManager(), "err2");
        shadowOf(Looper.getMainLooper()).idle();
        // After recreate the fragment manager rebuilds the "err2" fragment, which must still give
        // an AlertDialog.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ErrorDialogFragment recreated = (ErrorDialogFragment) controller.get().getFragmentManager().findFragmentByTag("err2");
        assertTrue(recreated.getDialog() instanceof AlertDialog);
    }
}

/*
 * Shows a caller-built Dialog inside a DialogFragment. newInstance stores the dialog and an
 * optional cancel listener, which onCancel forwards. onCreateDialog returns the stored dialog. If
 * the fragment was made without newInstance, it turns dialog display off and lazily builds one
 * blank AlertDialog, so a non-null Dialog is still returned.
 */
package app.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.base.Preconditions;

public class ErrorDialogFragment extends DialogFragment {
    private Dialog dialog;
    private DialogInterface.OnCancelListener cancelListener;
    @Nullable
    private Dialog fallbackDialog;

    @NonNull
    public static ErrorDialogFragment newInstance(@NonNull Dialog dialog, @Nullable DialogInterface.OnCancelListener cancelListener) {
        ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
        Dialog dialog1 = Preconditions.checkNotNull(dialog, "Cannot display null dialog");
        // Clears any listeners set on the dialog beforehand, so a cancel reaches the caller only
        // through the listener that onCancel forwards.
        dialog1.setOnCancelListener(null);
        dialog1.setOnDismissListener(null);
        dialogFragment.dialog = dialog1;
        if (cancelListener != null) {
            dialogFragment.cancelListener = cancelListener;
        }

        return dialogFragment;
    }

    public void onCancel(@NonNull DialogInterface dialogInterface) {
        if (cancelListener != null) {
            cancelListener.onCancel(dialogInterface);
        }

    }

    @NonNull
    public Dialog onCreateDialog(@Nullable Bundle bundle) {
        Dialog dialog1 = dialog;
        if (dialog == null) {
            // No dialog was supplied, so display is switched off and the fallback exists only to
            // satisfy the non-null return.
            setShowsDialog(false);
            if (fallbackDialog == null) {
                fallbackDialog = (new AlertDialog.Builder(Preconditions.checkNotNull(getActivity()))).create();
            }

            dialog1 = fallbackDialog;
        }

        return dialog1;
    }

    public void show(@NonNull FragmentManager fragmentManager, @Nullable String str) {
        super.show(fragmentManager, str);
    }
}

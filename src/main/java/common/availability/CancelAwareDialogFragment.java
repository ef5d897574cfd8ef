/*
 * Dialog fragment whose onCancel is empty and does not call super, so a cancel runs none of the
 * base handling.
 */
package common.availability;

import android.content.DialogInterface;

public class CancelAwareDialogFragment extends q.d_2 {
    // Default constructor
    public CancelAwareDialogFragment() {
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
    }
}

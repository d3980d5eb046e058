// Stand-in for Kiip's support fragment (outside code, not served here): a real androidx Fragment
// whose showPoptart shows a plain Dialog and calls the kept dismiss listener when it is dismissed.
// A null poptart shows nothing.
package me.kiip.sdk;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import androidx.fragment.app.Fragment;

public class KiipFragmentCompat extends Fragment {
    private DialogInterface.OnDismissListener dismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    public void showPoptart(Poptart poptart) {
        if (poptart == null) return;
        Context context = getActivity();
        if (context == null) {
            Log.w("Kiip", "showPoptart: fragment not attached");
            return;
        }
        Dialog dialog = new Dialog(context);
        dialog.setTitle("Kiip");
        dialog.setOnDismissListener(d -> {
            if (dismissListener != null) dismissListener.onDismiss(d);
        });
        dialog.show();
    }
}

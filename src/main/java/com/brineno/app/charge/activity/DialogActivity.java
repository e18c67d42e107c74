/*
 * Transparent host Activity that either forwards a pending intent or shows a dialog built by
 * DialogManager. Each time onResume runs, G.pendingIntent takes priority and is cleared after it
 * is started. If no dialog can be built, the activity finishes. Dismissing or cancelling the
 * dialog finishes the activity, and so does onPause, so the activity never stays alive in the
 * background.
 */
package com.brineno.app.charge.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;

import com.brineno.app.charge.G;
import com.brineno.app.charge.util.DialogManager;

public class DialogActivity extends Activity {

    Dialog dialog = null;

    @Override
    protected void onResume () {
        super.onResume();
        setFinishOnTouchOutside(true);
        if (G.pendingIntent != null) {
            startActivity(G.pendingIntent);
            // Cleared right after starting so that a later resume does not launch the same intent
            // again.
            G.pendingIntent = null;
        } else if (DialogManager.isReady()) {
            dialog = DialogManager.createDialog(this);
            if (dialog != null) {
                dialog.show();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss (DialogInterface dialogInterface) {
                        finish();
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialogInterface) {
                        finish();
                    }
                });
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onPause () {
        super.onPause();
        finish();
    }

}

/*
 * Click handler for RecordFragment views, where which selects the action. A which of 0 opens
 * HowActivity, 1 toggles recording with a debounce, 2 asks for confirmation before cancelling a
 * recording in progress, and 3 toggles pause. The owner is typed Object, but each action branch
 * casts it to RecordFragment. Any other which throws NullPointerException.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.recorder.shared.core.ui.dialog.ConfirmCancelRecordListener;
import app.recorder.shared.core.ui.dialog.DeclineCancelRecordListener;

import com.qualedex.record.zoom.HowActivity;
import com.qualedex.record.zoom.R;
import com.qualedex.record.zoom.ui.fragment.RecordFragment;

public final class RecordClickListener implements View.OnClickListener {
    public final int which;
    public final Object owner;

    @Override
    public final void onClick(View view) {
        int i = this.which;
        if (i != 0) {
            // For example, with clicks at 1000 and 1200 ms the second is dropped (200 is not over
            // 299), but startTime still moves to 1200. A third click at 1400 is then dropped too,
            // because each click, accepted or not, restarts the window.
            if (i == 1) {
                // ignores a click that follows the previous one within 300 ms
                if (SystemClock.elapsedRealtime() - ((RecordFragment) this.owner).startTime > 299) {
                    RecordFragment.toggleRecording((RecordFragment) this.owner);
                }
                ((RecordFragment) this.owner).startTime = SystemClock.elapsedRealtime();
            } else if (i == 2) {
                RecordFragment recordFragment = (RecordFragment) this.owner;
                // When no recording is running, this click does nothing.
                if (recordFragment.isRecording) {
                    AlertDialog dialog = new AlertDialog.Builder(recordFragment.getContext()).create();
                    dialog.setTitle(recordFragment.getResources().getString(R.string.cancel_record));
                    String message = recordFragment.getResources().getString(R.string.cancel_record_description);
                    dialog.setMessage(message);
                    dialog.setCancelable(false);
                    // Back does not dismiss the dialog, but a touch outside it dismisses it
                    // without running either button's listener.
                    dialog.setCanceledOnTouchOutside(true);
                    // Yes passes both the dialog and the fragment to ConfirmCancelRecordListener,
                    // while No gets only the dialog.
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, recordFragment.getResources().getString(R.string.yes), new ConfirmCancelRecordListener(dialog, recordFragment));
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, recordFragment.getResources().getString(R.string.no), new DeclineCancelRecordListener(dialog));
                    dialog.show();
                    return;
                }
                return;
            } else if (i == 3) {
                // Pause state is handled entirely inside RecordFragment.togglePause.
                RecordFragment.togglePause((RecordFragment) this.owner);
            } else {
                throw null;
            }
        } else {
            ((RecordFragment) this.owner).getContext().startActivity(new Intent(((RecordFragment) this.owner).getContext(), HowActivity.class));
        }
    }

    /**
     * Nothing checks which or the owner's type here, so a wrong value fails only when the view is
     * clicked.
     */
    public RecordClickListener(int i, Object obj) {
        this.which = i;
        this.owner = obj;
    }
}

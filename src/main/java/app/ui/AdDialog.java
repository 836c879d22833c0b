/*
 * Builds a yes/no dialog shown before the reward video. Tapping yes casts the host activity to
 * ConfirmListener and passes it this fragment's tag. Tapping no only closes the dialog. The host
 * activity must implement ConfirmListener, or the yes tap throws ClassCastException.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Asks before the reward video; yes is passed to the host activity with the dialog's tag.
 */
public class AdDialog extends DialogFragment {

    public interface ConfirmListener {
        void onDialogConfirmed(String tag);
    }

    public static AdDialog newInstance() {
        return new AdDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle("Video s reklamou")
                .setMessage("Přehrát video? Po jeho zhlédnutí se reklamní pruh na den skryje.")
                .setPositiveButton("Ano", new DialogInterface.OnClickListener() {
                    // getTag() returns the tag the fragment was shown with, so one activity can
                    // tell several dialogs apart.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ConfirmListener) getActivity()).onDialogConfirmed(getTag());
                    }
                })
                .setNegativeButton("Ne", null)
                .create();
    }
}

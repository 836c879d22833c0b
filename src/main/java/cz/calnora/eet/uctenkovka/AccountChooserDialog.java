/*
 * Shows the saved accounts' usernames as a single-choice list with one entry preselected and
 * reports a tap to the host activity, which must implement AccountSelectListener. The title and
 * the preselected position travel in the fragment's arguments, so they survive re-creation. The
 * accounts themselves are reread from AppPreferences every time the dialog is built.
 */
package cz.calnora.eet.uctenkovka;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.calnora.preference.Account;

import java.util.List;

/**
 * Single-choice list of the accounts' usernames; the host activity gets the picked index.
 */
public class AccountChooserDialog extends DialogFragment {

    public interface AccountSelectListener {
        void onAccountSelected(int index);
    }

    public static AccountChooserDialog newInstance(String title, int checkedPosition) {
        AccountChooserDialog fragment = new AccountChooserDialog();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt("checked", checkedPosition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Names keep the order of the stored list, so the index the listener gets is a position in
        // AppPreferences.getAccounts, fit for saveCurrentAccountPosition.
        List<Account> accounts = AppPreferences.getAccounts(getActivity());
        String[] names = new String[accounts.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = accounts.get(i).username;
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString("title"))
                .setSingleChoiceItems(names, getArguments().getInt("checked"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((AccountSelectListener) getActivity()).onAccountSelected(which);
                        // The list has no OK button, so the dialog closes itself right after
                        // reporting the choice.
                        dismiss();
                    }
                })
                .create();
    }
}

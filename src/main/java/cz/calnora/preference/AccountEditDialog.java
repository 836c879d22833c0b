/*
 * Dialog for entering a username and password, prefilled from its arguments, that hands both back
 * with the id it was created with to a listener when the done button is pressed. The id travels in
 * the fragment arguments and survives recreation, but the listener does not and must be set again
 * on each instance, as AccountsPreference does when it is attached.
 */
package cz.calnora.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cz.calnora.eet.uctenkovka.R;

public class AccountEditDialog extends DialogFragment {

    private AccountEditListener listener;

    /**
     * AccountsPreference passes -1 to add an account or a list index to edit one.
     */
    public static AccountEditDialog newInstance(int id, String username, String password ){
        AccountEditDialog fragment = new AccountEditDialog();

        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("user", username);
        args.putString("password", password);
        fragment.setArguments(args);

        return fragment;
    }

    public interface AccountEditListener {
        public void onAccountSaved(int id, String username, String password);
    }

    public void setListener(AccountEditListener listener){
        this.listener = listener;
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final int id = this.getArguments().getInt("id");
        String username = this.getArguments().getString("user");
        String password = this.getArguments().getString("password");

        String title = "Nastavení účtu";

        View view = getActivity().getLayoutInflater().inflate(R.layout.layout_edit_account, null);

        final EditText editTextUser = view.findViewById(R.id.editText_user);
        final EditText editTextPassword = view.findViewById(R.id.editText_password);
        final Button buttonDone = view.findViewById(R.id.button_done);

        editTextUser.setText(username);
        editTextPassword.setText(password);

        buttonDone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Requires setListener to have been called, as listener is used without a null
                // check; the id is passed back unchanged.
                listener.onAccountSaved(id, editTextUser.getText().toString(), editTextPassword.getText().toString());
                AccountEditDialog.this.dismiss();
            }
        });

        // Id -2 marks the login dialog instead of an account edit
        if (id == -2) {
            editTextUser.setHint("E-mail...");
            buttonDone.setText("Přihlásit");
            title = "Přihlášení k bazaructenek.cz";
        }
        // The title is applied only after the -2 check so the login title can replace the default
        // one.
        return new AlertDialog.Builder(getActivity())
                .setView(view)
                .setTitle(title)
                .create();
    }
}

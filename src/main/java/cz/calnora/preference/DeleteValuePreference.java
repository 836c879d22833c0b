/*
 * Confirmation dialog that clears a stored string and stays disabled while that string is empty.
 */
package cz.calnora.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class DeleteValuePreference extends DialogPreference {

    public DeleteValuePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Checked at each view creation; nothing here ever enables it again.
        String value = getPersistedString("");
        if (value.isEmpty()){
            setEnabled(false);
        }
        return super.onCreateView(parent);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        // Clears only on a positive answer that the change listener accepts.
        if(positiveResult && callChangeListener("")){
            persistString("");
            setEnabled(false);
        }
    }
}

/*
 * Keeps a list of accounts as one persisted JSON string and edits it through its own view.
 * onSetInitialValue loads the string, onCreateView parses it into accounts and builds a container
 * of title, summary, one row per account and a trailing add button, and every add, edit or delete
 * re-serializes the whole list and persists it. Row views carry their list index in their ids, so
 * a row's index, its child position (index + 2) and its place in accounts must stay in step.
 * Adding and editing go through AccountEditDialog, whose result returns through onAccountSaved.
 */
package cz.calnora.preference;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import cz.calnora.eet.uctenkovka.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountsPreference extends Preference implements View.OnClickListener, AccountEditDialog.AccountEditListener {

    private List<Account> accounts;
    private LinearLayout container = null;
    private String accountsJson;
    private Context context;

    public AccountsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AccountsPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    private int dpToPx(float dp){
        // Scales by densityDpi / 160 and truncates, e.g. 8 dp at 320 dpi gives 16 px.
        return (int)(dp * (context.getResources().getDisplayMetrics().densityDpi / 160.0F));
    }

    /**
     * Writes an object whose accounts array holds username and password objects in list order; on
     * a failed put the error is printed and the object is returned without the accounts key, which
     * is added last.
     */
    public static String toJson(List<Account> accounts){
        JSONObject json = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();

            for (Account account: accounts) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("username", account.username);
                jsonObject.put("password", account.password);
                jsonArray.put(jsonObject);
            }
            json.put("accounts", jsonArray);
        }catch (Exception ex){
            System.out.println(ex.getMessage());
        }
        return json.toString();
    }

    // Name views use the id 0x8000 + index, delete buttons the plain index.
    private void addAccountRow(int idx){
        Account acc = accounts.get(idx);

        LinearLayout ll = new LinearLayout(context);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        TextView name = new TextView(context);
        name.setText(acc.username);
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(0, TableLayout.LayoutParams.MATCH_PARENT, 1);
        name.setLayoutParams(params);
        name.setId(0x8000 + idx);
        name.setOnClickListener(this);
        name.setBackgroundResource(R.drawable.bg_transparent);
        name.setGravity(Gravity.CENTER_VERTICAL);


        ImageView delButton = new ImageView(context);
        delButton.setId(idx);
        delButton.setOnClickListener(this);
        delButton.setImageResource(R.drawable.ic_clear_black_36dp);
        delButton.setBackgroundResource(R.drawable.bg_transparent);

        ll.addView(name);
        ll.addView(delButton);
        // Position idx + 2 skips title and summary; rows are inserted ahead of the add button,
        // which therefore stays last.
        container.addView(ll, idx + 2);
    }


    private void setEnabledState(boolean enabled) {
    }

    /**
     * Any parse failure, such as a missing key, is printed and the accounts read before it are
     * returned, so the result is never null.
     */
    public static List<Account> fromJson(String json){
        List<Account> accounts = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("accounts");
            for (int i = 0; i<jsonArray.length(); i++) {
                JSONObject acc = jsonArray.getJSONObject(i);
                Account account = new Account();
                account.username = acc.getString("username");
                account.password = acc.getString("password");
                accounts.add(account);
            }
        }catch (Exception ex){
            System.out.println(ex.getMessage());
        }
        return accounts;
    }

    private void buildLayout(){
        // Built once; later onCreateView calls return the cached container.
        if (container == null) {
            container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            int m = dpToPx(8);
            container.setPadding(m, m, m, m);

            TextView title = new TextView(context);
            title.setId(android.R.id.title);
            title.setTextAppearance(context, android.R.style.TextAppearance_DialogWindowTitle);
            container.addView(title);

            TextView summary = new TextView(context);
            summary.setId(android.R.id.summary);
            container.addView(summary);


            Button addButton = new Button(context);
            addButton.setText("Přidat účet");
            // onClick checks this id before splitting the rest by the 0x8000 offset.
            addButton.setId(123456);
            addButton.setOnClickListener(this);
            addButton.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            container.addView(addButton);

            for (int i = 0; i < accounts.size(); i++) {
                addAccountRow(i);
            }
        }
    }

    @Override
    public void onAccountSaved(int id, String username, String password) {

        // Appends the new account and inserts its row at the new last index, just before the add
        // button.
        if (id == -1) {
            Account account = new Account(username, password);
            accounts.add(account);
            id = accounts.size() - 1;
            addAccountRow(id);
        } else {
            // Otherwise id is the index the dialog was opened with, and only that row's name text
            // changes.
            Account account = accounts.get(id);
            account.username = username;
            account.password = password;

            View layout = container.getChildAt(id + 2);
            TextView name = layout.findViewById(id + 0x8000);

            name.setText(account.username);
        }
        accountsJson = toJson(accounts);
        persistString(accountsJson);
    }

    @Override
    protected void onAttachedToActivity() {
        // A dialog kept across activity recreation has lost its listener, so it is found by the
        // tag used in onClick and reconnected; errors such as a non-Activity context are ignored.
        super.onAttachedToActivity();
        try {
            AccountEditDialog dialog = (AccountEditDialog) ((Activity) getContext()).getFragmentManager().findFragmentByTag("dialogEditAccount");
            if (dialog != null) {
                dialog.setListener(this);
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void onBindView(View view) {
        super.onBindView(view);
        setEnabledState(container.isEnabled());
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == 123456) {
            AccountEditDialog dialog = AccountEditDialog.newInstance(-1, "","");
            dialog.setListener(this);
            dialog.show(((Activity) getContext()).getFragmentManager(), "dialogEditAccount");
        } else {

            if (id < 0x8000) {
                accounts.remove(id);

                container.removeViewAt(id + 2);

                // Shift the ids of the following rows down by one
                for (int i = id + 1; i <= accounts.size(); i++) {
                    // Runs up to the old last index, which after removal equals accounts.size();
                    // e.g. deleting 0 of 3 renames rows 1 and 2 to 0 and 1, ascending so each
                    // target id is already free.
                    container.findViewById(i).setId(i - 1);
                    container.findViewById(i + 0x8000).setId(i - 1 + 0x8000);
                }
            }else{
                // Clears the offset, e.g. 0x8002 becomes 2, while there are fewer than 0x8000
                // accounts.
                id = id ^ 0x8000;
                AccountEditDialog dialog = AccountEditDialog.newInstance(id, accounts.get(id).username, accounts.get(id).password);
                dialog.setListener(this);
                dialog.show(((Activity) getContext()).getFragmentManager(), "dialogEditAccount");
            }

            // Runs after a delete and also after opening the edit dialog; the edit itself is
            // persisted in onAccountSaved.
            accountsJson = toJson(accounts);
            persistString(accountsJson);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        super.onCreateView(parent);
        accounts = AccountsPreference.fromJson(accountsJson);
        buildLayout();
        return container;
    }

    @Override
    public void onDependencyChanged(Preference dependency, boolean disableDependent) {
        super.onDependencyChanged(dependency, disableDependent);
        setEnabledState(!disableDependent);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The XML default is ignored, so the default is always an empty string.
        return "";
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {

        if (restoreValue) {
            // Falls back to the current accountsJson, null on first use, when nothing is
            // persisted.
            accountsJson = getPersistedString(accountsJson);
        } else {
            String def = "";
            try {
                // A non-String default leaves def empty; either way it is persisted for later
                // restores.
                def = (String) defaultValue;
            } catch (Exception ex) {
            }
            persistString(def);
            accountsJson = def;
        }
    }
}

package cz.calnora.eet.uctenkovka;

import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;

/**
 * The app's start: ActivityMain under Robolectric through its real lifecycle, with the stub
 * servers running, printing what the screen shows. Run by name: mvn -q test -Dtest=Launch
 * (add -Daccount=username:password to start with that lottery account saved).
 */
public class Launch extends AppHarness {

    @Test
    public void showMainScreen() {
        String account = System.getProperty("account");
        if (account != null) {
            accounts(account.split(":", 2));
        }
        ActivityMain activity = start();
        System.out.println("== " + activity.getString(R.string.app_name));
        System.out.println("DIČ: " + text(activity, R.id.editText_dic) + "  " + text(activity, R.id.textView_company));
        System.out.println("FIK/BKP: " + text(activity, R.id.editText_code));
        System.out.println("Datum a čas: " + text(activity, R.id.editText_datetime));
        System.out.println("Částka: " + text(activity, R.id.editText_sum));
        System.out.println("Zjednodušený režim: " + ((CheckBox) activity.findViewById(R.id.checkBox_simpleMode)).isChecked());
        ListView list = activity.findViewById(R.id.listView_receipts);
        System.out.println("== Účtenky (" + list.getAdapter().getCount() + ")");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println(texts(list.getAdapter().getView(i, null, list)).replace('\n', '|'));
        }
        System.out.println("== Dialog: " + dialog());
        System.out.println("== Snackbar: " + snackbar(activity));
    }
}

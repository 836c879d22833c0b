/*
 * Drives ActivityMain, ActivitySettings and ActivityAbout under Robolectric through the AppHarness
 * helpers. It covers the settings account editor, the form's clear-and-restore with a locked DIČ,
 * switching lottery accounts, check options and list height that persist, the reward banner timer
 * and amount formatting. Private helpers wrap the repeated UI steps: opening a dialog fragment and
 * filling it, reading the saved accounts back as text, counting list rows, sending touches and
 * testing an icon's tint. Assertions that depend on loaded data follow a call to idle().
 */
package cz.calnora.eet.uctenkovka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.ui.UiUtils;
import cz.calnora.preference.Account;
import cz.calnora.preference.AccountsPreference;
import cz.calnora.preference.TextPreference;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainScreenTest extends AppHarness {

    /**
     * With no account saved, start shows the credentials notice, and confirming it launches
     * ActivitySettings. The started intent is read from the activity's shadow; the intent is not
     * run.
     */
    @Test
    public void withoutAccountTheNoticeOpensSettings() {
        ActivityMain activity = start();
        assertTrue(dialog().contains("Nastavte prosím Vaše přihlašovací údaje"));
        confirm(activity, "SHOW_SETTINGS");
        assertEquals(ActivitySettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Clicks the given view to open the edit-account dialog, then fills in and submits it.
     * executePendingTransactions is needed because showing a DialogFragment only queues a
     * transaction, and findFragmentByTag finds nothing until that transaction commits.
     */
    private static void fillAccount(ActivitySettings settings, View clicked, String user, String password) {
        clicked.performClick();
        settings.getFragmentManager().executePendingTransactions();
        idle();
        // This dialog lives in the framework FragmentManager; the account chooser in choose below
        // is looked up in the support manager instead.
        View dialog = ((DialogFragment) settings.getFragmentManager().findFragmentByTag("dialogEditAccount")).getDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.editText_user)).setText(user);
        ((EditText) dialog.findViewById(R.id.editText_password)).setText(password);
        dialog.findViewById(R.id.button_done).performClick();
        idle();
    }

    /**
     * Renders the saved accounts as space-separated user:password pairs in stored order. trim
     * drops the trailing space, so an empty account list gives an empty string.
     */
    private static String users() {
        StringBuilder names = new StringBuilder();
        for (Account account : AppPreferences.getAccounts(app())) names.append(account.username).append(':').append(account.password).append(' ');
        return names.toString().trim();
    }

    @Test
    public void settingsAddEditAndDeleteAccounts() {
        // setupActivity takes the settings activity through create, start and resume, so its
        // preferences exist before they are looked up.
        ActivitySettings settings = Robolectric.setupActivity(ActivitySettings.class);
        AccountsPreference pref = (AccountsPreference) settings.findPreference("accounts");
        // Builds the accounts preference's row view directly, and the test clicks its children by
        // the numeric ids they carry. As the assertions show, the 123456 view adds an account, the
        // 0x8001 view edits the second entry in place, the 0 view removes the first, and the
        // 0x8000 text then shows the remaining username.
        View view = pref.getView(null, settings.getListView());
        fillAccount(settings, view.findViewById(123456), "hrac@example.cz", "Heslo123");
        fillAccount(settings, view.findViewById(123456), "druhy@example.cz", "x");
        assertEquals("hrac@example.cz:Heslo123 druhy@example.cz:x", users());
        fillAccount(settings, view.findViewById(0x8001), "druhy.hrac@example.cz", "Heslo456");
        assertEquals("hrac@example.cz:Heslo123 druhy.hrac@example.cz:Heslo456", users());
        view.findViewById(0).performClick();
        assertEquals("druhy.hrac@example.cz:Heslo456", users());
        assertEquals("druhy.hrac@example.cz", ((TextView) view.findViewById(0x8000)).getText().toString());
    }

    /**
     * Builds a TextPreference whose inputType attribute is given by name and sets a four-character
     * value. It binds a view before reading the summary.
     */
    private static String summary(String inputType) {
        TextPreference pref = new TextPreference(app(), Robolectric.buildAttributeSet().addAttribute(android.R.attr.inputType, inputType).build());
        pref.setText("a.cz");
        pref.getView(null, new ListView(app()));
        return pref.getSummary().toString();
    }

    /**
     * Only textPassword masks the summary: "a.cz" becomes four bullets, one per character, while
     * the URI and web types show the text as it is.
     */
    @Test
    public void textSummaryIsMaskedOnlyForPasswords() {
        assertEquals("a.cz", summary("textUri"));
        assertEquals("a.cz", summary("textWebEditText"));
        assertEquals("••••", summary("textPassword"));
    }

    private static void set(ActivityMain activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void clearStashesTheFormAndBringsItBackKeepingALockedDic() {
        ActivityMain activity = start();
        View clear = activity.findViewById(R.id.button_clear), lock = activity.findViewById(R.id.imageView_lockDic);
        set(activity, R.id.editText_dic, "CZ1234567890");
        // With the ten-digit DIČ the lock click leaves the field enabled. With the eight-digit
        // value below, the same click disables it.
        lock.performClick();
        assertTrue(activity.findViewById(R.id.editText_dic).isEnabled());
        set(activity, R.id.editText_dic, "CZ12345678");
        lock.performClick();
        assertFalse(activity.findViewById(R.id.editText_dic).isEnabled());
        set(activity, R.id.editText_sum, "123.45");
        set(activity, R.id.editText_code, "01234567-89ABCDEF");
        // The first clear empties sum and code but keeps the locked DIČ. The second clear, made
        // with the form already empty, brings the stashed values back.
        clear.performClick();
        idle();
        assertEquals("", text(activity, R.id.editText_sum) + text(activity, R.id.editText_code));
        assertEquals("CZ12345678", text(activity, R.id.editText_dic));
        clear.performClick();
        idle();
        assertEquals("123.45", text(activity, R.id.editText_sum));
        assertEquals("01234567-89ABCDEF", text(activity, R.id.editText_code));
    }

    private static int rows(ActivityMain activity) {
        return ((ListView) activity.findViewById(R.id.listView_receipts)).getAdapter().getCount();
    }

    /**
     * Opens the account chooser, a support-library DialogFragment tagged dialogSelectAccount, and
     * clicks the row at the given position. The idle call comes before the fragment's dialog is
     * fetched.
     */
    private static void choose(ActivityMain activity, int position) {
        activity.findViewById(R.id.buttonAccount).performClick();
        idle();
        AlertDialog chooser = (AlertDialog) ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialogSelectAccount")).getDialog();
        chooser.getListView().performItemClick(null, position, 0);
    }

    @Test
    public void chosenAccountIsSavedAndItsListLoaded() {
        // Two accounts are saved. The receipt extra is JSON that fills the form, so pressing send
        // posts that receipt under the first account and the list shows one row.
        accounts("hrac@example.cz", "Heslo123", "druhy.hrac@example.cz", "Heslo456");
        ActivityMain activity = start(new Intent(app(), ActivityMain.class).putExtra("receipt", "{\"fik\":\"\",\"bkp\":\"01234567-89ABCDEF\","
                + "\"datetime\":\"2018-03-07 14:05:09\",\"dic\":\"CZ00006947\",\"amount\":\"123.45\",\"simpleMode\":true}"));
        activity.findViewById(R.id.button_sendToUctenkovka).performClick();
        idle();
        assertEquals(1, rows(activity));
        // Choosing the second account saves position 1 and empties the list at once. The list
        // stays empty after the load runs too.
        choose(activity, 1);
        assertEquals(1, AppPreferences.getCurrentAccountPosition(app()));
        assertEquals(0, rows(activity));
        idle();
        assertEquals(0, rows(activity));
        // Switching back also clears the list immediately. The first account's single row returns
        // only after idle.
        choose(activity, 0);
        assertEquals(0, rows(activity));
        idle();
        assertEquals(1, rows(activity));
    }

    /**
     * True when the icon's filter equals colour -1 in SRC_IN mode; as an ARGB int, -1 is
     * 0xFFFFFFFF, opaque white. Any other filter, or none, counts as off.
     */
    private static boolean on(ActivityMain activity, int id) {
        return new PorterDuffColorFilter(-1, PorterDuff.Mode.SRC_IN).equals(((ImageView) activity.findViewById(id)).getColorFilter());
    }

    @Test
    public void longPressTogglesCheckOptionsThatSurvivePause() {
        // A long press on send toggles checking before send, and a long press on check toggles
        // receipt sharing. Pause and resume show that both options were saved to preferences and
        // that the icons are redrawn from them, while the exchange icon stays off. A further long
        // press on send turns its option off again.
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain activity = controller.get();
        activity.findViewById(R.id.button_sendToUctenkovka).performLongClick();
        activity.findViewById(R.id.button_checkReceipt).performLongClick();
        assertTrue(on(activity, R.id.imageView_checkUctenkovka));
        controller.pause().resume();
        assertTrue(AppPreferences.isCheckOnSendToUctenkovka(app()) && AppPreferences.isShareReceipt(app()));
        assertTrue(on(activity, R.id.imageView_checkUctenkovka) && on(activity, R.id.imageView_checkShareReceipt));
        assertFalse(on(activity, R.id.imageView_checkVymenkovka));
        activity.findViewById(R.id.button_sendToUctenkovka).performLongClick();
        assertFalse(on(activity, R.id.imageView_checkUctenkovka));
    }

    /**
     * Sends one synthetic touch at x 0 and the given y, with downTime and metaState both 0.
     */
    private static void touch(View view, int action, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 0, y, 0));
    }

    @Test
    public void draggedListHeightIsKeptForTheNextStart() {
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        ActivityMain activity = controller.get();
        View handle = activity.findViewById(R.id.buttonResize);
        touch(handle, MotionEvent.ACTION_DOWN, 0);
        touch(handle, MotionEvent.ACTION_MOVE, 200);
        // The expected height is the display height minus the drag y, the handle's height and 10
        // pixels. For example, a 470-pixel display with a 0-pixel handle gives 470 - 200 - 0 - 10
        // = 260.
        int height = activity.getResources().getDisplayMetrics().heightPixels - 200 - handle.getHeight() - 10;
        assertEquals(height, activity.findViewById(R.id.swipeLayout_refresh).getLayoutParams().height);
        // Destroying the activity and starting a fresh one shows that the height was stored, not
        // just applied to the view.
        controller.pause().stop().destroy();
        assertEquals(height, start().findViewById(R.id.swipeLayout_refresh).getLayoutParams().height);
    }

    @Test
    public void confirmedRewardHidesTheBannerForADay() {
        ActivityMain activity = start();
        activity.findViewById(R.id.buttonReward).performClick();
        assertTrue(dialog().contains("Přehrát video?"));
        confirm(activity, "SHOW_VIDEO");
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals(View.GONE, start().findViewById(R.id.adView).getVisibility());
        // A day is 86400000 ms, so this backdates the reward by one day plus 1 ms. The banner is
        // then visible again on the next start, whereas the fresh confirmation above kept it
        // hidden across a restart.
        AppPreferences.setRewardTime(app(), System.currentTimeMillis() - 86400001L);
        assertEquals(View.VISIBLE, start().findViewById(R.id.adView).getVisibility());
    }

    @Test
    public void aboutShowsNameAndVersion() {
        ActivityMain activity = start();
        activity.findViewById(R.id.buttonAbout).performClick();
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityAbout.class.getName(), about.getComponent().getClassName());
        // Starts ActivityAbout from the captured intent and joins its visible texts with newlines,
        // which gives the app name followed by the version line.
        String shown = texts(Robolectric.buildActivity(ActivityAbout.class, about).setup().get().getWindow().getDecorView());
        assertEquals(activity.getString(R.string.app_name) + "\nVerze 1.0", shown);
    }

    @Test
    public void amountGroupingAndAMissingCurrentAccount() {
        // formatAmount groups thousands with spaces and prints two decimals here: 1234567.5
        // becomes "1 234 567.50" and 0.05 stays "0.05".
        assertEquals("1 234 567.50", UiUtils.formatAmount(1234567.5));
        assertEquals("0.05", UiUtils.formatAmount(0.05));
        // With no accounts saved, getCurrentAccount still returns an object with an empty username
        // and password. The same happens when the saved position, 1, lies past the end of a
        // one-account list.
        Account none = AppPreferences.getCurrentAccount(app());
        assertEquals("", none.username + none.password);
        accounts("hrac@example.cz", "Heslo123");
        AppPreferences.saveCurrentAccountPosition(app(), 1);
        assertEquals("", AppPreferences.getCurrentAccount(app()).username);
    }
}

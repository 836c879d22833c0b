/*
 * Exercises ActivityMain's network flows against the stub servers: loading and paging the lottery
 * list, sending the form to the lottery, the bazaar and the exchange service, checking a receipt
 * with EET, and the error paths. Helpers fill the form with one fixed receipt and a chosen sum,
 * click and then idle, post receipts straight through UctenkovkaTask, and read what each stub
 * stored through StubServer.stored. Assertions compare the snackbar text and the JSON the stub
 * kept, so the exact server messages and field names matter.
 */
package cz.calnora.eet.uctenkovka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.ui.HttpClient;
import cz.calnora.stub.StubServer;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class NetworkTest extends AppHarness {

    /**
     * These are the credentials the lottery stub accepts. Other tests use a wrong password, or a
     * second player, to get refusals.
     */
    private static final String PLAYER = "hrac@example.cz", PASSWORD = "Heslo123";

    /**
     * With this code, DIČ and time, a sum of 123.45 passes the EET check and 100.00 fails it, as
     * checkShowsRegisteredOrNot asserts.
     */
    private static void fill(ActivityMain a, String sum) {
        ((EditText) a.findViewById(R.id.editText_code)).setText("b3a09b52-7c87-4014");
        ((EditText) a.findViewById(R.id.editText_dic)).setText("CZ12345678");
        ((EditText) a.findViewById(R.id.editText_datetime)).setText("2024-03-15 14:30:00");
        ((EditText) a.findViewById(R.id.editText_sum)).setText(sum);
    }

    /**
     * Idles after the click so that the assertions see the outcome of the request the button
     * started.
     */
    private static void click(ActivityMain a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private static List<String> lottery() {
        return StubServer.stored("lottery");
    }

    /**
     * Registers one receipt with the lottery stub without going through the UI. The bkp is i
     * written in eight hex digits twice, so i = 21 gives 00000015-00000015 and every i gives a
     * distinct code.
     */
    private static void post(int i) {
        EetReceipt r = new EetReceipt();
        r.bkp = String.format("%08x-%08x", i, i);
        r.date = "2024-03-15";
        r.time = "14:30:00";
        r.amount = "100";
        r.vatId = "";
        new UctenkovkaTask(app(), r, 0, true, null).execute();
    }

    private static String row(ListView list, int i) {
        return texts(list.getAdapter().getView(i, null, list));
    }

    /**
     * The bazaar login is a framework DialogFragment tagged dialogEditAccount. Asserting that it
     * is showing checks that the bazaar button, or a refused login, opened it.
     */
    private static void login(ActivityMain a, String password) {
        Dialog d = ((DialogFragment) a.getFragmentManager().findFragmentByTag("dialogEditAccount")).getDialog();
        assertTrue(d.isShowing());
        ((EditText) d.findViewById(R.id.editText_user)).setText("bazar@example.cz");
        ((EditText) d.findViewById(R.id.editText_password)).setText(password);
        d.findViewById(R.id.button_done).performClick();
        idle();
    }

    @Test
    public void listLoadsPagesInPlaceAndRefreshes() {
        accounts(PLAYER, PASSWORD);
        // Twenty-one receipts make the list reach row 20, the row that the comment below ties to
        // page 1.
        for (int i = 1; i <= 21; i++) post(i);
        ActivityMain a = start();
        ListView list = a.findViewById(R.id.listView_receipts);
        assertEquals(21, list.getAdapter().getCount());
        // Drawing the padded row 20 asks for page 1.
        assertFalse(row(list, 20).contains("Ověřuje se"));
        // Until that page loads, row 20 lacks the verifying status. After idle, the same position
        // shows it.
        idle();
        assertTrue(row(list, 20).contains("Ověřuje se"));
        post(22);
        SwipeRefreshLayout layout = a.findViewById(R.id.swipeLayout_refresh);
        // The refresh listener is a private field of SwipeRefreshLayout, so it is fetched by
        // reflection and called as a swipe would call it. The 22nd receipt posted just before must
        // then appear, and the spinner must stop.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
        idle();
        assertEquals(22, list.getAdapter().getCount());
        assertFalse(layout.isRefreshing());
    }

    @Test
    public void wrongPasswordShowsLotteryAnswer() {
        accounts(PLAYER, "spatne");
        // The list load on start sends the wrong password, and the lottery's refusal appears in
        // the snackbar.
        assertEquals("Chybné přihlašovací údaje...", snackbar(start()));
    }

    @Test
    public void formSentToLotteryReloadsListAndClearsForm() throws Exception {
        accounts(PLAYER, PASSWORD);
        ActivityMain a = start();
        fill(a, "123.45");
        click(a, R.id.button_sendToUctenkovka);
        assertEquals("Účtenka byla odeslána...", snackbar(a));
        // The lottery JSON carries the amount in hundredths: 123.45 is sent as 12345.
        assertEquals(12345, new JSONObject(lottery().get(0)).getInt("amount"));
        assertEquals(1, ((ListView) a.findViewById(R.id.listView_receipts)).getAdapter().getCount());
        assertEquals("", text(a, R.id.editText_code));
        assertEquals("", text(a, R.id.editText_sum));
    }

    @Test
    public void duplicateShowsLotteryMessageAndEmptyFieldSendsNothing() {
        accounts(PLAYER, PASSWORD);
        ActivityMain a = start();
        fill(a, "123.45");
        click(a, R.id.button_sendToUctenkovka);
        // A second send of the same receipt is refused, and the snackbar shows the lottery's
        // duplicate message.
        fill(a, "123.45");
        click(a, R.id.button_sendToUctenkovka);
        assertEquals("Účtenkovka hlásí: Účtenka s tímto kódem již byla zaregistrována.", snackbar(a));
        // An empty sum with a new code stops with "Chybí částka" before any request, so the stub
        // still holds only one receipt.
        fill(a, "");
        ((EditText) a.findViewById(R.id.editText_code)).setText("01234567-89abcdef");
        click(a, R.id.button_sendToUctenkovka);
        assertEquals("Chybí částka", snackbar(a));
        assertEquals(1, lottery().size());
    }

    @Test
    public void checkShowsRegisteredOrNot() {
        ActivityMain a = start();
        fill(a, "123.45");
        click(a, R.id.button_checkReceipt);
        assertEquals("Účtenka je evidována v systému EET.", snackbar(a));
        // textView_checked becomes visible after a successful check and is hidden again after a
        // failed one.
        assertEquals(View.VISIBLE, a.findViewById(R.id.textView_checked).getVisibility());
        fill(a, "100.00");
        click(a, R.id.button_checkReceipt);
        assertEquals("Účtenka není evidována v systému EET.\n\nDatum nebo částka neodpovídá přijaté účtence.", snackbar(a));
        assertEquals(View.GONE, a.findViewById(R.id.textView_checked).getVisibility());
    }

    @Test
    public void checkBeforeSendDropsFailedAndGoesOnAfterPassed() {
        accounts(PLAYER, PASSWORD);
        ActivityMain a = start();
        // The long press turns on checking before sending. The failing sum then stops the send and
        // nothing reaches the lottery, while the passing sum is checked and then sent.
        a.findViewById(R.id.button_sendToUctenkovka).performLongClick();
        fill(a, "100.00");
        click(a, R.id.button_sendToUctenkovka);
        assertTrue(snackbar(a).startsWith("Účtenka není evidována"));
        assertTrue(lottery().isEmpty());
        fill(a, "123.45");
        click(a, R.id.button_sendToUctenkovka);
        assertEquals("Účtenka byla odeslána...", snackbar(a));
        assertEquals(1, lottery().size());
    }

    @Test
    public void bazaarLoginRefusedReopensThenTokenSends() throws Exception {
        ActivityMain a = start();
        fill(a, "123.45");
        // With no bazaar token the button opens the login dialog. A refused password shows the
        // server's error, and login asserts that the dialog is open again for the next try.
        click(a, R.id.button_sendToBazaructenek);
        login(a, "spatne");
        assertEquals("bazaructenek.cz hlásí chybu:\n\nNesprávný e-mail nebo heslo.", snackbar(a));
        // A successful login only stores the token; nothing is sent until the button is pressed
        // again.
        login(a, "BazarHeslo1");
        assertFalse(AppPreferences.getBazaructenekToken(a).isEmpty());
        assertTrue(StubServer.stored("bazaar").isEmpty());
        click(a, R.id.button_sendToBazaructenek);
        assertEquals("bazaructenek.cz hlásí:\n\nÚčtenka byla uložena do bazaru.", snackbar(a));
        JSONObject stored = new JSONObject(StubServer.stored("bazaar").get(0));
        // Unlike the lottery, the bazaar keeps the amount as a decimal string under castka, stored
        // together with the login email.
        assertEquals("123.45", stored.getString("castka"));
        assertEquals("bazar@example.cz", stored.getString("email"));
    }

    @Test
    public void exchangeStoresAmountInCrowns() throws Exception {
        // The exchange needs only an e-mail preference, with no lottery account. It stores the
        // amount as the decimal string "123.45".
        prefs().edit().putString("vymenkovkaEmail", "vymena@example.cz").commit();
        ActivityMain a = start();
        fill(a, "123.45");
        click(a, R.id.button_sendToVymenkovka);
        assertEquals("VÝMĚNKOVKA hlásí:\n\nÚčtenka byla přijata do výměnkovky.", snackbar(a));
        JSONObject stored = new JSONObject(StubServer.stored("exchange").get(0));
        assertEquals("123.45", stored.getString("amount"));
        assertEquals("vymena@example.cz", stored.getString("email"));
    }

    @Test
    public void sharingClaimedByAnotherStopsLotterySend() {
        accounts("druhy.hrac@example.cz", "Heslo456");
        // With isExchange on, a lottery send also records the receipt with the sharing stub. The
        // first player's send is recorded there. The second player's send of the same receipt is
        // refused with the claimed-by-another message, so the lottery keeps only the first send.
        prefs().edit().putBoolean("isExchange", true).commit();
        ActivityMain a = start();
        fill(a, "123.45");
        click(a, R.id.button_sendToUctenkovka);
        assertEquals(1, StubServer.stored("sharing").size());
        accounts(PLAYER, PASSWORD);
        fill(a, "123.45");
        click(a, R.id.button_sendToUctenkovka);
        assertEquals("Tuto účtenku již uplatnil jiný uživatel.", snackbar(a));
        assertEquals(1, lottery().size());
    }

    @Test
    public void noAnswerOrNoCredentialsGiveErrors() {
        HttpClient client = new HttpClient();
        // Nothing answers at port 1 on the loopback address in this test, so postJson returns a
        // value below 200 and records an error.
        assertTrue(client.postJson("http://127.0.0.1:1/", null, null) < 200);
        assertNotNull(client.getError());
        ActivityMain a = start();
        // Refreshing with no account saved reports missing credentials and leaves the spinner
        // stopped.
        a.onRefresh();
        idle();
        assertEquals("Chybí přihlašovací údaje...", snackbar(a));
        assertFalse(((SwipeRefreshLayout) a.findViewById(R.id.swipeLayout_refresh)).isRefreshing());
    }
}

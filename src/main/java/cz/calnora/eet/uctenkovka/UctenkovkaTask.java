/*
 * Optionally posts one receipt to the lottery service, then fetches a page of the player's
 * receipts, all on a background thread. doInBackground runs the steps in order: credentials check,
 * an optional sharing check with a separate server, login for a bearer token, the receipt post,
 * and the list request. Each step that stops the run returns its message and skips the rest.
 * statusCode, receipts and total are written during the run and read by onPostExecute, which
 * passes them with the message to the callback. In silent mode no dialog appears and no progress
 * is published.
 */
package cz.calnora.eet.uctenkovka;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.ui.HttpClient;
import cz.calnora.preference.Account;

/*
    UctenkovkaTask připíše účtenku do účtenkovky a současně načte její seznam a nastavuje nebo vypisuje průběh.
 */

public class UctenkovkaTask extends AsyncTask<Object, String, String> {

    /**
     * statusCode is -1 when no login was attempted. Otherwise it is the code of the login or of
     * the receipt post, never of the list request. receipts stays null and total stays 0 unless
     * the list loads.
     */
    public interface ReceiptCallback {
        void onResult(int statusCode, String message, EetReceipt receipt, List<EetReceipt> receipts, int page, int total, boolean silent);
    }


    private Context context;
    private ProgressDialog progressDialog;
    private ReceiptCallback callback;
    private EetReceipt receipt;
    /**
     * The requested list page. It is sent in the query and returned unchanged to the callback.
     */
    private int page;
    private boolean silent;
    private int statusCode;
    private int total;
    private List<EetReceipt> receipts;


    public UctenkovkaTask(Context context, EetReceipt receipt, int requestPage, boolean silent, ReceiptCallback callback) {
        this.context = context;
        this.receipt = receipt;
        this.page = requestPage;
        this.silent = silent;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(String result) {
        // In silent mode progressDialog was never created, so it is left untouched.
        if (!silent)
            progressDialog.dismiss();

        if (callback != null)
            callback.onResult(statusCode, result, receipt, receipts, page, total, silent);
    }

    @Override
    protected void onProgressUpdate (String... message) {
        // Reached only when not silent, because publishProgress is called only then, so
        // progressDialog exists here.
        progressDialog.setMessage(message[0]);
    }

    @Override
    protected String doInBackground (Object...values) {
        // Stays empty when no receipt is posted, so a list-only load that succeeds reports an
        // empty message.
        String result = "";
        String token;
        statusCode = -1;    // Nelze komunikovat
        String response;

        try {
            if (!silent)
                publishProgress("Probíhá komunikace...");

            Account account = AppPreferences.getCurrentAccount(context);
            // Returns before any request is made, leaving statusCode at -1.
            if (account.username.isEmpty() || account.password.isEmpty())
                return "Chybí přihlašovací údaje...";

            HttpClient httpClient = new HttpClient();

            // Pokud je povoleno spoluužití a je vybrán první účet, odeslat.
            if (receipt != null && AppPreferences.isExchange(context) && AppPreferences.getCurrentAccountPosition(context) == 0) {
                JSONObject json = new JSONObject()
                        .put("email",  account.username)
                        .put("token",  AppPreferences.getToken(context))
                        .put("dic", receipt.vatId)
                        .put("amount", Double.valueOf(receipt.amount)/100)
                        .put("datetime", receipt.date + " " + receipt.time)
                        .put("fik", receipt.fik)
                        .put("bkp", receipt.bkp)
                        .put("simpleMode", receipt.simpleMode);

                httpClient.postJson("https://receipts.example/uctenkovka/uctenkovka_v1.php", null, json.toString());
                response = httpClient.getResponseText();
                try {
                    json = new JSONObject(response);
                    int state = json.getInt("state");
                    String info = json.getString("message");

                    // A state of 0 lets the flow continue to login. Any other state stops it and
                    // shows the server's message.
                    if (state != 0)
                        return info;
                }
                catch (Exception err)
                {
                    System.out.print(err.getMessage());
                    return "Vaši účtenku nelze zkontrolovat pro možnost sdílení.\n\n" + err.getMessage();
                }
            }

            // Přihlášení k účtenkovce:
            JSONObject json = new JSONObject().put("username", account.username).put("password", account.password);

            statusCode = httpClient.postJson("https://www.uctenkovka.cz/api/web/auth/login", null, json.toString());
            // Codes below 200 count as transport failures and only 401 counts as bad credentials.
            // Any other code goes on to read accessToken, and a missing token throws into the
            // catch below.
            if (statusCode < 200)
                return "Chyba komunikace " + statusCode + " (u přihlašování).\n" + httpClient.getError();
            if (statusCode == 401) // Chybné přihlašovací údaje...
                return "Chybné přihlašovací údaje...";

            // Načtení získaného tokenu přes JSON:
            response = httpClient.getResponseText();
            json = new JSONObject(response);

            // This value is passed to postJson as the second argument, for both the receipt post
            // and the list request.
            token = "Bearer " + json.getString("accessToken");

            // Připsat účtenku do účtenkovky:
            if (receipt != null) {
                json = new JSONObject()
                        .put("vatId", receipt.vatId)
                        .put("amount", receipt.amount)
                        .put("date", receipt.date)
                        .put("time", receipt.time)
                        .put("fik", receipt.fik)
                        .put("bkp", receipt.bkp)
                        .put("simpleMode",  receipt.simpleMode);

                statusCode = httpClient.postJson("https://www.uctenkovka.cz/api/web/player/receipts/", token, json.toString());
                response = httpClient.getResponseText();
                if (statusCode < 200)
                    return "Chyba komunikace " + statusCode + " (u čtení seznamu).\n" + httpClient.getError();
                // 201 sets the success text, and 400 returns the server's message after dropping
                // the reply's first character before parsing. Any other code leaves result empty
                // and still loads the list.
                if (statusCode == 201) {
                    result = "Účtenka byla odeslána...";
                } else if (statusCode == 400) {
                    response = response.substring(1);
                    json = new JSONObject(response);
                    result = "Účtenkovka hlásí: " + json.optString("message");
                    return result;
                }
            }

            // Načíst seznam účtenek:
            String request = "https://www.uctenkovka.cz/api/web/player/receipts/?direction=DESC&page=" + page + "&size=20&sortBy=id";
            // Only a 200 reply fills receipts and total; otherwise result is returned as it
            // stands.
            if (httpClient.postJson(request, token, null) == 200) {
                // Načtení dat z JSON (20 účtenek na stránku):
                response = httpClient.getResponseText();
                receipts = new ArrayList<>();
                // The parsed rows are filled into the new list and given VAT ids before total is
                // read from the same reply.
                ReceiptCodec.parseDataReceipts(response, receipts);
                ReceiptCodec.assignVatIds(context, receipts);

                json = new JSONObject(response);
                total = json.getInt("total");
            }

        } catch (Exception err) {
            // Exceptions from any step, including missing JSON fields, end up here. statusCode
            // keeps whatever value it last had.
            result = "Nastala chyba:\n" + err.getLocalizedMessage();
        }

        return result;
    }

    @Override
    protected void onPreExecute () {
        super.onPreExecute();

        if (!silent) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCancelable(false); // NEDOVOLIT zrušení do ukončení komunikace
            progressDialog.show();
        }

    }
}

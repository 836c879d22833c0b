/*
 * Asks the tax administration's receipt check whether a receipt is registered and turns the answer
 * into a Czech message for the user. verifyReceipt reports progress to the listener, posts the
 * receipt's fields as one JSON object to CHECK_URL, then picks the message from the status code
 * and body.
 */
package cz.calnora.eet.uctenkovka;

import app.ui.HttpClient;

import org.json.JSONException;
import org.json.JSONObject;

/*
    ReceiptVerifier se zeptá finanční správy, zda je účtenka evidována v systému EET.
 */

public class ReceiptVerifier {

    public interface StatusListener {
        void onStatus(String message);
    }

    private static final String CHECK_URL = "https://adisspr.mfcr.cz/eet/overeni-uctenky";

    /**
     * amount is in crowns ("123.45"), date yyyy-MM-dd and time HH:mm:ss. The returned message
     * contains "je evidována" only when the receipt was registered.
     */
    public String verifyReceipt(String fik, String bkp, String amount, String date, String time, boolean simpleMode, StatusListener listener) throws JSONException {

        // The listener hears this on the calling thread before the request is sent, so a null
        // listener throws here.
        listener.onStatus("Ověřování účtenky u finanční správy...");

        String data = new JSONObject()
                .put("fik", fik)
                .put("bkp", bkp)
                .put("amount", amount)
                .put("date", date)
                .put("time", time)
                .put("simpleMode", simpleMode)
                .toString();

        HttpClient httpClient = new HttpClient();
        int statusCode = httpClient.postJson(CHECK_URL, null, data);
        String message;
        // Only a 200 body is parsed as JSON, and one without a boolean "registered" field throws
        // JSONException to the caller. Codes from 300 and from 402 upward get the generic http
        // error, and any code under 200 gets the communication error.
        if (statusCode == 200) {
            JSONObject json = new JSONObject(httpClient.getResponseText());
            if (json.getBoolean("registered"))
                message = "Účtenka je evidována v systému EET.";
            else
                message = "Účtenka není evidována v systému EET.\n\n" + json.optString("message");
        } else if (statusCode == 400 || statusCode == 401) {
            message = "Finanční správa hlásí chybu:\n\n" + httpClient.getResponseText();
        } else if (statusCode > 200) {
            message = "Nastala http chyba " + statusCode + ".";
        } else {
            message = "Chyba komunikace.\n\n" + httpClient.getError();
        }
        return message;
    }
}

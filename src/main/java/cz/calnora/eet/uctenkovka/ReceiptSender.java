/*
 * Sends one receipt to a remote receipts endpoint as a JSON body and turns the HTTP status into a
 * user-facing message. The status of the last call stays readable through getStatusCode. Time, VAT
 * id and amount are adjusted before sending.
 */
package cz.calnora.eet.uctenkovka;

import app.ui.HttpClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptSender {

    private int statusCode;

    public int getStatusCode() {
        return statusCode;
    }

    public String sendReceipt(String email, String fik, String bkp, String vatId,
                              String amount, String date, String time, boolean simpleMode, boolean valid) throws  JSONException {

        // HH:mm:ss becomes H:mm, e.g. "09:05:00" becomes "9:05". If parsing fails, including on a
        // null time, the original string is sent.
        String shortTime = time;
        try {
            SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            Date parsedTime = timeFmt.parse(time);
            shortTime = new SimpleDateFormat("H:mm", Locale.getDefault()).format(parsedTime);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Strip the country prefix from the VAT id
        if (vatId.length() > 2) vatId = vatId.substring(2);
        // vatId and amount must not be null. Only the exact text "0.00" is raised to "0.01".
        if (amount.equals("0.00")) amount = "0.01";

        String data = new JSONObject()
                .put("email", email)
                .put("fik", fik)
                .put("bkp", bkp)
                .put("date", date)
                .put("time", shortTime)
                .put("amount", amount)
                .put("vatid", vatId)
                .put("simpleMode", simpleMode ? "1" : "0")
                .put("valid", valid ? "1" : "0")
                .toString();

        HttpClient httpClient = new HttpClient();
        statusCode = httpClient.postForm("https://vymenkovka.lin.cz/mc/receipts/", data, "application/json");
        String message;
        // On 200 the response body is shown; on 400 and 401 it is shown as an error. Other codes
        // above 200 show only the number, and anything else, such as a failed connection, shows
        // the client's error text.
        if (statusCode == 200) {
            message = "VÝMĚNKOVKA hlásí:\n\n" + httpClient.getResponseText();
        } else if (statusCode == 400 || statusCode == 401) {
            message = "VÝMĚNKOVKA hlásí chybu:\n\n" + httpClient.getResponseText();
        } else if (statusCode > 200) {
            message = "Nastala http chyba " + statusCode + ".";
        } else {
            message = "Chyba komunikace.\n\n" + httpClient.getError();
        }
        return message;
    }
}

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

    /**
     * Posts the receipt as JSON and returns a message for the user; the HTTP status is kept for
     * getStatusCode. The time is sent as H:mm, so "09:05:30" becomes "9:05"; if it does not parse,
     * it is sent unchanged.
     */
    public String sendReceipt(String email, String receiptId_, String receiptidnumber, String vatid_c,
                              String sumamount, String date, String time, boolean isSimplifiedMode, boolean validCertificate) throws  JSONException {

        String s_time_sh = time;
        try {
            SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            Date time_ = timeFmt.parse(time);
            s_time_sh = new SimpleDateFormat("H:mm", Locale.getDefault()).format(time_);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Strip the country prefix from the VAT id
        if (vatid_c.length() > 2) vatid_c = vatid_c.substring(2);
        // Only the exact string "0.00" is replaced.
        if (sumamount.equals("0.00")) sumamount = "0.01";

        String data = new JSONObject()
                .put("email", email)
                .put("fik", receiptId_)
                .put("bkp", receiptidnumber)
                .put("date", date)
                .put("time", s_time_sh)
                .put("amount", sumamount)
                .put("vatid", vatid_c)
                .put("simpleMode", isSimplifiedMode ? "1" : "0")
                .put("valid", validCertificate ? "1" : "0")
                .toString();

        HttpClient ch = new HttpClient();
        statusCode = ch.postForm("https://vymenkovka.lin.cz/mc/receipts/", data, "application/json");
        String res;
        // 400 and 401 show the server's text, other codes above 200 show only the number, and
        // anything else shows the client's error.
        if (statusCode == 200) {
            res = "VÝMĚNKOVKA hlásí:\n\n" + new String(ch.getResponseText());
        } else if (statusCode == 400 || statusCode == 401) {
            res = "VÝMĚNKOVKA hlásí chybu:\n\n" + new String(ch.getResponseText());
        } else if (statusCode > 200) {
            res = "Nastala http chyba " + statusCode + ".";
        } else {
            res = "Chyba komunikace.\n\n" + ch.getError();
        }
        return res;
    }
}

/*
 * Talks to the receipt bazaar's web API. login posts credentials and returns either the access
 * token or a readable error text, and submitReceipt posts one receipt with that token and returns
 * the server's reply as text. Each method builds a JSON body, sends it with a fresh HttpClient and
 * turns the HTTP outcome into a message. It also leaves a status in lastStatusCode, which the
 * caller reads through getLastStatusCode after the call returns. A reply that cannot be parsed, or
 * that lacks an expected field, throws JSONException to the caller.
 */
package cz.calnora.eet.uctenkovka;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.HttpClient;

/*
    BazaarClient se připojí na účtenkový bazar.

    Je důležité si zapamatovat lastStatusCode po přihlášení:
        1 je OK
        2 je chyba
    Po odeslání účtenky obsahuje HTTP kód.
 */

public class BazaarClient {

    private int lastStatusCode;

    public int getLastStatusCode() {
        return lastStatusCode;
    }

    public String login(String email, String password) throws JSONException {

        JSONObject json = new JSONObject()
                .put("email", email)
                .put("password", password)
                .put("app", "YOUR_APP_ID");

        HttpClient httpClient = new HttpClient();
        // Only the numeric code is kept here. The reply body and any error text stay in httpClient
        // and are read below, so the same instance must be used.
        lastStatusCode = httpClient.postForm("https://www.bazaructenek.cz/object/api/token", json.toString(),"application/json");

        String message;
        // The branches map the code to a message. 200 yields the token itself, 400 and 401 yield
        // the server's "message" field, any other code above 200 yields a generic HTTP error, and
        // anything below 200 yields the client's own error text. Because the token comes back as
        // the message, callers must check the status before treating the text as a token.
        if (lastStatusCode == 200) {
            // Načtení získaného tokenu přes JSON:
            json = new JSONObject(httpClient.getResponseText());
            message = json.getString("token");
            lastStatusCode = 1; // Heslo Ok
        } else if (lastStatusCode == 400 || lastStatusCode == 401) {    //Chybné přihlašovací údaje...
            json = new JSONObject(httpClient.getResponseText());
            message = "bazaructenek.cz hlásí chybu:\n\n" + json.getString("message");
            lastStatusCode = 2; // Nelze se přihlásit
        } else if (lastStatusCode > 200) {
            message = "Nastala http chyba " + lastStatusCode + ".";
            lastStatusCode = 2;    // Nelze se přihlásit
        } else {
            message = "Chyba komunikace.\n\n" + httpClient.getError();
            lastStatusCode = 2;    // Nelze se přihlásit
        }

        return message;
    }

    /**
     * Every value is sent as text. Before the body is built, fik and bkp are split into groups,
     * time is shortened and a zero amount is raised.
     */
    public String submitReceipt(String token, String fik, String bkp, String dic, String amount, String date, String time, boolean lite, String memo, String company, boolean valid) throws JSONException {

        String fik1 = "";
        String fik2 = "";
        String fik3 = "";
        // Takes characters 0–7, 9–12 and 14–17, skipping the separators at indexes 8 and 13. A
        // non-empty fik shorter than 18 characters throws StringIndexOutOfBoundsException.
        if (fik != null && !fik.isEmpty()) {
            fik1 = fik.substring(0, 8);
            fik2 = fik.substring(9, 13);
            fik3 = fik.substring(14, 18);
        }

        String bkp1 = "";
        String bkp2 = "";
        // Same splitting as fik: characters 0–7 and 9–16, skipping index 8. This needs at least 17
        // characters.
        if (bkp != null && !bkp.isEmpty()) {
            bkp1 = bkp.substring(0, 8);
            bkp2 = bkp.substring(9, 17);
        }

        try {
            // Turns seconds-precision time into hours without a leading zero, so "09:05:30"
            // becomes "9:05". If parsing fails, the stack trace is printed and the original text
            // is sent unchanged.
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
            Date dt = sdf.parse(time);

            sdf = new SimpleDateFormat("H:mm", Locale.getDefault());
            time = sdf.format(dt);
        } catch (Exception err) {
            err.printStackTrace();
        }

        // Only the exact string "0.00" is replaced. A null amount throws NullPointerException
        // here.
        if (amount.equals("0.00"))
            amount = "0.01";

        JSONObject json = new JSONObject()
                .put("token", token)
                .put("fik1", fik1).put("fik2", fik2).put("fik3", fik3)
                .put("bkp1", bkp1).put("bkp2", bkp2)
                .put("date", date).put("cas", time)
                .put("castka", amount)
                .put("prodejce_dic", dic)
                .put("rezim_jednoduchy", lite ? "1" : "0")
                .put("prodejce", company)
                .put("label", memo)
                .put("flag", valid ? "1" : "0");

        HttpClient httpClient = new HttpClient();
        lastStatusCode = httpClient.postForm("https://www.bazaructenek.cz/object/api/uctenka", json.toString(),"application/json");

        String message;
        // Mirrors login's branches, except that a 200 reply yields the server's message rather
        // than a token.
        if (lastStatusCode == 200) {
            json = new JSONObject(httpClient.getResponseText());
            message = "bazaructenek.cz hlásí:\n\n" + json.getString("message");
        } else if (lastStatusCode == 400 || lastStatusCode == 401) {    //Chybné přihlašovací údaje...
            json = new JSONObject(httpClient.getResponseText());
            message = "bazaructenek.cz hlásí chybu:\n\n" + json.getString("message");
        } else if (lastStatusCode > 200) {
            message = "Nastala http chyba " + lastStatusCode + ".";
        } else {
            message = "Chyba komunikace.\n\n" + httpClient.getError();
        }

        return message;
    }
}

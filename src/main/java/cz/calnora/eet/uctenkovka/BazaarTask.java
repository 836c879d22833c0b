/*
 * Runs one BazaarClient call off the main thread behind a non-cancelable progress dialog. The call
 * is either login or receipt submission, chosen by which constructor built the task. onPreExecute
 * shows the dialog and doInBackground makes the call. onPostExecute then closes the dialog and
 * passes the client's last status code and the returned text to the listener.
 */
package cz.calnora.eet.uctenkovka;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/*
    BazaarTask se připojí k bazarUctenek.cz a pochopitelně jako AsyncTask vypisuje průběh.
 */

public class BazaarTask extends AsyncTask<Object, String, String> {

    /**
     * statusCode is 1 or 2 after a login and a raw HTTP code after a submission, as left in
     * BazaarClient.
     */
    public interface ResultListener {
        void onBazaarResult(int statusCode, String message);
    }


    private Context context;
    private ProgressDialog progressDialog;
    private ResultListener listener;
    private EetReceipt receipt;
    private String token;
    private BazaarClient client;
    private String email;
    private String password;


    // Odeslání účtenky do bazaru:
    public BazaarTask(Context context, String token, EetReceipt receipt, ResultListener listener) {

        this.context = context;
        this.token = token;
        this.receipt = receipt;
        this.listener = listener;
    }

    // Přihlášení do bazaru:
    public BazaarTask(Context context, String email, String password, ResultListener listener) {

        this.context = context;
        this.email = email;
        this.password = password;
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(String result) {
        progressDialog.dismiss();

        if (listener != null)
            listener.onBazaarResult(client.getLastStatusCode(), result);
    }

    @Override
    protected void onProgressUpdate (String... message){
        // Relies on onPreExecute having created the dialog before the first progress update
        // arrives.
        progressDialog.setMessage(message[0]);
    }

    @Override
    protected String doInBackground (Object...values){
        String result;

        try {
            publishProgress("Probíhá komunikace...");

            client = new BazaarClient();

            // A null receipt is what selects login, so the receipt constructor must be given a
            // non-null receipt.
            if (receipt == null)
                result = client.login(email, password);
            else
                result = client.submitReceipt(token, receipt.fik, receipt.bkp, receipt.vatId, receipt.amount, receipt.date, receipt.time, receipt.simpleMode,
                        receipt.memo, receipt.company, receipt.valid);
        } catch (Exception err) {
            // Any exception, including a JSONException from a malformed reply, becomes the result
            // text. The listener still gets the client's code as it was last set.
            result = "Nastala chyba:\n\n" + err.getLocalizedMessage();
        }

        return result;
    }

    @Override
    protected void onPreExecute () {
        super.onPreExecute();

        progressDialog = new ProgressDialog(context);
        progressDialog.setCancelable(false); // NEDOVOLIT zrušení do ukončení komunikace
        progressDialog.show();

    }
}

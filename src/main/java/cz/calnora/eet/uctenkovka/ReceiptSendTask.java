/*
 * Runs one ReceiptSender.sendReceipt call off the UI thread behind a progress dialog that can't be
 * cancelled, then hands the sender's status code and the result text to the callback. onPreExecute
 * creates the dialog before doInBackground publishes its one progress message, and onPostExecute
 * dismisses it. The sender field is set in the background and read afterwards in onPostExecute.
 */
package cz.calnora.eet.uctenkovka;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/*
    ReceiptSendTask odešle účtenku do výměnkovky a pochopitelně jako AsyncTask vypisuje průběh.
 */

public class ReceiptSendTask extends AsyncTask<Object, String, String> {

    /**
     * statusCode is the HTTP code of the send, below 200 when no answer came, or 0 if an
     * exception stopped the call first.
     */
    public interface ResultCallback {
        void onSendResult(int statusCode, String message);
    }


    private Context context;
    private ProgressDialog progressDialog;
    private ResultCallback callback;
    private EetReceipt receipt;
    private String email;
    private ReceiptSender sender;


    public ReceiptSendTask(Context context, String email, EetReceipt receipt, ResultCallback callback) {

        this.context = context;
        this.email = email;
        this.receipt = receipt;
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(String result) {
        progressDialog.dismiss();

        // A null callback only skips the report; the dialog is dismissed either way.
        if (callback != null)
            callback.onSendResult(sender.getStatusCode(), result);
    }

    @Override
    protected void onProgressUpdate (String... message){
        // Only the first string is shown, and each call replaces the previous message.
        progressDialog.setMessage(message[0]);
    }

    @Override
    protected String doInBackground (Object...values){
        String result;

        try {
            publishProgress("Probíhá komunikace...");

            sender = new ReceiptSender();
            result = sender.sendReceipt(email, receipt.fik, receipt.bkp, receipt.vatId, receipt.amount, receipt.date, receipt.time,
                    receipt.simpleMode, receipt.valid);
        } catch (Exception err) {
            // The exception becomes a readable message instead of ending the task, so
            // onPostExecute still runs and dismisses the dialog.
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

/*
 * Verifies one receipt through ReceiptVerifier in the background, behind a non-cancelable progress
 * dialog. The verifier reports progress through onStatus on the worker thread, and publishProgress
 * moves each text to the dialog on the main thread. onPostExecute then closes the dialog and hands
 * the receipt and the final text to the callback.
 */
package cz.calnora.eet.uctenkovka;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/*
    SubmitTask ověří účtenku a pochopitelně jako AsyncTask vypisuje průběh.
 */

public class SubmitTask extends AsyncTask<Object, String, String> implements ReceiptVerifier.StatusListener {

    public interface ResultCallback {
        void onCheckResult(EetReceipt receipt, String message);
    }

    private Context context;
    private ProgressDialog progressDialog;
    private ResultCallback callback;
    private EetReceipt receipt;

    private ReceiptVerifier verifier;

    public SubmitTask(Context context, EetReceipt receipt, ResultCallback callback) {
        this.context = context;
        this.receipt = receipt;
        this.callback = callback;
    }

    @Override
    public void onStatus(String message) {
        publishProgress(message);
    }

    @Override
    protected void onProgressUpdate (String... message) {
        progressDialog.setMessage(message[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        progressDialog.dismiss();

        if (callback != null)
            callback.onCheckResult(receipt, result);
    }

    @Override
    protected String doInBackground (Object...values) {
        String result;

        try {
            publishProgress("Probíhá komunikace...");

            verifier = new ReceiptVerifier();

            result = verifier.verifyReceipt(receipt.fik, receipt.bkp, receipt.amount, receipt.date, receipt.time, receipt.simpleMode, this);
        } catch (Exception err) {
            // Exceptions become the result text, so the callback still runs with a message.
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

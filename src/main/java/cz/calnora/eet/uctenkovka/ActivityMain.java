/*
 * Runs the main screen of a receipt scanner. A camera preview feeds a text recognizer and a QR
 * detector, and each scan fills a form holding the code, date and time, DIČ, amount and simple
 * mode. Buttons check or send that form through background tasks, and each task reports back to a
 * callback in this activity. Every send path rebuilds a QR-style string with EetReceipt.describe
 * from the form, parses it with parseReceipt, and starts its task only when parsing returns no
 * error. Static flags keep the send-check options, the DIČ lock and the busy state;
 * BarcodeProcessor reads busy so scans do not overwrite the form while a request runs. A resizable
 * list shows receipts loaded 20 per page, and onCreate also sets up the ads and a daily
 * notification job.
 */
package cz.calnora.eet.uctenkovka;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffColorFilter;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import app.ui.AdDialog;
import app.ui.ImageShareDialog;
import app.ui.UiUtils;
import app.ui.share.ShareData;
import app.ui.share.ShareFormatter;

import cz.calnora.eet.uctenkovka.ui.camera.CameraSource;
import cz.calnora.eet.uctenkovka.ui.camera.CameraSourcePreview;
import cz.calnora.eet.uctenkovka.ui.camera.GraphicOverlay;
import cz.calnora.preference.Account;
import cz.calnora.preference.AccountEditDialog;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Every callback interface it implements points its dialog, task, list, ad or touch source
 * straight back at this instance, so results arrive as method calls here.
 */
public final class ActivityMain extends androidx.appcompat.app.AppCompatActivity implements
        AdapterView.OnItemClickListener,
        UctenkovkaTask.ReceiptCallback,
        SwipeRefreshLayout.OnRefreshListener,
        ReceiptAdapter.EndOfListListener,
        AccountChooserDialog.AccountSelectListener,
        ImageShareDialog.ShareListener,
        AdDialog.ConfirmListener,
        View.OnTouchListener,
        AccountEditDialog.AccountEditListener,
        BazaarTask.ResultListener,
        SubmitTask.ResultCallback,
        ReceiptSendTask.ResultCallback,
        com.google.android.gms.ads.reward.RewardedVideoAdListener {
    private EditText dateTimeField;
    private EditText sumField;
    private EditText dicField;
    private EditText codeField;
    /**
     * Passed to describe on every send, and set by scans through setSimpleMode.
     */
    private CheckBox simpleModeBox;
    private ImageView lockDicIcon;
    /**
     * Visible only after a successful check, and hidden again by any edit of the form.
     * sendToBazaructenek reads its visibility as the entry's valid flag.
     */
    private TextView checkedLabel;
    /**
     * Static, so it outlives a single instance. onCreate reads it from preferences and onDestroy
     * writes it back.
     */
    private static boolean torchOn;
    /**
     * While true, setDicText ignores new values, the DIČ field is disabled, and saveOrRestoreForm
     * leaves that field out. onCreate resets it to false.
     */
    private static boolean dicLocked;
    /**
     * Set when a scan submission or a list load starts, and cleared in onResult or on a parse
     * error in submitScanned. BarcodeProcessor skips filling the form while it is true.
     */
    static boolean busy;
    /**
     * Receives events from onTouchEvent; only the end of a pinch is used, to set the camera zoom.
     */
    private ScaleGestureDetector scaleDetector;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Long-press options. When one is on, its send button first runs a check and sends only after
     * onCheckResult reports success. onPause stores them and onResume reloads them.
     */
    private static boolean checkUctenkovka;
    private static boolean checkBazaructenek;
    private static boolean checkVymenkovka;
    /**
     * Overlay shown while the text recognizer is not yet operational.
     */
    private LinearLayout loadingLayout;
    /**
     * Gap from the touch point to the resize handle's bottom edge plus 10 dp, taken on
     * ACTION_DOWN. Moves subtract it so the list edge does not jump to the finger.
     */
    private float touchOffset;
    /**
     * Pixel height of the list area. onDestroy stores it, and a stored -1 means the layout's own
     * height is used.
     */
    private int listHeight;
    /**
     * Stops the polling in waitForDetector. It is set when the detector becomes ready or when the
     * activity is destroyed.
     */
    private boolean loadingDone;
    /**
     * Backing list shared with the adapter. onResult pads it with empty receipts up to the server
     * total so that later pages can be written at their offsets.
     */
    private List<EetReceipt> receipts = new ArrayList<>();
    private ReceiptAdapter receiptAdapter;
    /**
     * Account the list was loaded for; refreshAccountIfChanged compares it with the current
     * preference.
     */
    private Account accountPrefs;
    /**
     * Marks the send that waits on a running check. Each send button clears the other two flags,
     * so only the send that started the check is set.
     */
    private static boolean sendUctenkovkaPending;
    private static boolean sendBazaructenekPending;
    private static boolean sendVymenkovkaPending;
    private AdView adView;
    /**
     * Long-press option of the check button: a successful check then offers a share image.
     */
    private static boolean checkShareReceipt;
    private com.google.android.gms.ads.reward.RewardedVideoAd rewardAd;
    private SoundPool soundPool;
    /**
     * Ids returned by SoundPool.load and passed to playSound: beepId marks a good scan, beep2Id an
     * error.
     */
    int beepId;
    private int beep2Id;
    private CameraSource cameraSource;
    private CameraSourcePreview cameraPreview;
    GraphicOverlay<OcrGraphic> graphicOverlay;
    OcrTracker ocrTracker;
    /**
     * Form values stored by saveOrRestoreForm, so pressing the clear button again brings them
     * back.
     */
    private boolean savedSimpleMode = false;
    private String savedSum = "";
    private String savedCode = "";
    private String savedDateTime = "";
    private String savedDic = "";
    /**
     * Credentials last entered in the account dialog; showAccountDialog prefills them.
     */
    private String accountName = "";
    private String accountPassword = "";

    /**
     * Posted to the UI thread because BarcodeProcessor calls these setters from detector
     * callbacks, which do not run on the main thread.
     */
    public void setCodeText(final String text) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                ActivityMain.this.codeField.setText(text);
            }
        });
    }

    /**
     * Does nothing while the DIČ is locked, so neither a scan nor a restore replaces a locked
     * value.
     */
    public void setDicText(final String text) {
        if(!ActivityMain.dicLocked) {
            this.runOnUiThread(new Runnable() {
                public void run() {
                    ActivityMain.this.dicField.setText(text);
                }
            });
        }

    }

    public void setDateTimeText(final String text) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                ActivityMain.this.dateTimeField.setText(text);
            }
        });
    }

    public void setSumText(final String text) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                ActivityMain.this.sumField.setText(text);
            }
        });
    }

    public void setSimpleMode(final boolean check) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                ActivityMain.this.simpleModeBox.setChecked(check);
            }
        });
    }

    /**
     * Reloads only when the username or password differs from the account the list shows. The list
     * is emptied and the adapter notified first, then onRefresh fetches page 0 for the new
     * account.
     */
    private void refreshAccountIfChanged() {
        Account another = AppPreferences.getCurrentAccount(this);
        if(!this.accountPrefs.username.equals(another.username) || !this.accountPrefs.password.equals(another.password)) {
            this.receipts.clear();
            this.receiptAdapter.notifyDataSetChanged();
            this.accountPrefs = another;
            this.onRefresh();
        }

    }

    /**
     * Checks the current form with SubmitTask. Its answer arrives in onCheckResult, which may then
     * run the pending send.
     */
    private void checkReceipt() {
        String code = this.codeField.getText().toString();
        String datetime = this.dateTimeField.getText().toString();
        String amount = this.sumField.getText().toString().replaceAll(" ", "");
        String vatId = this.dicField.getText().toString();
        boolean simpleMode = this.simpleModeBox.isChecked();
        // Splits date and time at spaces. "D T" gives date D and time T; a value without a space
        // leaves the time empty; an empty field gives an empty date.
        String[] split = datetime.split(" ");
        String date = split.length > 0?split[0]:"";
        String time = split.length > 1?split[1]:"";
        String qr = EetReceipt.describe(code, vatId, date, time, amount, simpleMode);
        EetReceipt receipt = new EetReceipt();
        String error = receipt.parseReceipt(qr, false);
        if(error != null) {
            this.playSound(this.beep2Id);
            // The red snackbar shows parseReceipt's error text, and no task is started.
            UiUtils.showSnackbar(this, error, R.drawable.box_red);
        } else {
            // Divides the parsed amount by 100 and formats it with two decimals, so 12345 becomes
            // "123.45". Locale.ENGLISH keeps a dot as the separator whatever the device locale.
            double amountDec = Double.parseDouble(receipt.amount);
            amountDec /= 100.0D;
            receipt.amount = String.format(Locale.ENGLISH, "%.2f", amountDec);
            // SubmitTask reports through onCheckResult with the checked receipt and a message.
            new SubmitTask(this, receipt, this).execute();
        }

    }

    /**
     * Called by the clear button and, when clear-after-send is on, after a successful send. Each
     * call either stores and empties the form or refills it, so two presses of clear bring the
     * values back.
     */
    private void saveOrRestoreForm() {
        String datetime = this.dateTimeField.getText().toString();
        String dic = this.dicField.getText().toString();
        String code = this.codeField.getText().toString();
        String amount = this.sumField.getText().toString();
        boolean simpleMode = this.simpleModeBox.isChecked();
        // A filled form is saved and cleared, an empty one gets the saved values back.
        if(!(datetime + (dicLocked ? "":dic) + code + amount).isEmpty()) {
            this.savedDateTime = datetime;
            this.savedDic = dic;
            this.savedCode = code;
            this.savedSum = amount;
            this.savedSimpleMode = simpleMode;
            this.setCodeText("");
            // The locked DIČ stays in place. The restore branch's setDicText call is also ignored
            // while the lock is on.
            if(!dicLocked) {
                this.setDicText("");
            }

            this.setDateTimeText("");
            this.setSumText("");
            this.setSimpleMode(false);
        } else {
            this.setCodeText(this.savedCode);
            this.setDicText(this.savedDic);
            this.setDateTimeText(this.savedDateTime);
            this.setSumText(this.savedSum);
            this.setSimpleMode(this.savedSimpleMode);
        }

        // Runs in both branches; ocrTracker is only created in startCamera, so it may be null.
        if (this.ocrTracker != null) {
            this.ocrTracker.clearCounts();
        }
    }

    @Override
    public void onRefresh() {
        // busy stops scans from overwriting the form while the list reloads. Page 0 is requested
        // silently, so onResult switches the indicator off again.
        busy = true;
        this.refreshLayout.setRefreshing(true);
        (new UctenkovkaTask(this, null, 0, true, this)).execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from settings may have changed the current account, so the list is reloaded if
        // it did.
        this.refreshAccountIfChanged();
    }

    /**
     * With the dialog option on, the user confirms first and onDialogConfirmed with tag SHOW_VIDEO
     * calls playRewardAd. Otherwise that call is made here directly.
     */
    private void showRewardAd() {
        // Nothing happens until an ad has loaded; the button's grey tint shows that state.
        if(this.rewardAd.isLoaded()) {
            if(AppPreferences.isDialogReward(this)) {
                // The tag lets onDialogConfirmed tell this confirmation apart from the settings
                // notice.
                AdDialog.newInstance().show(this.getSupportFragmentManager(), "SHOW_VIDEO");
            } else {
                this.playRewardAd();
            }
        }

    }

    private void loadRewardAd() {
        ImageButton rewardButton = this.findViewById(R.id.buttonReward);
        // The reward button stays tinted with the off colour until onRewardedVideoAdLoaded sets it back to white.
        rewardButton.getDrawable().setColorFilter(new PorterDuffColorFilter(0xFF808080, Mode.SRC_IN));
        // Loading starts here at creation and again after each closed video, so a fresh ad can be
        // ready for the next press.
        this.rewardAd.loadAd("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", (new com.google.android.gms.ads.AdRequest.Builder()).build());
    }

    /**
     * A failed load leaves the button grey; no retry is made from here.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int x) {
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        ImageButton rewardButton = this.findViewById(R.id.buttonReward);
        rewardButton.getDrawable().setColorFilter(new PorterDuffColorFilter(Color.WHITE, Mode.SRC_IN));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // After every closed video, rewarded or not, the next ad is requested and the button turns
        // grey until it loads.
        this.loadRewardAd();
    }

    /**
     * Converts dp to pixels by densityDpi / 160 and truncates the result: 50 dp at 480 dpi gives
     * 50 × 3 = 150 px.
     */
    private int dpToPx(float dp) {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        return (int)(dp * (displayMetrics.densityDpi / 160.0F));
    }

    private void initSounds() {
        // Up to 10 simultaneous streams on the music stream.
        this.soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        // Loads with priority 1; the returned ids are the values playSound later receives.
        this.beepId = this.soundPool.load(this, R.raw.beep, 1);
        this.beep2Id = this.soundPool.load(this, R.raw.beep2, 1);
    }

    private void releaseSounds() {
        this.soundPool.release();
    }

    /**
     * Parses a scanned or rebuilt QR string and, if valid, submits it with UctenkovkaTask. It can
     * be called from the detector thread, so UI work is posted with runOnUiThread. busy is set
     * before posting, so BarcodeProcessor stops filling the form until onResult clears it. On a
     * parse error busy is cleared at once.
     */
    final void submitScanned(String qr, boolean beepSound) {
        EetReceipt receipt = new EetReceipt();
        final String error = receipt.parseReceipt(qr, false);
        if(error == null) {
            busy = true;
            if(beepSound) {
                this.playSound(this.beepId);
            }

            this.runOnUiThread(new Runnable() {
                public void run() {
                    (new UctenkovkaTask(ActivityMain.this, receipt, 0, false, ActivityMain.this)).execute();
                }
            });
        } else {
            busy = false;
            this.playSound(this.beep2Id);
            this.runOnUiThread(new Runnable() {
                public void run() {
                    UiUtils.showSnackbar(ActivityMain.this, error, R.drawable.box_red);
                }
            });
        }

    }

    final void playSound(int soundId) {
        // Plays on both channels at 0.1 volume, with no loop and normal rate.
        this.soundPool.play(soundId, 0.1F, 0.1F, 1, 0, 1.0F);
    }

    /**
     * Builds the entry for BazaarTask from the form and adds the configured label, the company
     * name looked up from the DIČ, and whether the form is marked as checked. parseReceipt gets
     * true here, whereas checkReceipt and submitScanned pass false.
     */
    private void sendToBazaructenek() {
        String token = AppPreferences.getBazaructenekToken(this);
        String code = this.codeField.getText().toString();
        String datetime = this.dateTimeField.getText().toString();
        String vatId = this.dicField.getText().toString();
        String amount = this.sumField.getText().toString().replaceAll(" ", "");
        boolean simpleMode = this.simpleModeBox.isChecked();
        String[] split = datetime.split(" ");
        String date = split.length > 0?split[0]:"";
        String time = split.length > 1?split[1]:"";
        String qr = EetReceipt.describe(code, vatId, date, time, amount, simpleMode);
        EetReceipt entry = new EetReceipt();
        entry.memo = AppPreferences.getBazaructenekLabel(this);
        entry.company = ReceiptCodec.lookupVatId(this, vatId);
        // valid comes from the checked label, which only a successful check shows and any edit
        // hides.
        entry.valid = this.checkedLabel.getVisibility() == View.VISIBLE;
        String error = entry.parseReceipt(qr, true);
        if(error != null) {
            this.playSound(this.beep2Id);
            UiUtils.showSnackbar(this, error, R.drawable.box_red);
        } else {
            double amountDec = Double.parseDouble(entry.amount);
            amountDec /= 100.0D;
            entry.amount = String.format(Locale.ENGLISH, "%.2f", amountDec);
            (new BazaarTask(this, token, entry, this)).execute();
        }

    }

    /**
     * Without a stored token, the account dialog opens instead of sending. Saving the dialog
     * starts a login whose status 1 result stores the token; the send itself is not repeated then.
     */
    private void sendWithAccountCheck() {
        if(AppPreferences.getBazaructenekToken(this).isEmpty()) {
            this.showAccountDialog();
        } else {
            this.sendToBazaructenek();
        }

    }

    /**
     * Rebuilds the QR string from the form and submits it without a beep, through the same path a
     * scan takes.
     */
    private void sendCurrentForm() {
        String datetime = this.dateTimeField.getText().toString();
        String[] split = datetime.split(" ");
        String date = split.length > 0?split[0]:"";
        String time = split.length > 1?split[1]:"";
        String amount = this.sumField.getText().toString().replaceAll(" ", "");
        final String qr = EetReceipt.describe(this.codeField.getText().toString(), this.dicField.getText().toString(), date, time, amount, this.simpleModeBox.isChecked());
        this.submitScanned(qr, false);
    }

    /**
     * Turns the form into an entry the same way as the other send paths, but hands it to
     * ReceiptSendTask with the configured e-mail address.
     */
    private void sendToVymenkovka() {
        final String vymenkovkaEmail = AppPreferences.getVymenkovkaEmail(this);
        String code = this.codeField.getText().toString();
        String vatId = this.dicField.getText().toString();
        String datetime = this.dateTimeField.getText().toString();
        String amount = this.sumField.getText().toString().replaceAll(" ", "");
        boolean simpleMode = this.simpleModeBox.isChecked();
        String[] split = datetime.split(" ");
        String date = split.length > 0?split[0]:"";
        String time = split.length > 1?split[1]:"";
        String qr = EetReceipt.describe(code, vatId, date, time, amount, simpleMode);
        EetReceipt entry = new EetReceipt();
        String error = entry.parseReceipt(qr, true);
        if(error != null) {
            // This error beep plays at full volume, while playSound uses 0.1.
            this.soundPool.play(this.beep2Id, 1.0F, 1.0F, 1, 0, 1.0F);
            UiUtils.showSnackbar(this, error, R.drawable.box_red);
        } else {
            double amountDec = Double.parseDouble(entry.amount) / 100.0D;
            entry.amount = String.format(Locale.ENGLISH, "%.2f", amountDec);
            // ReceiptSendTask answers through onSendResult.
            new ReceiptSendTask(this, vymenkovkaEmail, entry, this).execute();
        }

    }

    @Override
    public void onSendResult(int statusCode, String message) {
        // Only status 200 counts as success. It gives a green snackbar and, if enabled, saves and
        // clears the form.
        UiUtils.showSnackbar(this, message, statusCode == 200?R.drawable.box_green:R.drawable.box_red);
        if(statusCode == 200 && AppPreferences.isClearAfterSend(this)) {
            this.saveOrRestoreForm();
        }

    }

    @Override
    public void onBazaarResult(int statusCode, String message) {
        // 1 carries a new token in message and shows nothing. 2 shows the message and reopens the
        // account dialog. 200 is success.
        if(statusCode == 1) {
            // Stores the token without showing anything; sendWithAccountCheck and
            // sendToBazaructenek read it on later sends.
            AppPreferences.setBazaructenekToken(this, message);
        } else {
            UiUtils.showSnackbar(this, message, statusCode == 200?R.drawable.box_green:R.drawable.box_red);
            if(statusCode == 2) {
                // Reopens the login dialog, prefilled with the credentials last entered.
                this.showAccountDialog();
            } else if(statusCode == 200 && AppPreferences.isClearAfterSend(this)) {
                this.saveOrRestoreForm();
            }
        }

    }

    @Override
    public void onCheckResult(EetReceipt receipt, String message) {
        // Decides success by searching the message for a fixed phrase. Any other message counts as
        // failure and cancels every pending send.
        boolean success = message.contains("je evidov\u00e1na");
        // A successful check continues with the send that was waiting for it.
        if(success) {
            // Tests the flags in a fixed order and runs at most one send. Returning here skips the
            // green snackbar and the share offer, so only the send's own result is shown.
            if(sendUctenkovkaPending) {
                this.sendCurrentForm();
                sendUctenkovkaPending = false;
                return;
            }

            if(sendBazaructenekPending) {
                this.sendWithAccountCheck();
                sendBazaructenekPending = false;
                return;
            }

            if(sendVymenkovkaPending) {
                this.sendToVymenkovka();
                sendVymenkovkaPending = false;
                return;
            }
        } else {
            sendUctenkovkaPending = false;
            sendBazaructenekPending = false;
            sendVymenkovkaPending = false;
        }

        // Reached for a plain check, or for a failed check of any kind.
        UiUtils.showSnackbar(this, message, success?R.drawable.box_green:R.drawable.box_red);
        if(success) {
            this.checkedLabel.setVisibility(View.VISIBLE);
            // A checked form counts as unedited, as after a scan.
            OcrTracker.userEdited = false;
            if(checkShareReceipt) {
                try {
                    // Expects receipt.date and receipt.time to join into "yyyy-MM-dd HH:mm:ss".
                    // Any failure here, including the amount parse, is only printed, and no share
                    // dialog appears.
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date dt = format.parse(receipt.date + " " + receipt.time);
                    long time = dt.getTime();
                    double amount = Double.parseDouble(receipt.amount);
                    // Uses the FIK when present and falls back to the BKP otherwise.
                    String fikBkp = receipt.fik != null?receipt.fik:receipt.bkp;
                    ShareData shareData = new ShareData(receipt.simpleMode, time, fikBkp, receipt.vatId, amount);
                    ImageShareDialog.newInstance("Ov\u011b\u0159en\u00e1 \u00fa\u010dtenka", ShareFormatter.format(shareData), 0).show(this.getSupportFragmentManager(), "SHARE_RECEIPT");
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
        }

    }

    private void showAccountDialog() {
        // -2 is passed as the dialog id and comes back in onAccountSaved, which does not use it.
        AccountEditDialog dialog = AccountEditDialog.newInstance(-2, this.accountName, this.accountPassword);
        dialog.setListener(this);
        dialog.show(this.getFragmentManager(), "dialogEditAccount");
    }

    @Override
    public void onLoadMore(int loadItemCount) {
        // Uses a page size of 20: loadItemCount 19 gives (19 + 1) / 20 = page 1, and 39 gives page
        // 2. The load is silent like onRefresh.
        int page = (int)Math.floor((loadItemCount + 1) / 20);
        UctenkovkaTask task = new UctenkovkaTask(this, null, page, true, this);
        task.execute();
    }

    @Override
    public void onDialogConfirmed(String tag) {
        // SHOW_SETTINGS is the tag of the missing-credentials notice and SHOW_VIDEO that of the
        // reward confirmation. Settings open for a result so that onActivityResult can reload the
        // list.
        if("SHOW_SETTINGS".equals(tag)) {
            this.startActivityForResult(new Intent(this, ActivitySettings.class), 0);
        } else if("SHOW_VIDEO".equals(tag)) {
            this.playRewardAd();
        }

    }

    private void playRewardAd() {
        this.rewardAd.show();
    }

    @Override
    public void onAccountSelected(int index) {
        // Stores the index first, because refreshAccountIfChanged reads the current account from
        // preferences.
        AppPreferences.saveCurrentAccountPosition(this, index);
        this.refreshAccountIfChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.releaseSounds();
        // Ends the polling loop in waitForDetector, which otherwise keeps posting itself.
        this.loadingDone = true;
        // Stores the torch state and list height so the next onCreate restores them.
        AppPreferences.setLight(this, torchOn);
        AppPreferences.setSize(this, this.listHeight);
        if(this.cameraPreview != null) {
            this.cameraPreview.release();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The long-press options live in static fields while the app runs and are written to
        // preferences on every pause; onResume reads them back.
        AppPreferences.setCheckOnSendToUctenkovka(this, checkUctenkovka);
        AppPreferences.setCheckOnSendToBazaructenek(this, checkBazaructenek);
        AppPreferences.setCheckOnSendToVymenkovka(this, checkVymenkovka);
        AppPreferences.setShareReceipt(this, checkShareReceipt);
        if(this.cameraPreview != null) {
            // Stops the camera without releasing it, so onResume can restart the same source.
            this.cameraPreview.stop();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the preview each time the activity returns to the front.
        this.resumeCameraSource();
        // Reads on every resume whether OcrTracker draws all recognized components, so a change in
        // settings applies on return.
        OcrTracker.drawAllComponents = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isOcrVisible", false);
        View sendToBazaructenekLayout = this.findViewById(R.id.layout_sendToBazaructenek);
        // The optional send and check rows follow the settings and are also re-read on each
        // resume.
        sendToBazaructenekLayout.setVisibility(AppPreferences.isBazaructenek(this)?View.VISIBLE:View.GONE);
        View sendToVymenkovkaLayout = this.findViewById(R.id.layout_sendToVymenkovka);
        sendToVymenkovkaLayout.setVisibility(AppPreferences.isVymenkovka(this)?View.VISIBLE:View.GONE);
        View checkReceiptLayout = this.findViewById(R.id.layout_checkReceipt);
        checkReceiptLayout.setVisibility(AppPreferences.isCheckButton(this)?View.VISIBLE:View.GONE);
        checkUctenkovka = AppPreferences.isCheckOnSendToUctenkovka(this);
        ImageView buttonSendToUctenkovka = this.findViewById(R.id.imageView_checkUctenkovka);
        // A white tint means the option is on and grey means off; the long-press handlers set the
        // same colours.
        buttonSendToUctenkovka.setColorFilter(new PorterDuffColorFilter(checkUctenkovka?Color.WHITE:0xFF808080, Mode.SRC_IN));
        checkBazaructenek = AppPreferences.isCheckOnSendToBazaructenek(this);
        ImageView buttonSendToBazaructenek = this.findViewById(R.id.imageView_checkBazaructenek);
        buttonSendToBazaructenek.setColorFilter(new PorterDuffColorFilter(checkBazaructenek?Color.WHITE:0xFF808080, Mode.SRC_IN));
        checkVymenkovka = AppPreferences.isCheckOnSendToVymenkovka(this);
        ImageView buttonSendToVymenkovka = this.findViewById(R.id.imageView_checkVymenkovka);
        buttonSendToVymenkovka.setColorFilter(new PorterDuffColorFilter(checkVymenkovka?Color.WHITE:0xFF808080, Mode.SRC_IN));
        checkShareReceipt = AppPreferences.isShareReceipt(this);
        ImageView buttonCheckReceipt = this.findViewById(R.id.imageView_checkShareReceipt);
        buttonCheckReceipt.setColorFilter(new PorterDuffColorFilter(checkShareReceipt?Color.WHITE:0xFF808080, Mode.SRC_IN));
        // The banner is shown again one day after the last reward.
        boolean showAd = System.currentTimeMillis() - AppPreferences.getRewardTime(this) > DateUtils.DAY_IN_MILLIS;
        if(showAd) {
            this.adView.setVisibility(View.VISIBLE);
            // While the banner shows, the list is kept at least 50 dp tall, the same minimum
            // onTouch enforces while dragging.
            if(this.listHeight < this.dpToPx(50.0F)) {
                this.listHeight = this.dpToPx(50.0F);
                this.refreshLayout.getLayoutParams().height = this.listHeight;
            }
        } else {
            this.adView.setVisibility(View.GONE);
        }

    }

    private void resumeCameraSource() {
        // If Play services are missing or unusable, an error dialog with request code 9001 is
        // shown, and the camera start below is still attempted.
        int ret = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.getApplicationContext());
        if(ret != com.google.android.gms.common.ConnectionResult.SUCCESS) {
            com.google.android.gms.common.GoogleApiAvailability.getInstance().getErrorDialog(this, ret, 9001).show();
        }

        // cameraSource is null without camera permission or after an earlier start failure, and
        // then no preview runs.
        if(this.cameraSource != null) {
            try {
                this.cameraPreview.start(this.cameraSource, this.graphicOverlay);
            } catch (IOException exception) {
                Log.e("OcrCaptureActivity", "Unable to start camera source.", exception);
                // A failed start releases and drops the source, so later resumes do not retry it.
                this.cameraSource.release();
                this.cameraSource = null;
            }
        }

    }

    private void requestCameraPermission() {
        Log.w("OcrCaptureActivity", "Camera permission is not granted. Requesting permission");
        // Request code 2 must match the check in onRequestPermissionsResult.
        final String[] permissions = new String[]{"android.permission.CAMERA"};
        // When no rationale is needed the system prompt opens at once. Otherwise an indefinite
        // snackbar explains first, and its button makes the request.
        if(!androidx.core.app.ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.CAMERA")) {
            androidx.core.app.ActivityCompat.requestPermissions(this, permissions, 2);
        } else {
            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View view) {
                    androidx.core.app.ActivityCompat.requestPermissions(ActivityMain.this, permissions, 2);
                }
            };
            Snackbar snackbar = Snackbar.make(this.graphicOverlay, R.string.permission_camera_rationale, Snackbar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.ok, listener);
            snackbar.show();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Other request codes are passed on to the superclass.
        if(requestCode != 2) {
            Log.d("OcrCaptureActivity", "Got unexpected permission result: " + requestCode);
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if(grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("OcrCaptureActivity", "Camera permission granted - initialize the camera source");
            // Builds the camera source now; resumeCameraSource in onResume starts its preview.
            this.startCamera(torchOn);
        } else {
            Log.e("OcrCaptureActivity", "Permission not granted: results len = " + grantResults.length + " Result code = " + (grantResults.length > 0?grantResults[0]:"(empty)"));
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                // Without the permission the screen cannot scan, so confirming the notice closes
                // the activity.
                public void onClick(DialogInterface dialog, int id) {
                    ActivityMain.this.finish();
                }
            };
            (new AlertDialog.Builder(this)).setMessage(R.string.no_camera_permission).setPositiveButton(R.string.ok, listener).show();
        }

    }

    @SuppressLint({"InlinedApi"})
    private void startCamera(boolean light) {
        Context context = this.getApplicationContext();
        com.google.android.gms.vision.text.TextRecognizer detector = (new com.google.android.gms.vision.text.TextRecognizer.Builder(context)).build();
        // ocrTracker is created only here, so it stays null until the camera permission is
        // granted.
        this.ocrTracker = new OcrTracker(this.graphicOverlay, this);
        detector.setProcessor(this.ocrTracker);
        // The recognizer can be non-operational at first while its dependencies are not yet
        // available; the loading overlay then stays until waitForDetector sees it ready. Low
        // storage can keep it unavailable, so the sticky ACTION_DEVICE_STORAGE_LOW broadcast is
        // checked.
        if(!detector.isOperational()) {
            Log.w("OcrCaptureActivity", "Detector dependencies are not yet available.");
            this.waitForDetector(detector);
            IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            // Registering a null receiver only returns the current sticky intent, so a non-null
            // result means storage is low.
            boolean hasLowStorage = this.registerReceiver(null, lowstorageFilter) != null;
            if(hasLowStorage) {
                UiUtils.showSnackbar(this, R.string.low_storage_error, R.drawable.box_red);
                Log.w("OcrCaptureActivity", this.getString(R.string.low_storage_error));
            }
        }

        BarcodeFactory barcodeFactory = new BarcodeFactory();
        com.google.android.gms.vision.barcode.BarcodeDetector.Builder barcodeBuilder = new com.google.android.gms.vision.barcode.BarcodeDetector.Builder(context);
        // Restricted to QR codes, so other barcode formats are not reported.
        barcodeBuilder.setBarcodeFormats(com.google.android.gms.vision.barcode.Barcode.QR_CODE);
        com.google.android.gms.vision.Detector<com.google.android.gms.vision.barcode.Barcode> barcodeDetector = barcodeBuilder.build();
        barcodeDetector.setProcessor((new com.google.android.gms.vision.MultiProcessor.Builder<>(barcodeFactory)).build());
        com.google.android.gms.vision.MultiDetector.Builder pipelineBuilder = new com.google.android.gms.vision.MultiDetector.Builder();
        pipelineBuilder.add(detector);
        pipelineBuilder.add(barcodeDetector);
        com.google.android.gms.vision.MultiDetector pipeline = pipelineBuilder.build();
        CameraSource.CameraSourceBuilder builder = new CameraSource.CameraSourceBuilder(this.getApplicationContext(), pipeline);
        // Uses the back camera and requests a 1280×1024 preview at 2 frames per second with
        // continuous autofocus. The torch is switched on at start when light is true.
        builder.setFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        builder.setRequestedPreviewSize(1280, 1024);
        builder.setRequestedFps(2.0F);
        builder.setFlashMode(light?"torch":null);
        builder.setFocusMode("continuous-picture");
        this.cameraSource = builder.build();
    }

    private void waitForDetector(final com.google.android.gms.vision.text.TextRecognizer detector) {
        // The Handler is created on the main thread here, so the runnable may change the overlay's
        // visibility.
        final Handler handler = new Handler();
        this.loadingLayout.setVisibility(View.VISIBLE);
        // Poll every second until the detector becomes operational.
        handler.postDelayed(new Runnable() {
            public void run() {
                try {
                    if(detector.isOperational()) {
                        ActivityMain.this.loadingLayout.setVisibility(View.GONE);
                        // Marks loading as finished; onDestroy sets the same flag to stop the
                        // polling.
                        ActivityMain.this.loadingDone = true;
                    } else if(!ActivityMain.this.loadingDone) {
                        handler.postDelayed(this, 1000L);
                    }
                } catch (Exception exception) {
                    System.out.println(exception.getMessage());
                }

            }
        }, 1000L);
    }

    @Override
    public void onResult(int statusCode, String message, EetReceipt receipt, List<EetReceipt> receipts, int page, int total, boolean silent) {
        busy = false;
        // Clears the form only for a submission whose first returned receipt is NEW or VERIFIED,
        // and only when clear-after-send is on.
        if(receipt != null && receipts != null && receipts.size() > 0 && AppPreferences.isClearAfterSend(this) && (receipts.get(0).receiptStatus.equals("NEW") || receipts.get(0).receiptStatus.equals("VERIFIED"))) {
            this.saveOrRestoreForm();
        }

        // Only silent loads, as onRefresh() and onLoadMore start, switch off the refresh indicator.
        if(silent) {
            this.refreshLayout.setRefreshing(false);
        }

        // An empty message shows nothing; status 201 appears green and anything else red.
        if(!message.isEmpty()) {
            UiUtils.showSnackbar(this, message, statusCode == 201?R.drawable.box_green:R.drawable.box_red);
        }

        if(receipts != null) {
            // Page 0 replaces the list and pads it with empty receipts up to total: with 20
            // returned and a total of 45, 25 placeholders follow. A later page overwrites its own
            // slots, so page 1 fills indices 20 to 39.
            if(page == 0) {
                this.receipts.clear();
                this.receipts.addAll(receipts);

                for(int i = this.receipts.size(); i < total; ++i) {
                    this.receipts.add(new EetReceipt());
                }
            } else {
                for(int i = 0; i < receipts.size(); ++i) {
                    this.receipts.set(page * 20 + i, receipts.get(i));
                }
            }

            this.receiptAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onAccountSaved(int id, String username, String password) {
        // Keeps the credentials for the next dialog and sends them to BazaarTask as a login.
        // onBazaarResult stores the returned token on status 1 or reopens this dialog on status 2.
        this.accountName = username;
        this.accountPassword = password;
        (new BazaarTask(this, username, password, this)).execute();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Handles drags on the resize handle: the list height follows the finger and is clamped
        // between the minimum and the screen height.
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.touchOffset = view.getHeight() - event.getY() + this.dpToPx(10.0F);
                break;
            case MotionEvent.ACTION_MOVE:
                // Height is the screen height minus the finger's raw Y minus the offset from
                // ACTION_DOWN. A 2000 px screen, a finger at 1200 px and a 60 px offset give 740
                // px.
                int height = (int)(this.getResources().getDisplayMetrics().heightPixels - event.getRawY() - this.touchOffset);
                // The minimum is 50 dp while the banner shows and 0 otherwise, converted to pixels
                // by dpToPx.
                float min = this.adView.getVisibility() == View.VISIBLE?50:0;
                if(height < this.dpToPx(min)) {
                    height = this.dpToPx(min);
                } else if(height > this.getResources().getDisplayMetrics().heightPixels) {
                    height = this.getResources().getDisplayMetrics().heightPixels;
                }

                // listHeight is kept so that onDestroy can store the new height.
                this.refreshLayout.getLayoutParams().height = this.listHeight = height;
                this.refreshLayout.requestLayout();
        }

        // Returning true is what keeps the move events of this gesture coming.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Pinch gestures go to the scale detector first; events it does not handle fall back to
        // the default.
        return this.scaleDetector.onTouchEvent(e) || super.onTouchEvent(e);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the receipt list as a string; onCreate parses it back instead of reloading.
        outState.putString("receipts", ReceiptCodec.serializeReceipts(this.receipts));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets preference defaults and runs the migration before anything reads preferences,
        // including the torch state and account below.
        PreferenceManager.setDefaultValues(this, R.xml.settings, false);
        AppPreferences.migratePreferences(this);
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.setContentView(R.layout.activity_main);
        this.cameraPreview = this.findViewById(R.id.preview);
        this.graphicOverlay = this.findViewById(R.id.graphicOverlay);
        torchOn = AppPreferences.isLight(this);
        this.accountPrefs = AppPreferences.getCurrentAccount(this);
        // With complete credentials, the list comes from saved state after recreation and from a
        // first load otherwise. Without them, a notice tagged SHOW_SETTINGS appears, which
        // onDialogConfirmed answers by opening settings.
        if(!this.accountPrefs.username.isEmpty() && !this.accountPrefs.password.isEmpty()) {
            if(savedInstanceState != null) {
                ReceiptCodec.parseReceipts(savedInstanceState.getString("receipts"), this.receipts);
            } else {
                busy = true;
                // Not silent, so the refresh indicator is left alone and any message is shown.
                new UctenkovkaTask(this, null, 0, false, this).execute();
            }
        } else {
            ImageShareDialog.newInstance("Upozorn\u011bn\u00ed", "Nastavte pros\u00edm Va\u0161e p\u0159ihla\u0161ovac\u00ed \u00fadaje k \u00da\u010dtenkovce.", -1).show(this.getSupportFragmentManager(), "SHOW_SETTINGS");
        }

        this.dicField = this.findViewById(R.id.editText_dic);
        this.codeField = this.findViewById(R.id.editText_code);
        this.dateTimeField = this.findViewById(R.id.editText_datetime);
        this.sumField = this.findViewById(R.id.editText_sum);
        this.simpleModeBox = this.findViewById(R.id.checkBox_simpleMode);
        this.checkedLabel = this.findViewById(R.id.textView_checked);
        this.checkedLabel.setVisibility(View.GONE);
        final TextView companyLabel = this.findViewById(R.id.textView_company);
        this.dicField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change to the DIČ looks up a company name for the label below it.
                String company = ReceiptCodec.lookupVatId(ActivityMain.this.getApplicationContext(), s.toString());
                companyLabel.setText(company);
            }

            public void afterTextChanged(Editable s) {
            }
        });
        this.lockDicIcon = this.findViewById(R.id.imageView_lockDic);
        this.lockDicIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The toggle runs only while the field holds a valid DIČ, for unlocking as well as
                // locking.
                if(EetReceipt.isValidVatId(ActivityMain.this.dicField.getText().toString())) {
                    ActivityMain.dicLocked = !ActivityMain.dicLocked;
                    ActivityMain.this.updateDicLock();
                }

            }
        });
        // The lock and busy flags are reset for every new instance, while torchOn comes from
        // preferences and the check options are read in onResume.
        dicLocked = false;
        busy = false;
        this.updateDicLock();
        this.codeField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Any edit hides the checked label and marks the form as user-edited, as in the
            // listeners below.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ActivityMain.this.checkedLabel.setVisibility(View.GONE);
                OcrTracker.userEdited = true;
            }

            public void afterTextChanged(Editable s) {
            }
        });
        this.dateTimeField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ActivityMain.this.checkedLabel.setVisibility(View.GONE);
                OcrTracker.userEdited = true;
            }

            public void afterTextChanged(Editable s) {
            }
        });
        this.sumField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                ActivityMain.this.checkedLabel.setVisibility(View.GONE);
                OcrTracker.userEdited = true;
            }

            public void afterTextChanged(Editable s) {
            }
        });
        this.simpleModeBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ActivityMain.this.checkedLabel.setVisibility(View.GONE);
                OcrTracker.userEdited = true;
            }
        });
        ToggleButton toggleTorch = this.findViewById(R.id.toggleButton_light);
        toggleTorch.setChecked(torchOn);
        toggleTorch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ToggleButton toggle = (ToggleButton)view;
                // Applies the new state to the running camera. If that throws, for instance with
                // no camera source yet, the state and toggle are reverted and an error is shown.
                torchOn = toggle.isChecked();
                try {
                    ActivityMain.this.cameraSource.setFlashMode(torchOn?"torch":"off");
                } catch (Exception exception) {
                    UiUtils.showSnackbar(ActivityMain.this, "Nastala chyba ovl\u00e1d\u00e1n\u00ed osv\u011btlen\u00ed.", R.drawable.box_red);
                    torchOn = !torchOn;
                    toggle.setChecked(torchOn);
                }

            }
        });
        ImageButton clearButton = this.findViewById(R.id.button_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ActivityMain.this.saveOrRestoreForm();
            }
        });
        ImageButton buttonSendToUctenkovka = this.findViewById(R.id.button_sendToUctenkovka);
        buttonSendToUctenkovka.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The pending flag records this send while the check runs; without the check
                // option the send starts at once.
                ActivityMain.sendUctenkovkaPending = ActivityMain.checkUctenkovka;
                ActivityMain.sendBazaructenekPending = ActivityMain.sendVymenkovkaPending = false;
                if(ActivityMain.checkUctenkovka) {
                    ActivityMain.this.checkReceipt();
                } else {
                    ActivityMain.this.sendCurrentForm();
                }

            }
        });
        buttonSendToUctenkovka.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // Long press toggles the check option; a white tint marks it on, as for the other
                // buttons.
                ActivityMain.checkUctenkovka = !ActivityMain.checkUctenkovka;
                ImageView imgCheckButton = ActivityMain.this.findViewById(R.id.imageView_checkUctenkovka);
                int color = ActivityMain.checkUctenkovka?Color.WHITE:0xFF808080;
                imgCheckButton.setColorFilter(new PorterDuffColorFilter(color, Mode.SRC_IN));
                return true;
            }
        });
        ImageButton buttonSendToBazaructenek = this.findViewById(R.id.button_sendToBazaructenek);
        buttonSendToBazaructenek.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Follows the same pattern as the button above; the direct path first makes sure a
                // token exists.
                ActivityMain.sendBazaructenekPending = ActivityMain.checkBazaructenek;
                ActivityMain.sendUctenkovkaPending = ActivityMain.sendVymenkovkaPending = false;
                if(ActivityMain.checkBazaructenek) {
                    ActivityMain.this.checkReceipt();
                } else {
                    ActivityMain.this.sendWithAccountCheck();
                }

            }
        });
        buttonSendToBazaructenek.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                ActivityMain.checkBazaructenek = !ActivityMain.checkBazaructenek;
                ImageView imgCheckButton = ActivityMain.this.findViewById(R.id.imageView_checkBazaructenek);
                int color = ActivityMain.checkBazaructenek?Color.WHITE:0xFF808080;
                imgCheckButton.setColorFilter(new PorterDuffColorFilter(color, Mode.SRC_IN));
                return true;
            }
        });
        ImageButton buttonSendToVymenkovka = this.findViewById(R.id.button_sendToVymenkovka);
        buttonSendToVymenkovka.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Follows the same pattern; the direct path sends by e-mail through
                // ReceiptSendTask.
                ActivityMain.sendVymenkovkaPending = ActivityMain.checkVymenkovka;
                ActivityMain.sendUctenkovkaPending = ActivityMain.sendBazaructenekPending = false;
                if(ActivityMain.checkVymenkovka) {
                    ActivityMain.this.checkReceipt();
                } else {
                    ActivityMain.this.sendToVymenkovka();
                }

            }
        });
        buttonSendToVymenkovka.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                ActivityMain.checkVymenkovka = !ActivityMain.checkVymenkovka;
                ImageView imgCheckButton = ActivityMain.this.findViewById(R.id.imageView_checkVymenkovka);
                int color = ActivityMain.checkVymenkovka?Color.WHITE:0xFF808080;
                imgCheckButton.setColorFilter(new PorterDuffColorFilter(color, Mode.SRC_IN));
                return true;
            }
        });
        ImageButton buttonCheckReceipt = this.findViewById(R.id.button_checkReceipt);
        buttonCheckReceipt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // This button sets no pending flag, so a successful check ends with the snackbar
                // and the optional share dialog.
                ActivityMain.this.checkReceipt();
            }
        });
        buttonCheckReceipt.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                ActivityMain.checkShareReceipt = !ActivityMain.checkShareReceipt;
                ImageView imgCheckButton = ActivityMain.this.findViewById(R.id.imageView_checkShareReceipt);
                int color = ActivityMain.checkShareReceipt?Color.WHITE:0xFF808080;
                imgCheckButton.setColorFilter(new PorterDuffColorFilter(color, Mode.SRC_IN));
                return true;
            }
        });
        ImageButton accountButton = this.findViewById(R.id.buttonAccount);
        accountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                androidx.fragment.app.DialogFragment dlg;
                // Shows the settings notice instead of the chooser when no account is saved.
                if(AppPreferences.getAccounts(ActivityMain.this).size() == 0) {
                    dlg = ImageShareDialog.newInstance("Upozorn\u011bn\u00ed", "Nastavte pros\u00edm Va\u0161e p\u0159ihla\u0161ovac\u00ed \u00fadaje k \u00da\u010dtenkovce.", -1);
                    dlg.show(ActivityMain.this.getSupportFragmentManager(), "SHOW_SETTINGS");
                } else {
                    dlg = AccountChooserDialog.newInstance("Zvolte \u00fa\u010det", AppPreferences.getCurrentAccountPosition(ActivityMain.this.getApplicationContext()));
                    dlg.show(ActivityMain.this.getSupportFragmentManager(), "dialogSelectAccount");
                }

            }
        });
        this.findViewById(R.id.buttonSettings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens settings for a result, so onActivityResult reloads the list if the account
                // changed.
                ActivityMain.this.startActivityForResult(new Intent(ActivityMain.this, ActivitySettings.class), 0);
            }
        });
        this.findViewById(R.id.buttonAbout).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ActivityMain.this.startActivity(new Intent(ActivityMain.this, ActivityAbout.class));
            }
        });
        this.findViewById(R.id.buttonReward).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ActivityMain.this.showRewardAd();
            }
        });
        ListView listView = this.findViewById(R.id.listView_receipts);
        // The adapter reads this list directly, so every change is followed by
        // notifyDataSetChanged. It also reports reaching the end of the list to onLoadMore.
        this.receiptAdapter = new ReceiptAdapter(this, this.receipts);
        listView.setAdapter(this.receiptAdapter);
        listView.setOnItemClickListener(this);
        this.receiptAdapter.setListener(this);
        this.refreshLayout = this.findViewById(R.id.swipeLayout_refresh);
        this.listHeight = AppPreferences.getSize(this);
        // -1 means no stored height, so the layout's own height is used.
        if(this.listHeight == -1) {
            this.listHeight = this.refreshLayout.getLayoutParams().height;
        } else {
            this.refreshLayout.getLayoutParams().height = this.listHeight;
        }

        this.refreshLayout.setOnRefreshListener(this);
        this.loadingLayout = this.findViewById(R.id.layoutLoading);
        this.loadingLayout.setVisibility(View.GONE);
        ImageButton buttonResize = this.findViewById(R.id.buttonResize);
        // Drags on the resize handle arrive in onTouch above.
        buttonResize.setOnTouchListener(this);
        this.initSounds();
        // The soft keyboard stays hidden when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Intent intent = this.getIntent();

        try {
            // The launching intent may carry a receipt as JSON, and an empty fik falls back to
            // bkp. A missing extra, bad JSON or a missing key throws and is ignored; fields set
            // before the failing key keep their values.
            JSONObject o = new JSONObject(intent.getStringExtra("receipt"));
            String fik = o.getString("fik");
            if(fik.isEmpty()) {
                fik = o.getString("bkp");
            }

            this.setCodeText(fik);
            this.setDateTimeText(o.getString("datetime"));
            this.setDicText(o.getString("dic"));
            this.setSumText(o.getString("amount"));
            this.setSimpleMode(o.getBoolean("simpleMode"));
        } catch (Exception ignored) {
        }

        int rc = androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.CAMERA");
        // A granted permission starts the camera now; otherwise startCamera runs from
        // onRequestPermissionsResult after a grant.
        if(rc == PackageManager.PERMISSION_GRANTED) {
            this.startCamera(torchOn);
        } else {
            this.requestCameraPermission();
        }

        this.scaleDetector = new ScaleGestureDetector(this, new ScaleListener());
        this.adView = this.findViewById(R.id.adView);
        com.google.android.gms.ads.AdRequest adRequest = (new com.google.android.gms.ads.AdRequest.Builder()).build();
        this.adView.loadAd(adRequest);
        // The rewarded video reports through the listener methods above, and loading starts right
        // away.
        this.rewardAd = com.google.android.gms.ads.MobileAds.getRewardedVideoAdInstance(this);
        this.rewardAd.setRewardedVideoAdListener(this);
        this.loadRewardAd();
        // Daily notification job, first run at 8:00.
        final Calendar currentTime = Calendar.getInstance();
        // Minutes until 8:00, moved to the next day when already past. At 6:30 it is 480 − 390 =
        // 90; at 9:15 it is −75 + 1440 = 1365.
        final int minutes = 480 - currentTime.get(Calendar.HOUR_OF_DAY) * 60 - currentTime.get(Calendar.MINUTE);
        int delay = minutes < 0?minutes + 1440:minutes;
        // Repeats every 24 hours after the initial delay.
        androidx.work.PeriodicWorkRequest.Builder builder = new androidx.work.PeriodicWorkRequest.Builder(WorkerNotification.class, 24L, TimeUnit.HOURS);
        builder.setInitialDelay(delay, TimeUnit.MINUTES);
        androidx.work.PeriodicWorkRequest work = builder.build();
        // KEEP leaves an already queued job of this name untouched, so starting the activity again
        // does not reschedule it.
        androidx.work.WorkManager.getInstance(this).enqueueUniquePeriodicWork("jobTag", androidx.work.ExistingPeriodicWorkPolicy.KEEP, work);
    }

    /**
     * A locked DIČ field is disabled and its icon tinted white.
     */
    private void updateDicLock() {
        int color = dicLocked?Color.WHITE:0xFF808080;
        this.lockDicIcon.setColorFilter(new PorterDuffColorFilter(color, Mode.SRC_IN));
        this.dicField.setEnabled(!dicLocked);
    }

    @Override
    public void onRewarded(com.google.android.gms.ads.reward.RewardItem reward) {
        // Hides the banner now and records the time that onResume compares with one day.
        this.adView.setVisibility(View.GONE);
        AppPreferences.setRewardTime(this, System.currentTimeMillis());
    }

    /**
     * The MultiProcessor calls create for each QR code it starts tracking, so every new code gets
     * its own BarcodeProcessor.
     */
    private class BarcodeFactory implements com.google.android.gms.vision.MultiProcessor.Factory<com.google.android.gms.vision.barcode.Barcode> {
        private BarcodeFactory() {
        }

        @Override
        public com.google.android.gms.vision.Tracker<com.google.android.gms.vision.barcode.Barcode> create(com.google.android.gms.vision.barcode.Barcode barcode) {
            return new BarcodeProcessor(ActivityMain.this);
        }
    }

    private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
        private ScaleListener() {
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false lets the detector keep accumulating, so the factor read in
            // onScaleEnd covers the whole pinch.
            return false;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Returning true lets the gesture continue through to onScaleEnd.
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // No camera source before the permission is granted or after the camera failed.
            if (ActivityMain.this.cameraSource != null) {
                ActivityMain.this.cameraSource.setZoom(detector.getScaleFactor());
            }
        }
    }
}

/*
 * Handles each newly tracked QR code. It parses the raw value as a receipt and, if valid,
 * highlights the code on the overlay. Unless ActivityMain.busy is set, it also fills the form and
 * either submits it or beeps.
 */
package cz.calnora.eet.uctenkovka;

import app.ui.UiUtils;

class BarcodeProcessor extends com.google.android.gms.vision.Tracker<com.google.android.gms.vision.barcode.Barcode> {
    final ActivityMain activity;

    BarcodeProcessor(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void onNewItem(int itemId, com.google.android.gms.vision.barcode.Barcode item) {
        super.onNewItem(itemId, item);
        // onNewItem runs once per newly tracked code, so a code held in view is not processed
        // again while tracked.
        String qr = item.rawValue;
        System.out.println("QR=" + qr);
        EetReceipt receipt = new EetReceipt();
        String error = receipt.parseReceipt(qr, false);
        if(error == null) {
            BarcodeComponent component = new BarcodeComponent(item.getBoundingBox());
            OcrGraphic graphic = new OcrGraphic(this.activity.graphicOverlay, component, 0x40F44336);
            // Clearing first leaves only this code's highlight on the overlay.
            this.activity.graphicOverlay.clear();
            this.activity.graphicOverlay.add(graphic);
            OcrTracker.userEdited = false;
            // Fill the form only while no request is running.
            if(!ActivityMain.busy) {
                String fikBkp = receipt.fik != null?receipt.fik:receipt.bkp;
                // Divides the amount by 100 before formatting, as the send paths in ActivityMain
                // do.
                double amount = Double.parseDouble(receipt.amount);
                amount /= 100.0D;
                String amountStr = UiUtils.formatAmount(amount);
                this.activity.setDateTimeText(receipt.date + " " + receipt.time);
                this.activity.setDicText(receipt.vatId);
                this.activity.setCodeText(fikBkp);
                this.activity.setSumText(amountStr);
                this.activity.setSimpleMode(receipt.simpleMode);
                // With auto-send on, submitScanned plays the good-scan beep itself.
                if(AppPreferences.isQrAutosend(this.activity)) {
                    this.activity.submitScanned(qr, true);
                } else {
                    this.activity.playSound(this.activity.beepId);
                }
            }
        }

    }
}

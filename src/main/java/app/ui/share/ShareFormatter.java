package app.ui.share;

import java.math.BigInteger;
import java.util.Locale;

/**
 * Writes a receipt in the compact digit form that ReceiptParser reads.
 */
public class ShareFormatter {

    public static String format(ShareData data) {
        // A FIK (8-4-4) has a dash at index 13, a BKP (8-8) does not.
        boolean fik = data.fikOrBkp.length() > 13 && data.fikOrBkp.charAt(13) == '-';
        String vatDigits = data.vatId.isEmpty() ? "" : data.vatId.substring(2);
        int vatIdLength = vatDigits.isEmpty() ? 1 : vatDigits.length() - 6;
        return String.format(Locale.US, "%d%d%d%020d%010d%s%d",
                fik ? 1 : 2,
                vatIdLength,
                data.simpleMode ? 1 : 0,
                new BigInteger(data.fikOrBkp.replace("-", ""), 16),
                data.timeMillis / 1000,
                vatDigits,
                Math.round(data.amount * 100));
    }
}

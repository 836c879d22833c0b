package app.ui.share;

/**
 * A checked receipt to share: amount in crowns (123.45), vatId "CZ..." or "".
 */
public class ShareData {
    public final boolean simpleMode;
    public final long timeMillis;
    public final String fikOrBkp;
    public final String vatId;
    public final double amount;

    public ShareData(boolean simpleMode, long timeMillis, String fikOrBkp, String vatId, double amount) {
        this.simpleMode = simpleMode;
        this.timeMillis = timeMillis;
        this.fikOrBkp = fikOrBkp;
        this.vatId = vatId;
        this.amount = amount;
    }
}

package app.ui.receipt;

/**
 * One receipt read from the compact digit form by ReceiptParser.
 */
public class ParsedReceipt {
    /** FIK as 8-4-4 or BKP as 8-8 hex digits, upper case. */
    public String receiptId;
    public long timeMillis;
    /** "CZ" and the digits, or "" when the receipt has no DIČ. */
    public String vatId;
    /** In crowns: 123.45. */
    public double amount;
    public boolean simpleMode;
}

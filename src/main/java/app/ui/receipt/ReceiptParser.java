package app.ui.receipt;

import java.math.BigInteger;

/**
 * Reads the compact digit form of a receipt:
 * digit 1 is 1 for a FIK and 2 for a BKP; digit 2 is the DIČ length (1 none, 2 eight, 3 nine,
 * 4 ten digits); digit 3 is 1 for simplified mode; then 20 digits hold the code's 16 hex digits as
 * one unsigned number, 10 digits the sale's time in seconds since 1970, the DIČ's digits, and the
 * rest the amount in hundredths.
 */
public class ReceiptParser {

    public static ParsedReceipt parse(String s) {
        if (!s.matches("[12][1234][01]\\d{31,47}"))
            throw new IllegalArgumentException("Not a receipt: " + s);
        int vatIdLength = s.charAt(1) == '1' ? 0 : s.charAt(1) - '0' + 6;
        int amountStart = 33 + vatIdLength;
        if (s.length() <= amountStart)
            throw new IllegalArgumentException("No amount: " + s);

        BigInteger code = new BigInteger(s.substring(3, 23));
        if (code.bitLength() > 64)
            throw new IllegalArgumentException("Code too large: " + s);
        String hex = String.format("%016X", code);

        ParsedReceipt result = new ParsedReceipt();
        if (s.charAt(0) == '1') {
            // A FIK is the first three groups of the UUID, and the third starts with the version 4.
            if (hex.charAt(12) != '4')
                throw new IllegalArgumentException("Not a FIK: " + hex);
            result.receiptId = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12);
        } else {
            result.receiptId = hex.substring(0, 8) + "-" + hex.substring(8);
        }
        result.timeMillis = Long.parseLong(s.substring(23, 33)) * 1000;
        result.vatId = vatIdLength == 0 ? "" : "CZ" + s.substring(33, amountStart);
        result.amount = Long.parseLong(s.substring(amountStart)) / 100.0;
        result.simpleMode = s.charAt(2) == '1';
        return result;
    }
}

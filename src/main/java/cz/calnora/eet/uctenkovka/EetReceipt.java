/*
 * Holds one receipt's identifying data and moves it between three forms: text scanned or typed by
 * the user, a JSONObject, and a one-line description. parseReceipt fills the fields from input and
 * returns null on success or an error message. It first tries a long digit run handed to
 * ReceiptParser and otherwise reads key=value pairs. fromJson and toJson use the same key names,
 * so a saved receipt reads back with the same values; valid and memo are part of neither. describe
 * and isValidVatId are static helpers that need no instance.
 */
package cz.calnora.eet.uctenkovka;

import app.ui.receipt.ParsedReceipt;
import app.ui.receipt.ReceiptParser;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class EetReceipt {

    public boolean valid;
    public String company;
    public String status;

    public String receiptId;
    public String vatId;
    /**
     * parseReceipt stores the date as yyyy-MM-dd and the time as HH:mm:ss, whichever input form
     * was given.
     */
    public String date;
    public String time;
    /**
     * parseReceipt stores the sum as text in whole hundredths, e.g. "12345" for 123.45.
     */
    public String amount;

    public String bkp;
    public String fik;

    public String receiptStatus;
    public String registrationDateTime;
    public boolean simpleMode;

    public String memo;

    public EetReceipt() {
    }

    /**
     * Fields absent from json keep their defaults: null, or false for the booleans.
     */
    public EetReceipt(JSONObject json) {
        fromJson(json);
    }

    /**
     * The label is chosen from the value's shape: a FIK has a dash at index 13, and a BKP (8 hex,
     * dash, 8 hex) does not. The code argument, a FIK or BKP, must not be null.
     */
    public static String describe(String code, String vatId, String date, String time, String amount, boolean simpleMode) {
        StringBuilder bldr = new StringBuilder();
        if (code.length()  > 13 && code.charAt(13) == '-')
            bldr.append(" FIK=");
        else
            bldr.append(" BKP=");
        bldr.append(code);
        bldr.append(" DIC=");
        bldr.append(vatId);
        bldr.append(" DATE=");
        bldr.append(date);
        bldr.append(" TIME=");
        bldr.append(time);
        bldr.append(" SUM=");
        bldr.append(amount);
        bldr.append(" MODE=");
        bldr.append(simpleMode);
        // The result starts with a space, e.g. " BKP=... DIC=CZ12345678 DATE=... TIME=...
        // SUM=12345 MODE=false"; null arguments other than code appear as "null".
        return bldr.toString();
    }

    private void fromJson(JSONObject json) {
        try {
            // Each key is read only when present, so absent keys leave the field unchanged. An
            // exception stops reading at that key and is only printed, leaving the later fields
            // unset.
            if (json.has("id")) receiptId = json.getString("id");
            if (json.has("vatId")) vatId = json.optString("vatId");
            if (json.has("date")) date = json.optString("date");
            if (json.has("time")) time = json.optString("time");
            if (json.has("amount")) amount = json.optString("amount");
            if (json.has("bkp")) bkp = json.optString("bkp");
            if (json.has("fik")) fik = json.optString("fik");
            if (json.has("simpleMode")) simpleMode = json.optBoolean("simpleMode");
            if (json.has("status")) status = json.optString("status");
            if (json.has("receiptStatus")) receiptStatus = json.optString("receiptStatus");
            if (json.has("registrationDateTime")) registrationDateTime = json.optString("registrationDateTime");
            if (json.has("company")) company = json.optString("company");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static boolean isValidVatId(String s) {
        // s must not be null. The pattern admits CZ plus 8 to 10 digits, so 8- and 9-digit ids
        // pass without the check below; CZ1234567890 fails because 1234567890 mod 11 is 6.
        if (!s.matches("^CZ\\d{8,10}$")) return false;
        // 10-digit numbers must be divisible by 11
        return (s.length() != 12 || (Long.valueOf(s.substring(2)) % 11) == 0);
    }

    /**
     * Matches 34 to 50 digits starting with 1 or 2, then 1 to 4, then 0 or 1. find() takes the
     * first such run anywhere in the input, so text around it is ignored.
     */
    private static final Pattern receiptPattern = Pattern.compile("[12][1234][01]\\d{31,47}");

    /**
     * Returns null when the fields were filled, otherwise the message for the first failing check.
     * vatIdRequired only decides whether an empty VAT id is an error.
     */
    public String parseReceipt(String s, boolean vatIdRequired) {
        Matcher m = receiptPattern.matcher(s);
        if (m.find()) {
            try {
                ParsedReceipt parsed = ReceiptParser.parse(m.group(0));
                // A FIK has its second dash at index 13. An id of 13 characters or fewer throws
                // here; the exception is caught and the input goes on to the key=value path.
                if (parsed.receiptId.charAt(13) == '-')
                    fik = parsed.receiptId;
                else
                    bkp = parsed.receiptId;

                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                // Both formatters use the device's default time zone, so the same timeMillis can
                // give different strings on devices set to different zones.
                this.date = df.format(parsed.timeMillis);

                SimpleDateFormat tf = new SimpleDateFormat("HH:mm:ss", Locale.US);
                this.time = tf.format(parsed.timeMillis);

                vatId = parsed.vatId;
                // Stored as whole hundredths, e.g. an amount of 123.45 becomes "12345".
                this.amount = String.format(Locale.US, "%.0f", parsed.amount * 100);
                this.simpleMode = parsed.simpleMode;
                // Success on this path skips every check below.
                return null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Otherwise read key=value pairs separated by spaces, '&' or '?'
        s = s.replace('&', ' ');
        // A URL query such as "...?v=1&d=2" now splits into tokens; the part before '?' has no '='
        // and is dropped.
        s = s.replace('?', ' ');

        final String vatIdKey = "vatid";
        final String vatIdKeyDic = "dic";
        final String vatIdKeyShort = "v";

        final String amountKey = "amount";
        final String sumKey = "sum";
        final String amountKeySh = "a";
        final String sumKeySh = "s";

        final String dateKey = "date";
        final String dateKeySh = "dt";
        final String dateKeyShortKey = "d";

        final String timeKey = "time";
        final String timeKeySh = "tm";
        final String timeKeyShortKey = "t";

        final String bkpKey = "bkp";
        final String bkpKeySh = "b";

        final String fikKey = "fik";
        final String fikKeySh = "f";

        final String modeKey = "mode";

        Map<String, String> map = new HashMap<String, String>();
        String[] arr = s.split(" ");
        for (String x : arr) {
            // A token with no '=', more than one '=', or an empty value such as "d=" does not
            // split into exactly two parts and is skipped. Keys match without case, values keep
            // theirs, and a repeated key keeps its last value.
            String[] arr2 = x.split("=");
            if (arr2.length == 2) {
                String k = arr2[0];
                String v = arr2[1];
                map.put(k.trim().toLowerCase(), v.trim());
            }
        }

        // The longer key wins: vatid, then dic, then v. A bare number gets the CZ prefix, e.g.
        // v=12345678 gives CZ12345678. When no key is given the id becomes "", so the checks below
        // can call isEmpty.
        vatId = map.get(vatIdKey);
        if (vatId == null)
            vatId = map.get(vatIdKeyDic);
        if (vatId == null)
            vatId = map.get(vatIdKeyShort);
        if (vatId != null && !vatId.startsWith("CZ"))
            vatId = "CZ" + vatId;
        if (vatId == null)
            vatId = "";

        String sumAmount = map.get(amountKey);
        if (sumAmount == null)
            sumAmount = map.get(sumKey);
        if (sumAmount == null)
            sumAmount = map.get(amountKeySh);
        if (sumAmount == null)
            sumAmount = map.get(sumKeySh);

        if (sumAmount != null) {
            try {
                // A decimal comma is accepted: "123,45" becomes 123.45 and then "12345". Zero is
                // stored as 0.01, i.e. "1". Values of 100000 or more, and unparsable ones, become
                // null; the final checks report these as invalid rather than missing because
                // sumAmount is still set.
                amount = sumAmount.replace(',', '.');
                double d = Double.valueOf(amount);
                if (d == 0)
                    d = 0.01;
                if (d < 100000) {
                    amount = String.format(Locale.ENGLISH, "%.0f", d * 100);
                } else
                    amount = null;
            } catch (Exception ex) {
                amount = null;
            }
        }

        String s_date = map.get(dateKey);
        if (s_date == null)
            s_date = map.get(dateKeySh);
        if (s_date == null)
            s_date = map.get(dateKeyShortKey);

        Date d = null;
        if (s_date != null) {
            try {
                // The ISO form is tried only with a dash at index 4; a value shorter than 5
                // characters throws here, which is ignored. The parsers are lenient, so
                // out-of-range parts roll over instead of failing.
                if (s_date.charAt(4) == '-') {
                    d = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(s_date);
                }
            } catch (Exception ex) {
            }
            if (d == null) {
                try {
                    d = new SimpleDateFormat("d.M.yyyy", Locale.ENGLISH).parse(s_date);
                } catch (Exception ex) {
                }
            }
            if (d == null) {
                try {
                    d = new SimpleDateFormat("d/M/yyyy", Locale.ENGLISH).parse(s_date);
                } catch (Exception ex) {
                }
            }
            try {
                // Reached only when the earlier forms failed and a dash sits at index 1 or 2, i.e.
                // day-first with dashes; a one-character value throws and is ignored.
                if (d == null && (s_date.charAt(1) == '-' || s_date.charAt(2) == '-')) {
                    d = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse(s_date);
                }
            } catch (Exception ex) {
            }

            if (d != null) {
                // Date.getYear counts from 1900, so a typed two-digit year such as 24 parses as
                // year 24 and getYear gives -1876; setYear(124) then makes it 2024.
                if (d.getYear() < 100)
                    d.setYear(d.getYear() + 2000);
                try {
                    date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(d);
                } catch (Exception ex) {
                }
            }
        }

        String s_time = map.get(timeKey);
        if (s_time == null)
            s_time = map.get(timeKeySh);
        if (s_time == null)
            s_time = map.get(timeKeyShortKey);

        d = null;
        if (s_time != null) {
            try {
                // Forms are tried in this order: "14:30:05", "14:30", "143005", "1430". The first
                // that parses wins and is stored as HH:mm:ss, e.g. "1430" fails the colon forms
                // and the six-digit form, then HHmm gives "14:30:00".
                d = new SimpleDateFormat("H:mm:ss", Locale.ENGLISH).parse(s_time);
            } catch (Exception ex) {
            }
            if (d == null) {
                try {
                    d = new SimpleDateFormat("H:mm", Locale.ENGLISH).parse(s_time);
                } catch (Exception ex) {
                }
            }
            if (d == null) {
                try {
                    d = new SimpleDateFormat("HHmmss", Locale.ENGLISH).parse(s_time);
                } catch (Exception ex) {
                }
            }
            if (d == null) {
                try {
                    d = new SimpleDateFormat("HHmm", Locale.ENGLISH).parse(s_time);
                } catch (Exception ex) {
                }
            }
            if (d != null) {
                try {
                    time = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(d);
                } catch (Exception ex) {
                }
            }
        }

        bkp = map.get(bkpKey);
        if (bkp == null)
            bkp = map.get(bkpKeySh);

        fik = map.get(fikKey);
        if (fik == null)
            fik = map.get(fikKeySh);

        String modeValue = map.get(modeKey);
        // Only "true", in any case, sets true; any other value sets false; with no mode key
        // simpleMode keeps its value.
        if (modeValue != null)
            simpleMode = modeValue.toLowerCase().equals("true");

        // The first failing check sets the message. The order is: FIK or BKP present, FIK shape
        // (8-4-4xxx hex), BKP shape (8-8 hex), date given then parsed, time given then parsed, VAT
        // id required then valid, amount given then valid. If both FIK and BKP are given, each is
        // checked.
        String errmsg = null;
        if (fik == null && bkp == null)
            errmsg = "Chybí FIK nebo BKP";
        else if (fik != null && !fik.matches("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-4[0-9a-fA-F]{3}$"))
            errmsg = "Neplatný FIK";
        else if (bkp != null && !bkp.matches("^[0-9a-fA-F]{8}-[0-9a-fA-F]{8}$"))
            errmsg = "Neplatný BKP";
        else if (s_date == null)
            errmsg = "Chybí datum";
        else if (date == null)
            errmsg = "Neplatné datum";
        else if (s_time == null)
            errmsg = "Chybí čas";
        else if (time == null)
            errmsg = "Neplatný čas";
        else if (vatIdRequired && vatId.isEmpty()) errmsg = "Chybí DIČ";
        else if (!vatId.isEmpty() && !isValidVatId(vatId)) errmsg = "Neplatné DIČ";
        else if (sumAmount == null) errmsg = "Chybí částka";
        else if (sumAmount != null && amount == null) errmsg = "Neplatná částka";

        return errmsg;
    }

    /**
     * Null fields are omitted. simpleMode is written only when true.
     */
    public JSONObject toJson() {
        // An exception stops writing at that key and is printed, so the returned object holds only
        // the keys written before it.
        JSONObject resp = new JSONObject();
        try {
            if (receiptId != null) resp.put("id", receiptId);
            if (vatId != null) resp.put("vatId", vatId);
            if (date != null) resp.put("date", date);
            if (time != null) resp.put("time", time);
            if (amount != null) resp.put("amount", amount);
            if (bkp != null) resp.put("bkp", bkp);
            if (fik != null) resp.put("fik", fik);
            if (status != null) resp.put("status", status);
            if (simpleMode) resp.put("simpleMode", simpleMode);

            if (receiptStatus != null) resp.put("receiptStatus", receiptStatus);
            if (registrationDateTime != null) resp.put("registrationDateTime", registrationDateTime);
            if (company != null) resp.put("company", company);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return resp;
    }
}

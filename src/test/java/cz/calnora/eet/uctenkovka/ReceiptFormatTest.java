/*
 * Checks how receipts are read and shown. It covers scanned QR codes through BarcodeProcessor, the
 * compact numeric form through ReceiptParser, the key-value form and its error messages through
 * EetReceipt.parseReceipt, company names for known DIČ values, and the receipt list surviving
 * recreation. form joins the four text fields and the simple-mode box with |, so one assertion
 * covers the whole form, and rows joins each list row's visible texts, ending every row with ;.
 */
package cz.calnora.eet.uctenkovka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Point;
import android.widget.CheckBox;
import android.widget.ListView;

import app.ui.receipt.ParsedReceipt;
import app.ui.receipt.ReceiptParser;

import com.google.android.gms.vision.barcode.Barcode;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ReceiptFormatTest extends AppHarness {

    /**
     * FIK and TIME are fields of the compact form. TIME is in seconds and matches the
     * 1520431509000 ms in the assertions below.
     */
    private static final String FIK = "12958511590814993051", TIME = "1520431509";
    private static final String SENT = "FIK=b3a09b52-7c87-4014 DIC=CZ12345678 DATE=2024-03-15 TIME=14:30:00 SUM=123.45";

    private static String form(ActivityMain a) {
        return text(a, R.id.editText_code) + "|" + text(a, R.id.editText_datetime) + "|" + text(a, R.id.editText_dic)
                + "|" + text(a, R.id.editText_sum) + "|" + ((CheckBox) a.findViewById(R.id.checkBox_simpleMode)).isChecked();
    }

    /**
     * Wraps the raw text in a Barcode with a square of corner points and feeds it to
     * BarcodeProcessor as item 0.
     */
    private static void scan(ActivityMain a, String raw) {
        Barcode barcode = new Barcode();
        barcode.rawValue = raw;
        barcode.cornerPoints = new Point[] {new Point(10, 10), new Point(90, 10), new Point(90, 90), new Point(10, 90)};
        new BarcodeProcessor(a).onNewItem(0, barcode);
        idle();
    }

    private static String rows(ActivityMain a) {
        ListView list = a.findViewById(R.id.listView_receipts);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.append(texts(list.getAdapter().getView(i, null, list))).append(';');
        return out.toString();
    }

    @Test
    public void scannedQrInEitherFormFillsTheForm() {
        shadowOf((Application) app()).grantPermissions(Manifest.permission.CAMERA);
        ActivityMain activity = start();
        // A code ending in -5014 is rejected as an invalid FIK, as keyValueChecksAndTheirMessages
        // shows, so this scan leaves the form empty.
        scan(activity, SENT.replace("-4014", "-5014"));
        assertEquals("||||false", form(activity));
        // Key-value scans are normalised: 16.3.2024 becomes 2024-03-16, 0905 becomes 09:05:00,
        // 1234,5 becomes 1 234.50, and MODE=true ticks the simple-mode box.
        scan(activity, "BKP=01234567-89abcdef DIC=CZ12345678 DATE=16.3.2024 TIME=0905 SUM=1234,5 MODE=true");
        assertEquals("01234567-89abcdef|2024-03-16 09:05:00|CZ12345678|1 234.50|true", form(activity));
        scan(activity, "120" + FIK + TIME + "00006947" + "12345");
        // The compact form's time is formatted in the default zone, so the expected text is
        // computed the same way instead of being written out.
        String at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(1520431509000L);
        assertEquals("B3D5E1A2-7C4F-4A9B|" + at + "|CZ00006947|123.45|false", form(activity));
    }

    @Test
    public void checkedReceiptWithShareOnShowsItsCompactForm() {
        // With sharing on, a successful check shows a verified-receipt dialog. Its SHARE_RECEIPT
        // fragment holds the receipt as text, and parsing it back returns null, meaning no error.
        // The parsed receipt has the FIK upper-cased and the amount in hundredths.
        AppPreferences.setShareReceipt(app(), true);
        ActivityMain activity = start();
        activity.setCodeText("b3a09b52-7c87-4014");
        activity.setDateTimeText("2024-03-15 14:30:00");
        activity.setDicText("CZ12345678");
        activity.setSumText("123.45");
        activity.setSimpleMode(true);
        activity.findViewById(R.id.button_checkReceipt).performClick();
        assertTrue(dialog().contains("Ověřená účtenka"));
        EetReceipt back = new EetReceipt();
        assertNull(back.parseReceipt(activity.getSupportFragmentManager().findFragmentByTag("SHARE_RECEIPT").getArguments().getString("text"), true));
        assertEquals("B3A09B52-7C87-4014|CZ12345678|2024-03-15|14:30:00|12345|true",
                back.fik + "|" + back.vatId + "|" + back.date + "|" + back.time + "|" + back.amount + "|" + back.simpleMode);
    }

    @Test
    public void savedListSurvivesRecreation() {
        accounts("hrac@example.cz", "Heslo123");
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class).setup();
        idle();
        controller.get().submitScanned(SENT.replace("CZ12345678", "CZ64945880"), false);
        idle();
        String rows = rows(controller.get());
        // A row's texts are the company for the DIČ, the status, the short date and time, and then
        // the whole and fractional parts of the amount as separate texts.
        assertEquals("PENNY MARKET s.r.o.\nOvěřuje se\n15.3. 14:30\n123\n45;", rows);
        // After recreation the rows read the same.
        controller.recreate();
        idle();
        assertEquals(rows, rows(controller.get()));
    }

    @Test
    public void knownDicShowsItsCompanyInFormAndList() {
        ActivityMain activity = start();
        // setDicText updates the company label: a known DIČ shows the company's name, and an
        // unknown one leaves the label empty.
        activity.setDicText("CZ00006947");
        assertEquals("Ministerstvo financí", text(activity, R.id.textView_company));
        activity.setDicText("CZ12345678");
        assertEquals("", text(activity, R.id.textView_company));
        List<EetReceipt> list = Arrays.asList(new EetReceipt(), new EetReceipt());
        list.get(0).vatId = "CZ00006947";
        list.get(1).vatId = "CZ12345678";
        // assignVatIds runs before the adapter is built. A row's first line is the company name
        // when the DIČ is known, and the DIČ itself otherwise.
        ReceiptCodec.assignVatIds(activity, list);
        ReceiptAdapter adapter = new ReceiptAdapter(activity, list);
        ListView parent = activity.findViewById(R.id.listView_receipts);
        assertEquals("Ministerstvo financí", texts(adapter.getView(0, null, parent)).split("\n")[0]);
        assertEquals("CZ12345678", texts(adapter.getView(1, null, parent)).split("\n")[0]);
    }

    @Test
    public void compactFormHeaderLengthsAndPadding() {
        // The assertions show that the three-digit header sets the code type and the DIČ length.
        // Header 120 gives a FIK and an eight-digit DIČ, 130 gives nine digits and 140 ten. Header
        // 211 gives a BKP with no DIČ and simple mode on, and reads the amount 1 as 0.01.
        ParsedReceipt r = ReceiptParser.parse("120" + FIK + TIME + "00006947" + "12345");
        assertEquals("B3D5E1A2-7C4F-4A9B|1520431509000|CZ00006947|123.45|false",
                r.receiptId + "|" + r.timeMillis + "|" + r.vatId + "|" + r.amount + "|" + r.simpleMode);
        r = ReceiptParser.parse("211" + "00081985529216486895" + TIME + "1");
        assertEquals("01234567-89ABCDEF||0.01|true", r.receiptId + "|" + r.vatId + "|" + r.amount + "|" + r.simpleMode);
        assertEquals("CZ123456789", ReceiptParser.parse("130" + FIK + TIME + "123456789" + "5").vatId);
        assertEquals("CZ1234567890", ReceiptParser.parse("140" + FIK + TIME + "1234567890" + "5").vatId);
        // Each bad input throws IllegalArgumentException. The 140 input lacks the amount, the 120
        // input is shorter than its eight-digit DIČ, and the rest carry headers or code fields the
        // parser refuses.
        for (String bad : new String[] {"140" + FIK + TIME + "1234567890", "120" + FIK + TIME + "0000694",
                "110" + "12958511590814997147" + TIME + "1", "210" + "99999999999999999999" + TIME + "1", "320" + FIK + TIME + "1"})
            assertThrows(bad, IllegalArgumentException.class, () -> ReceiptParser.parse(bad));
    }

    @Test
    public void keyValueChecksAndTheirMessages() {
        // parseReceipt returns null on success and a Czech message otherwise. Here v gets the CZ
        // prefix, the date and time are normalised, and 12,50 is kept as 1250 hundredths.
        String ok = "f=b3a09b52-7c87-4014 v=12345678 d=15.3.2024 t=1430 s=12,50";
        EetReceipt r = new EetReceipt();
        assertNull(r.parseReceipt(ok, true));
        assertEquals("CZ12345678|2024-03-15|14:30:00|1250", r.vatId + "|" + r.date + "|" + r.time + "|" + r.amount);
        // A six-digit time keeps the seconds.
        r.parseReceipt(ok.replace("1430", "143015"), true);
        assertEquals("14:30:15", r.time);
        // With checking off, a missing DIČ is accepted.
        assertNull(new EetReceipt().parseReceipt(ok.replace("v=12345678", ""), false));
        // Each row replaces its first text in ok with its second and expects its third as the
        // message. For example, removing s=12,50 gives Chybí částka, and 100000 in place of 12,50
        // gives Neplatná částka.
        String[][] rows = {
                {"f=b3a09b52-7c87-4014", "", "Chybí FIK nebo BKP"}, {"-4014", "-5014", "Neplatný FIK"},
                {"f=", "b=0123 f=", "Neplatný BKP"}, {"d=15.3.2024", "", "Chybí datum"}, {"15.3.2024", "x", "Neplatné datum"},
                {"t=1430", "", "Chybí čas"}, {"1430", "x", "Neplatný čas"}, {"v=12345678", "", "Chybí DIČ"},
                {"12345678", "1234567890", "Neplatné DIČ"}, {"s=12,50", "", "Chybí částka"}, {"12,50", "100000", "Neplatná částka"}};
        for (String[] row : rows)
            assertEquals(row[2], new EetReceipt().parseReceipt(ok.replace(row[0], row[1]), true));
    }
}

/*
 * Robolectric tests of the main activity's camera screen: the camera's life with the activity, the
 * permission flow, QR codes and OCR frames filling the receipt form, the torch toggle, pinch zoom,
 * and the patterns OcrTracker reads for each field. camera() brings up a live camera by firing the
 * preview's surface callbacks itself. Tests that need only the recognizers use start() and feed
 * detections straight in: scanQr reaches the barcode processor by reflection, frame sends built
 * text blocks to the activity's ocrTracker, and scan runs a fresh OcrTracker over one frame and
 * reads back its most frequent value for a key.
 */
package cz.calnora.eet.uctenkovka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ToggleButton;

import com.google.android.gms.internal.vision.zzac;
import com.google.android.gms.internal.vision.zzag;
import com.google.android.gms.internal.vision.zzaj;
import com.google.android.gms.internal.vision.zzw;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiDetector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.text.TextBlock;

import cz.calnora.stub.StubServer;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class CameraTest extends AppHarness {

    /**
     * A QR payload in query form; the QR test expects it to fill code, DIČ, date and time, the sum
     * shown as "1 234.50", and to tick simple mode from mode=true.
     */
    static final String QR = "fik=b3a09b52-7c87-4014&dic=CZ00006947&date=2018-03-07&time=14:05:09&sum=1234.5&mode=true";
    /**
     * Set only by camera(), so it stays null for tests started through the harness and stopCamera
     * skips them.
     */
    private ActivityController<ActivityMain> running;

    @After
    public void stopCamera() {
        if (running != null) running.pause();
    }

    // Robolectric never creates the preview surface on its own.
    private ActivityMain camera() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        running = Robolectric.buildActivity(ActivityMain.class).setup();
        idle();
        // The preview's first child is taken as the SurfaceView that CameraSourcePreview adds in
        // its constructor. Calling surfaceCreated on each callback of its fake holder lets
        // startIfReady open the camera.
        ShadowSurfaceView view = Shadow.extract(((ViewGroup) running.get().findViewById(R.id.preview)).getChildAt(0));
        FakeSurfaceHolder holder = view.getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
        return running.get();
    }

    private static Camera opened(ActivityMain a) {
        // Reads cameraSource.camera by reflection. After a pause and resume it yields the newly
        // opened Camera, which is why the first one is kept in a local.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(a, "cameraSource"), "camera");
    }

    /**
     * Returns the value of the first declared field of class c whose type is exactly the given
     * type, or null. Only c's own fields are searched, not those of superclasses, so callers name
     * the declaring class.
     */
    private static Object typed(Object o, Class<?> c, Class<?> type) throws Exception {
        for (Field f : c.getDeclaredFields()) {
            f.setAccessible(true);
            if (f.getType() == type) return f.get(o);
        }
        return null;
    }

    // Feeds the barcode processor the activity registered on its pipeline.
    private static void scanQr(ActivityMain a, int id, String raw) throws Exception {
        Object pipeline = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "cameraSource"), "detector");
        // Index 1 of the MultiDetector's detector list is taken as the barcode detector, and the
        // Processor field found on it is the one the activity registered.
        Object barcodes = ((List<?>) typed(pipeline, MultiDetector.class, List.class)).get(1);
        Barcode code = new Barcode();
        code.rawValue = raw;
        code.cornerPoints = new Point[] {new Point(10, 10), new Point(90, 90)};
        SparseArray<Barcode> items = new SparseArray<>();
        // The id is the detection's key; each scan in a test passes its own id.
        items.put(id, code);
        ((Detector.Processor<Barcode>) typed(barcodes, Detector.class, Detector.Processor.class))
                .receiveDetections(new Detector.Detections<>(items, new Frame.Metadata(), true));
    }

    private static int graphics(ActivityMain a) {
        // Counts the overlay's graphics set; the QR test expects it to go from 0 to 1 only when a
        // valid code arrives.
        return ((Set<?>) ReflectionHelpers.getField(a.graphicOverlay, "graphics")).size();
    }

    /**
     * Builds one recognized line from text: each space-separated word becomes its own zzaj, and
     * the line keeps the full text. The same zzw, built from left and top, is shared by every word
     * and by the line, so those two numbers are all the tests vary between lines.
     */
    private static zzac line(String text, int left, int top) {
        zzw b = new zzw(left, top, 100, 20, 0);
        String[] split = text.split(" ");
        zzaj[] words = new zzaj[split.length];
        for (int i = 0; i < split.length; i++) {
            words[i] = new zzaj(new zzag[0], b, b, split[i], 1, "cs", false);
        }
        return new zzac(words, b, b, b, text, 1, "cs", 0, false, 0, 0);
    }

    /**
     * A line at 0, 0, for tests that vary only the text.
     */
    private static zzac l(String text) {
        return line(text, 0, 0);
    }

    private static SparseArray<TextBlock> blocks(zzac... lines) {
        SparseArray<zzac> array = new SparseArray<>();
        for (int i = 0; i < lines.length; i++) array.put(i, lines[i]);
        SparseArray<TextBlock> blocks = new SparseArray<>();
        // All lines go into a single block under key 0, each line keyed by its index.
        blocks.put(0, ReflectionHelpers.callConstructor(TextBlock.class, ClassParameter.from(SparseArray.class, array)));
        return blocks;
    }

    private static void frame(ActivityMain a, zzac... lines) {
        // Hands the activity's tracker one frame, as the text detector would, so the form fields
        // update from its vote counts.
        a.ocrTracker.receiveDetections(new Detector.Detections<>(blocks(lines), new Frame.Metadata(), true));
    }

    private static String scan(ActivityMain a, String key, zzac... lines) {
        // A fresh tracker on each call, so votes from earlier frames do not mix into the result;
        // its first constructor argument is null here.
        OcrTracker tracker = new OcrTracker(null, a);
        tracker.scanFrame(blocks(lines));
        // Yields "" when no line matched the key, as the MOD and SUM cases show.
        return tracker.mostFrequent(key);
    }

    @Test
    public void grantedCameraRunsWhileResumedAndStopsOnPause() {
        ActivityMain a = camera();
        Camera first = opened(a);
        assertTrue(shadowOf(first).isPreviewing());
        running.pause();
        // Pausing releases the camera; resuming opens a new one, which is checked through a fresh
        // opened(a).
        assertTrue(shadowOf(first).isReleased());
        running.resume();
        assertTrue(shadowOf(opened(a)).isPreviewing());
    }

    @Test
    public void withoutPermissionTheAppAsksAndARefusalClosesIt() {
        // Overrides the grant made by the harness before each test.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        ActivityMain a = start();
        a.findViewById(R.id.button_clear).performClick();
        pinch(a);
        var request = shadowOf(a).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // -1 equals PackageManager.PERMISSION_DENIED, so this answers the request as a refusal.
        a.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1});
        assertTrue(dialog().contains("Aplikace nemá oprávnění ke kameře a bude ukončena."));
        // Confirming the refusal dialog finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void validQrCodeIsOutlinedAndFillsTheForm() throws Exception {
        ActivityMain a = start();
        // An unparsable value adds no graphic and leaves the code field empty.
        scanQr(a, 1, "nesmysl");
        assertEquals(0, graphics(a));
        assertEquals("", text(a, R.id.editText_code));
        scanQr(a, 2, QR);
        assertEquals(1, graphics(a));
        assertEquals("b3a09b52-7c87-4014", text(a, R.id.editText_code));
        assertEquals("CZ00006947", text(a, R.id.editText_dic));
        assertEquals("2018-03-07 14:05:09", text(a, R.id.editText_datetime));
        assertEquals("1 234.50", text(a, R.id.editText_sum));
        assertTrue(((CheckBox) a.findViewById(R.id.checkBox_simpleMode)).isChecked());
        // Without autosend, nothing reaches the lottery stub.
        assertTrue(StubServer.stored("lottery").isEmpty());
    }

    @Test
    public void autosentQrCodeReachesTheLotteryAndNoCodeFillsWhileItRuns() throws Exception {
        accounts("hrac@example.cz", "Heslo123");
        prefs().edit().putBoolean("isQrAutosend", true).commit();
        ActivityMain a = start();
        scanQr(a, 1, QR);
        // The second code, which differs only in its first group, leaves the form on the first
        // code, and the stub stores only one submission.
        scanQr(a, 2, QR.replace("b3a09b52", "c0ffee00"));
        assertEquals("b3a09b52-7c87-4014", text(a, R.id.editText_code));
        assertEquals(1, StubServer.stored("lottery").size());
        assertTrue(StubServer.stored("lottery").get(0).contains("b3a09b52-7c87-4014"));
    }

    @Test
    public void ocrFramesFillTheFormWithTheMostSeenValues() {
        // Makes Zaplaceno the label the amount is read beside.
        prefs().edit().putString("priceMasks", "Zaplaceno").commit();
        ActivityMain a = start();
        zzac[] seen = {l("DIČ: CZ00006947"), l("FIK: b3a09b52-7c87-4014-9f2d"), l("12.3.2019 14:05:09"),
                line("Zaplaceno", 0, 400), line("123,45", 300, 400), l("Zjednodušený režim")};
        frame(a, seen);
        // Seen in two frames, these values outvote the single later frame, so the form keeps them.
        frame(a, seen);
        frame(a, l("DIČ: CZ11111111"), l("FIK: c0ffee00-7c87-4014-9f2d"), l("1.1.2020 10:00:00"),
                line("Zaplaceno", 0, 400), line("99,00", 300, 400));
        assertEquals("CZ00006947", text(a, R.id.editText_dic));
        // Only the first two groups of the FIK are kept.
        assertEquals("b3a09b52-7c87-4014", text(a, R.id.editText_code));
        assertEquals("12.3.2019 14:05:09", text(a, R.id.editText_datetime));
        assertEquals("123,45", text(a, R.id.editText_sum));
        assertTrue(((CheckBox) a.findViewById(R.id.checkBox_simpleMode)).isChecked());
    }

    @Test
    public void torchFollowsTheToggleAndFlipsBackWhenRefused() {
        ActivityMain a = camera();
        ToggleButton toggle = a.findViewById(R.id.toggleButton_light);
        toggle.performClick();
        // While the camera lists no supported flash modes, the toggle reports an error in a
        // snackbar and unchecks itself.
        assertEquals("Nastala chyba ovládání osvětlení.", snackbar(a));
        assertFalse(toggle.isChecked());
        // The test relies on these parameters being the ones the activity's camera reads, so
        // setting supported modes here lets the next click succeed.
        var params = Camera.open(0).getParameters();
        ((ShadowCamera.ShadowParameters) Shadow.extract(params)).setSupportedFlashModes("off", "torch");
        toggle.performClick();
        assertTrue(toggle.isChecked());
        assertEquals("torch", params.getFlashMode());
        toggle.performClick();
        assertEquals("off", params.getFlashMode());
    }

    private static MotionEvent touch(int action, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
        }
        // Every pointer's y stays 0, so the spread between pointers is just the x difference.
        return MotionEvent.obtain(0, 0, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Two fingers start 400 apart (100 and 500), then move to 440 and finally 880 apart, a spread
     * of 2.2 times.
     */
    private static void pinch(ActivityMain a) {
        a.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
        a.onTouchEvent(touch(MotionEvent.ACTION_POINTER_2_DOWN, 100, 500));
        a.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 80, 520));
        a.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 880));
        a.onTouchEvent(touch(MotionEvent.ACTION_POINTER_2_UP, 0, 880));
    }

    @Test
    public void pinchZoomsTheCamera() {
        var params = Camera.open(0).getParameters();
        params.set("zoom-supported", "true");
        params.set("max-zoom", "4");
        // The test expects this pinch to settle on zoom index 2, the 200 entry of zoom-ratios.
        params.set("zoom-ratios", "100,150,200,300,400");
        pinch(camera());
        assertEquals(2, params.getZoom());
    }

    @Test
    public void patternsReadFieldsAndFikOutranksBkp() {
        ActivityMain a = start();
        // The letter O among the DIČ digits is read as zero.
        assertEquals("CZ00006947", scan(a, "DIC", l("DIČ: CZ0OOO6947")));
        assertEquals("b3a09b52-7c87-4014", scan(a, "FIK", l("FIK: b3a09b52-7c87-4014-9f2d")));
        // BKP keeps its first two groups, as FIK does.
        assertEquals("01234567-89ABCDEF", scan(a, "BKP", l("BKP: 01234567-89ABCDEF-01234567")));
        // The date on the Datum line is chosen over the plain 1.2.2019, with its spaces removed.
        assertEquals("12.3.19", scan(a, "DAT", l("Datum 12. 3. 19"), l("1.2.2019")));
        assertEquals("true", scan(a, "MOD", l("Zjednodušený režim")));
        // Normal mode yields an empty string, not "false".
        assertEquals("", scan(a, "MOD", l("Běžný režim")));
        frame(a, l("01234567-89abcdef"));
        // A bare two-group code with no label still fills the code field.
        assertEquals("01234567-89abcdef", text(a, R.id.editText_code));
        frame(a, l("b3a09b52-7c87-4014"));
        frame(a, l("01234567-89abcdef"));
        // With one vote each, the code in the FIK form (8, 4 and 4 characters) wins over the
        // BKP-form code that was seen first.
        assertEquals("b3a09b52-7c87-4014", text(a, R.id.editText_code));
    }

    @Test
    public void eachFrameVotesOnceAndClearingForgetsTheVotes() {
        ActivityMain a = start();
        for (int i = 0; i < 3; i++) frame(a, l("CZ11111111"));
        // Four copies in one frame count as one vote, so the three frames of CZ11111111 still win.
        frame(a, l("CZ22222222 CZ22222222 CZ22222222 CZ22222222"));
        assertEquals("CZ11111111", text(a, R.id.editText_dic));
        // Clearing the form also empties the vote counts, so a single new frame decides.
        a.findViewById(R.id.button_clear).performClick();
        frame(a, l("CZ22222222"));
        assertEquals("CZ22222222", text(a, R.id.editText_dic));
    }

    @Test
    public void timeFormatsArePreferredInOrder() {
        ActivityMain a = start();
        // A time with seconds is preferred over hours and minutes, which in turn is preferred over
        // three space-separated numbers.
        assertEquals("15:16:17", scan(a, "TIM", l("10 11 12"), l("13:14"), l("15:16:17")));
        assertEquals("13:14", scan(a, "TIM", l("10 11 12"), l("13:14")));
        // With nothing better seen, three space-separated numbers are joined with colons.
        assertEquals("10:11:12", scan(a, "TIM", l("10 11 12")));
    }

    @Test
    public void amountIsTakenBesideThePriceMask() {
        ActivityMain a = start();
        // An amount with no price-mask label beside it gives nothing.
        assertEquals("", scan(a, "SUM", line("123,45", 300, 400)));
        // Of two amounts, 123,45 at top 405, near the label's 400, is taken over 99,00 at 100.
        assertEquals("123,45", scan(a, "SUM", line("Celkem", 0, 400), line("123,45", 300, 405), line("99,00", 300, 100)));
        // Uppercase CELKEM also counts, and 123,45 at x 300 is chosen, though 10,00 sits at the
        // label's exact top at x 100.
        assertEquals("123,45", scan(a, "SUM", line("CELKEM", 0, 400), line("123,45", 300, 410), line("10,00", 100, 400)));
        // A Kč or CZK suffix is dropped, with or without a space before it, while an unknown
        // suffix such as KL gives nothing.
        assertEquals("250", scan(a, "SUM", line("K úhradě", 0, 400), line("250 Kč", 300, 400)));
        assertEquals("45,50", scan(a, "SUM", line("Celkem", 0, 0), line("45,50Kč", 300, 0)));
        assertEquals("45,00", scan(a, "SUM", line("Celkem", 0, 0), line("45,00CZK", 300, 0)));
        assertEquals("", scan(a, "SUM", line("Celkem", 0, 0), line("250 KL", 300, 0)));
    }
}

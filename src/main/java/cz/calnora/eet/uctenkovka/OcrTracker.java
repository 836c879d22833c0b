/*
 * Receives each camera frame's text blocks from the vision detector and extracts receipt fields
 * from them: DIC, FIK, BKP, date and time, the total amount, and whether the receipt is marked
 * simplified. Each finder records its hit through recordValue. recordValue counts how often each
 * value was seen across frames and pushes the most frequent one to the activity, so one misread
 * frame is outvoted by later ones. Hits are also collected in matchedComponents, which
 * receiveDetections clears per frame and then draws as red boxes on the overlay. clearCounts
 * resets the voting.
 */
package cz.calnora.eet.uctenkovka;

import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;

import cz.calnora.eet.uctenkovka.ui.camera.GraphicOverlay;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OcrTracker implements Detector.Processor<TextBlock> {

    private GraphicOverlay<OcrGraphic> mOverlay;

    /**
     * Static switches read on every frame: when enabled is false, receiveDetections only clears
     * the overlay and scans nothing; drawAllComponents adds an outline with text for every
     * detected block on top of the highlighted matches.
     */
    public static boolean enabled = true;
    public static boolean drawAllComponents;
    static boolean userEdited;

    private ActivityMain activity;

    /**
     * Rebuilt every frame; being a set, the same component object hit by several finders is drawn
     * once.
     */
    private Set<Text> matchedComponents = new HashSet<>();    // matched components are highlighted
    /**
     * For each field key (the seven names set up by initCounts), a map from each recognized value
     * to the number of frames that produced it; it persists across frames until clearCounts.
     */
    private Map<String, Map<String, Integer>> counts = new HashMap<>();

    OcrTracker(GraphicOverlay<OcrGraphic> ocrGraphicOverlay, ActivityMain activity) {
        mOverlay = ocrGraphicOverlay;
        this.activity = activity;
        initCounts();
    }

    /**
     * findMatch applies the DIC, FIK and BKP patterns to one word at a time, so each value must
     * fit in a single OCR word; here CZ followed by 8 to 10 digits.
     */
    private static final Pattern dicPattern   = Pattern.compile("\\bCZ\\d{8,10}\\b");

    /**
     * Either all-lowercase or all-uppercase hex, so a word mixing cases is not taken; the first
     * character of the third group must be 4.
     */
    private static final Pattern fikPattern   = Pattern.compile("\\b([0-9a-f]{8}-[0-9a-f]{4}-4[0-9a-f]{3})|([0-9A-F]{8}-[0-9A-F]{4}-4[0-9A-F]{3})\\b");

    private static final Pattern bkpPattern   = Pattern.compile("\\b([0-9a-f]{8}-[0-9a-f]{8})|([0-9A-F]{8}-[0-9A-F]{8})\\b");

    /**
     * Three alternatives: dots with an optional space after each, slashes, or dashes with a
     * four-digit year; the [12][0-9] part limits the year to 10–29 or 2010–2029.
     */
    private static final Pattern datePattern  = Pattern.compile("\\b([0-3]?[0-9]\\.\\s?[01]?[0-9]\\.\\s?(20)?[12][0-9])|([0-3]?[0-9]\\/[01]?[0-9]\\/(20)?[12][0-9])|([0-3]?[0-9]-[01 ]?[0-9]-20[12][0-9])\\b");    // date in format  dd.MM.yy, or with a space
    private static final Pattern timePattern  = Pattern.compile("\\b[0-2]?[0-9]:[0-5][0-9]:[0-5][0-9]\\b");    // HH:mm:ss
    /**
     * Also hits the first two fields of an HH:mm:ss time, which is why findDateAndTime prefers
     * timePattern when both match.
     */
    private static final Pattern timePattern2 = Pattern.compile("\\b[0-2]?[0-9]:[0-5][0-9]\\b");    // HH:mm
    private static final Pattern timePattern3 = Pattern.compile("\\b[0-2]?[0-9] [0-5][0-9] [0-5][0-9]\\b");    // HH mm ss, spaces instead of colons

    /**
     * Four shapes: up to six digits (optional space as thousands separator) with two decimals
     * after a separator; a whole number before " K" plus one character; whole amounts written
     * ",00CZK"; or decimals directly followed by K plus one character. findAmount strips the
     * currency afterwards.
     */
    private static final Pattern amountPattern = Pattern.compile("(\\d{0,3}\\s?\\d{1,3}[,|.] ?\\d{2}\\b)|(\\d{0,3}\\s?\\d{1,3} K.\\b)|(\\d{1,5},00CZK)|(\\d{1,5}[,|.] ?\\d{2}K.\\b)");    // amount, optionally followed by the currency

    /**
     * Both lookaheads must hold anywhere in the lowercased line; each dot stands for any one
     * character, so accented letters misread by OCR still match.
     */
    private static final Pattern simplifiedPattern = Pattern.compile("^(?=.*\\bre.im\\b)(?=.*\\bzjednodu.en.\\b).*$");


    /**
     * Scans blocks, then lines, then words in detector order and stops at the first word the
     * pattern finds. At most one value per field is recorded per frame. Returns that value or
     * null. The matched word, not its whole line, is highlighted.
     */
    private String findMatch(SparseArray<TextBlock> texts, String method, Pattern pattern) {
        for (int i = 0; i < texts.size(); i++) {
            List<? extends Text> lines = texts.valueAt(i).getComponents();

            for (Text line : lines) {
                List<? extends Text> words = line.getComponents();

                for (Text word : words) {
                    String value = word.getValue().replace('O', '0');    // fix common error with zero/letter O

                    Matcher matcher = pattern.matcher(value);
                    if (matcher.find()) {
                        String match = matcher.group(0);
                        System.out.println(method + "=" + match);

                        recordValue(method, match);

                        matchedComponents.add(word);

                        return match;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Adds one vote for value under method and publishes the current leader, which need not be the
     * value just seen. method must be one of the keys from initCounts, otherwise pair is null and
     * pair.get throws.
     */
    private void recordValue(String method, String value) {
        Map<String, Integer> pair = counts.get(method);

        Integer count0 = pair.get(value);
        if (count0 == null) count0 = 0;
        pair.put(value, count0 + 1);

        String mostFrequentValue = mostFrequent(method);

        if (activity != null) {
            // Date and time share one activity field, so each update combines its own leader with
            // the other's current leader; before any time is seen this gives the date followed by
            // a space.
            switch(method) {
                case "DIC":
                    activity.setDicText(mostFrequentValue);
                    break;
                case "FIK":
                    activity.setCodeText(mostFrequentValue);
                    break;
                case "BKP":
                    // BKP fills the code field only while no FIK has a vote; once a FIK exists it
                    // takes precedence, while BKP votes still accumulate.
                    if (mostFrequent("FIK").isEmpty()) {
                        activity.setCodeText(mostFrequentValue);
                    }
                    break;
                case "SUM":
                    activity.setSumText(mostFrequentValue);
                    break;
                case "DAT":
                    activity.setDateTimeText(mostFrequentValue + " " + mostFrequent("TIM"));
                    break;
                case "TIM":
                    activity.setDateTimeText(mostFrequent("DAT") + " " + mostFrequentValue);
                    break;
                case "MOD":
                    activity.setSimpleMode(Boolean.parseBoolean(mostFrequentValue));
                    break;
            }
        }
    }


    /**
     * Walks whole lines rather than words, so a date or time split into several words still
     * matches. The first date found is recorded at once. For time, it remembers the first hit of
     * each format and records only one of them after the loop.
     */
    private void findDateAndTime(SparseArray<TextBlock> texts) {
        Text timeComponent0 = null, timeComponent2 = null, timeComponent3 = null;
        String time0 = null, time2 = null, time3 = null;
        String date = null;

        // search the lines of every block for a date and for the first time in each of the three formats
        for (int i = 0; i < texts.size(); i++) {
            List<? extends Text> lines = texts.valueAt(i).getComponents();

            for (Text line : lines) {
                String value = line.getValue().replace('O', '0');

                if (date == null) { // find date if not found yet
                    Matcher dateMatcher = datePattern.matcher(value);
                    if (dateMatcher.find()) {
                        date = dateMatcher.group(0).replaceAll(" ", "");
                        System.out.println("Date=" + date);

                        matchedComponents.add(line);

                        recordValue("DAT", date);
                    }
                }

                if (time0 == null) {
                    Matcher timeMatcher0 = timePattern.matcher(value);
                    if (timeMatcher0.find()) {
                        time0 = timeMatcher0.group(0);
                        System.out.println("Time1=" + time0);
                        timeComponent0 = line;
                    }
                }

                if (time2 == null) {
                    Matcher timeMatcher2 = timePattern2.matcher(value);
                    if (timeMatcher2.find()) {
                        time2 = timeMatcher2.group(0);
                        System.out.println("Time2=" + time2);
                        timeComponent2 = line;
                    }
                }

                if (time3 == null) {
                    Matcher timeMatcher3 = timePattern3.matcher(value);
                    if (timeMatcher3.find()) {
                        // Spaces become colons so this format votes together with the colon form.
                        time3 = timeMatcher3.group(0).replace(" ", ":");
                        System.out.println("Time3=" + time3);
                        timeComponent3 = line;
                    }
                }
            }
        }

        // Priority is HH:mm:ss, then HH:mm, then the spaced form, because timePattern2 also hits
        // inside a full time. Example: a line "12:34:56" sets both time0 and time2 ("12:34"); only
        // time0 is recorded, so the seconds are kept and votes are not split.
        if (time0 != null) {
            matchedComponents.add(timeComponent0);
            recordValue("TIM", time0);
        } else if (time2 != null) {
            matchedComponents.add(timeComponent2);
            recordValue("TIM", time2);
        } else if (time3 != null) {
            matchedComponents.add(timeComponent3);
            recordValue("TIM", time3);
        }
    }

    private void initCounts() {
        counts.put("DIC", new HashMap<String, Integer>());
        counts.put("FIK", new HashMap<String, Integer>());
        counts.put("BKP", new HashMap<String, Integer>());
        counts.put("SUM", new HashMap<String, Integer>());
        counts.put("DAT", new HashMap<String, Integer>());
        counts.put("TIM", new HashMap<String, Integer>());
        counts.put("MOD", new HashMap<String, Integer>());
    }

    /**
     * Votes "true" at most once per frame if any line holds both words; nothing ever votes false,
     * so recordValue only ever passes true to setSimpleMode.
     */
    private void findSimplifiedMode(SparseArray<TextBlock> texts) {
        for (int i = 0; i < texts.size(); i++) {
            List<? extends Text> lines = texts.valueAt(i).getComponents();

            for (Text line : lines) {
                String value = line.getValue().toLowerCase();

                if (simplifiedPattern.matcher(value).find()) {
                    matchedComponents.add(line);

                    recordValue("MOD", "true");

                    return;
                }
            }
        }
    }

    /**
     * Two passes: first find the line containing one of the price masks (the label of the total),
     * then pick the amount line nearest to it in height and, among equally near ones, furthest
     * right.
     */
    private void findAmount(SparseArray<TextBlock> texts) {
        // Masks are stored one per line; masks and OCR lines are both uppercased, so matching
        // ignores case.
        String m = App.getPriceMasks(activity).toUpperCase();
        String[] masks = m.split("\n");

        // correct amount "on the same row, immediately to the right from Celkem"
        String foundAmount = null;
        Text amountSectionComponent = null;
        Text candidateAmountComponent = null;

        int maskBottom = -1, maskLeft = -1;
        for (int i = 0; i < texts.size(); i++) {
            List<? extends Text> lines = texts.valueAt(i).getComponents();

            for (Text line : lines) {
                String value = line.getValue().toUpperCase();

                // break leaves only the mask loop and scanning continues, so the last matching
                // line across all blocks becomes the anchor.
                for (String mask: masks) {
                    mask = mask.trim();

                    if (!mask.isEmpty() && value.contains(mask)) {
                        maskBottom = line.getBoundingBox().bottom;
                        maskLeft = line.getBoundingBox().left;

                        amountSectionComponent = line;

                        break;
                    }
                }
            }
        }

        // Without a mask line no amount is searched, so a frame lacking the label records nothing.
        if (maskBottom != -1) {
            int minAbsDiff = Integer.MAX_VALUE, maxRelRight = Integer.MIN_VALUE;

            for (int i = 0; i < texts.size(); i++) {
                List<? extends Text> lines = texts.valueAt(i).getComponents();

                for (Text line : lines) {
                    String value = line.getValue().replace('O', '0').toUpperCase();

                    Matcher matcher = amountPattern.matcher(value);
                    if (matcher.find()) {
                        int amountBottom = line.getBoundingBox().bottom;
                        int amountLeft = line.getBoundingBox().left;

                        int absDiff = Math.abs(amountBottom - maskBottom);
                        int relRight = amountLeft - maskLeft;

                        // Vertical distances are compared in 20-unit buckets. A candidate in a
                        // nearer bucket always wins; within the same bucket it must start at or
                        // right of the current winner. Example with mask bottom 500 and left 50: a
                        // line at bottom 510, left 300 (bucket 0, relRight 250) is taken; one at
                        // bottom 495, left 400 (bucket 0, relRight 350) replaces it; one at bottom
                        // 560 (bucket 3) is skipped.
                        int absDiffAccuracy = 20;
                        if ((absDiff / absDiffAccuracy <= minAbsDiff / absDiffAccuracy)
                                && ((absDiff / absDiffAccuracy != minAbsDiff / absDiffAccuracy) || (relRight >= maxRelRight))) {

                            String amount = matcher.group(0).trim();

                            int kc = amount.indexOf(" K");    // ends with " KC" or " K." ? (though OCR often fails for KC and ends with "K" or ".", or with "KL" etc.)
                            if (kc > 0) {
                                // With " KČ" the number before the space is kept; any other K
                                // suffix marks the read as unreliable and becomes 0,00, which the
                                // check below discards.
                                if (amount.endsWith("č") || amount.endsWith("Č")) {
                                    amount = amount.substring(0, kc);
                                } else {
                                    amount = "0,00";  // bad OCR
                                }
                            }

                            // Checked before the K trimming below, which would leave "45,00C".
                            if (amount.endsWith(",00CZK")) {
                                amount = amount.substring(0, amount.length() - 3);
                            }

                            kc = amount.indexOf("K");    // ends with "K"? (though OCR often fails for KC and ends with "K" or ".", or with "KL" etc.)
                            if (kc > 0) {
                                // Drops the last two characters, the K plus the one after it:
                                // "12,50KČ" gives "12,50".
                                amount = amount.substring(0, amount.length() - 2);
                            }

                            amount = amount.replaceAll(" ", "");    // remove any spaces

                            // Zero amounts, including the marker set above, never become
                            // candidates and leave minAbsDiff and maxRelRight unchanged.
                            if (!(amount.equals("0,00") || amount.equals("0.00"))) {
                                if (absDiff < minAbsDiff) {
                                    minAbsDiff = absDiff;
                                }

                                foundAmount = amount;
                                candidateAmountComponent = line;
                                maxRelRight = relRight;
                            }
                        }
                    }
                }
            }
        }

        // Both the label line and the chosen amount line are highlighted.
        if (foundAmount != null) {
            System.out.println("AMOUNT=" + foundAmount);

            recordValue("SUM", foundAmount);

            matchedComponents.add(amountSectionComponent);
            matchedComponents.add(candidateAmountComponent);
        }
    }

    /**
     * Returns the value with the highest count, or an empty string when the field has no votes
     * yet. On a tie the first value met in HashMap order is kept, since only a strictly higher
     * count replaces it.
     */
    public String mostFrequent(String method) {
        Map<String, Integer> pair = counts.get(method);

        String mostFreqValue = "";
        int maxFreq = -1;

        for (String value : pair.keySet()) {
            int freq = pair.get(value);
            if (freq > maxFreq) {
                mostFreqValue = value;
                maxFreq = freq;
            }
        }

        return mostFreqValue;
    }


    @Override
    public void release() {
        mOverlay.clear();
    }

    /**
     * FIK is counted before BKP, so the BKP branch of recordValue already sees this frame's FIK.
     */
    public void scanFrame(SparseArray<TextBlock> detectedText) {
        findMatch(detectedText, "DIC", dicPattern);

        findMatch(detectedText, "FIK", fikPattern);
        findMatch(detectedText, "BKP", bkpPattern);

        findDateAndTime(detectedText);

        findAmount(detectedText);

        findSimplifiedMode(detectedText);
    }

    @Override
    public void receiveDetections(Detector.Detections<TextBlock> detections) {
        // Both are emptied first so highlights from the previous frame vanish even when scanning
        // is disabled.
        mOverlay.clear();
        matchedComponents.clear();

        if (enabled) {
            SparseArray<TextBlock> detectedText = detections.getDetectedItems();

            scanFrame(detectedText);

            for (Text line : matchedComponents) {
                // The three-argument constructor gives text color zero, so these are drawn as
                // filled translucent boxes without text.
                OcrGraphic graphic = new OcrGraphic(mOverlay, line, 0x40F44336);    // semi-transparent red
                mOverlay.add(graphic);
            }

            if (drawAllComponents) {
                for (int i = 0; i < detectedText.size(); i++) {
                    TextBlock item = detectedText.valueAt(i);
                    OcrGraphic graphic = new OcrGraphic(mOverlay, item);
                    mOverlay.add(graphic);
                }
            }
        }
    }

    /**
     * Empties each field's map but keeps the keys, so recordValue keeps working; the values
     * already shown by the activity are not changed here.
     */
    public void clearCounts() {
        for (String key : counts.keySet()) {
            counts.get(key).clear();
        }
    }
}

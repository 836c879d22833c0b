/*
 * Edit-text preference whose summary shows its value, with each character replaced by a bullet for
 * password input types and the part failing a pattern colored by RegexMask. The pattern and a
 * summary for empty values come from custom XML attributes. The same summary is computed when the
 * view is bound and after the edit dialog is dismissed.
 */
package cz.calnora.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;

public class TextPreference extends EditTextPreference {

    private String regex;
    private String emptySummary;

    public TextPreference(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Either attribute may be absent and read as null; a null regex leaves the text
        // unhighlighted.
        regex = attributeSet.getAttributeValue("http://calnora.cz", "regex");
        emptySummary = attributeSet.getAttributeValue("http://calnora.cz", "summaryEmpty");

    }
    @Override
    protected void onBindView(View view) {

        // Skipped in the layout editor preview.
        if (!view.isInEditMode()) {
            // Only the password variations of the text and number classes count as masked input;
            // other variations such as URI share their bits.
            int variation = getEditText().getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
            boolean plainText = variation != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    && variation != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                    && variation != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                    && variation != (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            CharSequence sb = null;
            if (getText() != null) {
                // The dot skips line terminators, so newlines in the value stay as they are.
                sb = RegexMask.applyRegexHighlight(plainText ? getText() : getText().replaceAll(".", "•"), regex);
            }
            // An empty value gets emptySummary only while sb is still empty, meaning no regex or
            // one that matches empty text, since RegexMask otherwise turns it into a bullet.
            if (emptySummary != null && (sb == null || sb.length() == 0)) {
                setSummary(emptySummary);
            } else {
                setSummary(sb);
            }
        }
        // super runs after setSummary so the bound view shows the new summary.
        super.onBindView(view);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        // super comes first because DialogPreference.onDismiss calls onDialogClosed, where the
        // entered text is saved, so the summary below sees the new value; exceptions are ignored.
        super.onDismiss(dialog);

        try {
            int variation = getEditText().getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
            boolean plainText = variation != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    && variation != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                    && variation != (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                    && variation != (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            CharSequence sb = null;
            if (getText() != null) {
                sb = RegexMask.applyRegexHighlight(plainText ? getText() : getText().replaceAll(".", "•"), regex);
            }
            if (emptySummary != null && (sb == null || sb.length() == 0)) {
                setSummary(emptySummary);
            } else {
                setSummary(sb);
            }
        }catch (Exception ex){

        }

    }
}

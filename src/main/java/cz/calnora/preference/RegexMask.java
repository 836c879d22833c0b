/*
 * Returns the text unchanged when either argument is null or the whole text matches the pattern;
 * otherwise it colors the part after the first match found, or all of it.
 */
package cz.calnora.preference;

import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegexMask {

    public static CharSequence applyRegexHighlight(CharSequence charSequence, String regex){

        if (regex != null && charSequence != null){
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(charSequence);
            if (!m.matches()) {
                SpannableString str;

                SpannableStringBuilder sb = new SpannableStringBuilder();
                str = new SpannableString(charSequence);

                int length = charSequence.length();
                int startSpan = 0;
                // E.g. pattern \d{4} on 1234ab colors only ab; with no match the span starts at 0.
                if (m.find()) {
                    startSpan = m.end();
                }

                // Empty text becomes a single colored bullet so a failing empty value still shows.
                if (charSequence.length() == 0) {
                    length = 1;
                    str = new SpannableString( "•");
                }

                str.setSpan(new ForegroundColorSpan(0xfff44336), startSpan, length, 0);
                sb.append(str);
                charSequence = sb;
            }
        }
        return charSequence;
    }
}

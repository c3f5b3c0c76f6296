/*
 * Limits an input field to decimal text with bounded digit counts before and after the point. It
 * applies each proposed edit to the current text and checks the result against a regex built once
 * in the constructor.
 */
package com.zenratra.pos_android.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.Locale;
import java.util.regex.Pattern;

public class DecimalDigitsInputFilter implements InputFilter {

    Pattern mPattern;

    public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero, boolean negativeNumbersEnabled) {
        // For (3, 2, false) the pattern is ^\d{0,3}(\.\d{0,2})?$, so "123.45" and "" pass but
        // "1234" fails; negative counts are treated as 0, and Locale.US keeps the numbers in ASCII
        // digits.
        mPattern = Pattern.compile(
            String.format(
                Locale.US,
                "^%s\\d{0,%d}(\\.\\d{0,%d})?$",
                (negativeNumbersEnabled ? "-?" : ""),
                Math.max(digitsBeforeZero, 0),
                Math.max(digitsAfterZero, 0)
            )
        );
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        int sourceLength = end - start;

        String without = source.toString();
        String inserted = without.substring(start, end);
        String following = dest.toString();

        StringBuilder result = new StringBuilder(following);
        result.replace(dstart, dend, inserted);
        String finalStr = result.toString();

        // When an insertion is rejected, "" drops the typed text; when a deletion (empty source)
        // is rejected, the removed slice of dest is returned so it is put back. Returning null
        // accepts the edit unchanged.
        if(!mPattern.matcher(finalStr).matches()) {
            if (sourceLength > 0) {
                return "";
            } else {
                return dest.toString().substring(dstart, dend);
            }
        }
        return null;
    }
}

/*
 * Input filter that keeps only the ASCII digits 0–9 from each inserted range.
 */
package helper;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 数字以外の文字を入力させないフィルタ。
 */
public final class InputCharFilter implements InputFilter {
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // Collects the digits of the inserted range; when some characters were dropped, these
        // digits replace the insertion, so pasting "12-3a4" inserts "1234".
        StringBuilder digits = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c >= '0' && c <= '9') {
                digits.append(c);
            }
        }
        // null keeps the input as it is.
        return digits.length() == end - start ? null : digits;
    }
}

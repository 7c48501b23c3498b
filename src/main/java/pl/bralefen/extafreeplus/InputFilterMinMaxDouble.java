/*
 * An Android InputFilter that builds the text an edit would produce and then accepts or drops the
 * whole edit. Subclasses change only parse() to narrow what counts as a number.
 */
package pl.bralefen.extafreeplus;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps an edit only if the resulting text is empty or a decimal number within [min, max].
 */
public class InputFilterMinMaxDouble implements InputFilter {

    /**
     * Inclusive bounds, fixed when the filter is built.
     */
    private double min, max;

    public InputFilterMinMaxDouble(String min, String max) {
        this(Double.parseDouble(min), Double.parseDouble(max));
    }

    /**
     * Package-private so that InputFilterMinMax can pass int bounds, which widen to double.
     */
    InputFilterMinMaxDouble(double min, double max) {
        this.min = min;
        this.max = max;
    }

    protected double parse(String text) {
        return Double.parseDouble(text);
    }

    /**
     * The text after the edit is dest with dest[dstart, dend) replaced by source[start, end). An
     * empty result passes, so the field can be cleared; anything else that is not a number in range
     * returns "", which drops the edit: e.g. "99.9" passes for 0..99.9, "100" and "." do not. Null
     * keeps the edit unchanged.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                    int dend) {
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                            + dest.subSequence(dend, dest.length());
            if (result.length() == 0) {
                    return null;
            }
            // parse() is the subclass hook, so InputFilterMinMax refuses text that Double would
            // accept.
            try {
                    double value = parse(result);
                    if (value >= min && value <= max) {
                            return null;
                    }
            } catch (NumberFormatException e) {
            }
            return "";
    }

}

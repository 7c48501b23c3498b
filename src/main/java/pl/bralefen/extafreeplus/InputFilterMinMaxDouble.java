package pl.bralefen.extafreeplus;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps an edit only if the resulting text is empty or a decimal number within [min, max].
 */
public class InputFilterMinMaxDouble implements InputFilter {

    private double min, max;

    public InputFilterMinMaxDouble(String min, String max) {
        this.min = Double.parseDouble(min);
        this.max = Double.parseDouble(max);
    }

    /**
     * Same rule as InputFilterMinMax, with a decimal value: e.g. "99.9" passes for 0..99.9, "100"
     * and "." do not.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                    int dend) {
            String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                            + dest.subSequence(dend, dest.length());
            if (result.length() == 0) {
                    return null;
            }
            try {
                    double value = Double.parseDouble(result);
                    if (value >= min && value <= max) {
                            return null;
                    }
            } catch (NumberFormatException e) {
            }
            return "";
    }

}

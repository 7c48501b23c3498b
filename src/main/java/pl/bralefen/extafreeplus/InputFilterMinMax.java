package pl.bralefen.extafreeplus;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps an edit only if the resulting text is empty or an integer within [min, max].
 */
public class InputFilterMinMax implements InputFilter {

    private int min, max;

    public InputFilterMinMax(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    /**
     * The text after the edit is dest with dest[dstart, dend) replaced by source[start, end). An
     * empty result passes, so the field can be cleared; anything else that is not a number in range
     * returns "", which drops the edit. Null keeps the edit unchanged.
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
                    int value = Integer.parseInt(result);
                    if (value >= min && value <= max) {
                            return null;
                    }
            } catch (NumberFormatException e) {
            }
            return "";
    }

}

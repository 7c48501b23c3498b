/*
 * Integer form of the min/max input filter: it keeps the parent's accept-or-refuse logic and
 * changes only the parse step.
 */
package pl.bralefen.extafreeplus;

/**
 * Keeps an edit only if the resulting text is empty or an integer within [min, max].
 */
public class InputFilterMinMax extends InputFilterMinMaxDouble {

    public InputFilterMinMax(int min, int max) {
        super(min, max);
    }

    public InputFilterMinMax(String min, String max) {
        // A bound string that is not an integer throws NumberFormatException here, when the filter
        // is built.
        this(Integer.parseInt(min), Integer.parseInt(max));
    }

    /** Only whole numbers pass, so "1." and "." are refused. */
    @Override
    protected double parse(String text) {
        return Integer.parseInt(text);
    }
}

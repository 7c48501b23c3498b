package pl.bralefen.extafreeplus;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Rejects any input that contains a character other than a letter or digit.
 */
public class AlphaNumericFilter implements InputFilter{

    /**
     * A single letter or digit check failing returns "", which drops the whole inserted chunk.
     * Null keeps the edit unchanged, so deletions (start == end) always pass.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                    int dend) {
            for (int k = start; k < end; k++)
            {
                    if(!Character.isLetterOrDigit(source.charAt(k)))
                    {
                            return "";
                    }
            }
            return null;
    }

}

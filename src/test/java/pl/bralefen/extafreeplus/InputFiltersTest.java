/*
 * Checks InputFilterMinMax and InputFilterMinMaxDouble by calling filter the way an EditText does,
 * through edit. The Android filter contract gives the verdict: null accepts the edit and an empty
 * string rejects it, so each case states which text the edit would leave.
 */
package pl.bralefen.extafreeplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.InputFilter;
import android.text.SpannedString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The min/max filters judge the text the edit would leave, not the typed chunk alone. */
@RunWith(RobolectricTestRunner.class)
public class InputFiltersTest {

    /** Replaces dest[dstart, dend) with source, as an EditText does; null = kept, "" = dropped. */
    private static CharSequence edit(InputFilter f, String dest, int dstart, int dend, String source) {
        // The whole source is passed as the inserted range. dest is wrapped in a SpannedString
        // because filter takes a Spanned.
        return f.filter(source, 0, source.length(), new SpannedString(dest), dstart, dend);
    }

    @Test
    public void intFilterKeepsOnlyNumbersInRange() {
        InputFilter days = new InputFilterMinMax("1", "31");
        // Inserting "1" at index 0 of "3" leaves 13, which lies within 1 to 31, so the edit is
        // kept.
        assertNull(edit(days, "3", 0, 0, "1"));      // "13": inserted before the digit
        assertEquals("", edit(days, "3", 1, 1, "2")); // "32"
        assertEquals("", edit(days, "", 0, 0, "0"));  // below min
        assertEquals("", edit(days, "1", 1, 1, ".")); // not an integer
        assertNull(edit(days, "31", 0, 2, ""));       // clearing the field is allowed
        // The int constructor behaves the same way: appending "6" to "6553" would give 65536,
        // above 65535.
        assertEquals("", edit(new InputFilterMinMax(0, 65535), "6553", 4, 4, "6"));
    }

    @Test
    public void doubleFilterKeepsOnlyDecimalsInRange() {
        InputFilter seconds = new InputFilterMinMaxDouble("0", "99.9");
        // Appending ".9" to "99" gives exactly the maximum 99.9, which is kept, so the upper bound
        // is inclusive.
        assertNull(edit(seconds, "99", 2, 2, ".9"));
        assertEquals("", edit(seconds, "99.9", 4, 4, "1"));  // 99.91
        // A lone "." is not a number, so it is dropped even though the field is empty.
        assertEquals("", edit(seconds, "", 0, 0, "."));
        assertNull(edit(seconds, "5", 0, 1, ""));
    }
}

/*
 * Keeps this buffer from being emptied by a deletion: an insertion replaces the whole buffer with
 * only the new text, and a deletion resets it to the single placeholder character.
 */
package com.dalnenex.aquamotoracing2.premium;

import android.text.SpannableStringBuilder;

public class EditableAccomodatingLatinIMETypeNullIssues extends SpannableStringBuilder {
    public static CharSequence ONE_UNPROCESSED_CHARACTER = "/";

    EditableAccomodatingLatinIMETypeNullIssues(CharSequence source) {
        super(source);
    }

    @Override
    public SpannableStringBuilder replace(int spannableStringStart, int spannableStringEnd,
                                          CharSequence replacementSequence, int replacementStart, int replacementEnd) {

        SpannableStringBuilder builder;
        // Example: with buffer "/", replace(1, 1, "a", 0, 1) clears the buffer and then inserts,
        // leaving "a" rather than "/a".
        if (replacementEnd > replacementStart) {
            super.replace(0, length(), "", 0, 0);
            builder = super.replace(0, 0, replacementSequence, replacementStart, replacementEnd);
        } else if (spannableStringEnd > spannableStringStart) {
            super.replace(0, length(), "", 0, 0);
            // Example: replace(0, 1, "", 0, 0) on "/" leaves "/" again, so the next deletion still
            // has a character to remove.
            builder = super.replace(0, 0, ONE_UNPROCESSED_CHARACTER, 0, 1);
        } else //              (spannableStringEnd == spannableStringStart)
            builder = super.replace(spannableStringStart, spannableStringEnd,
                    replacementSequence, replacementStart, replacementEnd);

        return builder;
    }
}

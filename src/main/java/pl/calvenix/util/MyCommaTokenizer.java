package pl.calvenix.util;

import android.widget.MultiAutoCompleteTextView;

/**
 * Comma tokenizer for the tags field (terminateToken gives "tag, "), which can also find the end
 * of the token before the cursor's one.
 */
public class MyCommaTokenizer extends MultiAutoCompleteTextView.CommaTokenizer {

	/**
	 * Called with the start of the current token: returns the end of the previous token, that is
	 * the position of its comma, so that findTokenStart at that position gives the previous
	 * token's start.
	 */
	public int findPreviousTokenEnd(CharSequence text, int cursor) {
		// Example: in "food, car" with the cursor at 6 (the c), the space and then the comma are
		// skipped, giving 4. Only one comma is stepped over, and 0 gives 0.
		int i = cursor;
		while (i > 0 && text.charAt(i - 1) == ' ') {
			i--;
		}
		if (i > 0 && text.charAt(i - 1) == ',') {
			i--;
		}
		return i;
	}
}

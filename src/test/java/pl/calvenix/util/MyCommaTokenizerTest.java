package pl.calvenix.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyCommaTokenizerTest {

	/** Backspace right after a separator removes the whole previous tag (AddCashFlowDetailsTagsCustomAdapter). */
	@Test
	public void previousTagIsFoundFromAnEmptyToken() {
		MyCommaTokenizer tokenizer = new MyCommaTokenizer();
		String text = "" + tokenizer.terminateToken("food") + tokenizer.terminateToken("fuel");
		assertEquals(text.length(), tokenizer.findTokenStart(text, text.length()));
		int previousEnd = tokenizer.findPreviousTokenEnd(text, text.length());
		assertEquals("food, ", text.substring(0, tokenizer.findTokenStart(text, previousEnd)));
		previousEnd = tokenizer.findPreviousTokenEnd("food,", 5);
		assertEquals(0, tokenizer.findTokenStart("food,", previousEnd));
	}
}

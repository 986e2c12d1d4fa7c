package pl.calvenix.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpannableUtils {

	/**
	 * Only the %n$s form is replaced. %s and %% stay in the text as written.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("%(\\d+)\\$s");

	/**
	 * Replaces each positional placeholder %n$s of format with the n-th value, styled with the
	 * span that follows it: formatWithSpans("%1$s %2$s", "12", span1, "PLN", span2).
	 */
	public static CharSequence formatWithSpans(String format, Object... valueSpanPairs) {
		SpannableStringBuilder result = new SpannableStringBuilder();
		Matcher matcher = PLACEHOLDER.matcher(format);
		int last = 0;
		while (matcher.find()) {
			result.append(format, last, matcher.start());
			// %1$s takes entries 0 and 1 (value, span) and %2$s takes 2 and 3. Numbering starts at
			// 1, so %0$s throws, and so does a number past the last pair.
			int index = (Integer.parseInt(matcher.group(1)) - 1) * 2;
			int start = result.length();
			result.append(String.valueOf(valueSpanPairs[index]));
			result.setSpan(valueSpanPairs[index + 1], start, result.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			last = matcher.end();
		}
		result.append(format, last, format.length());
		return result;
	}
}

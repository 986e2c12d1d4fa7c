// Stand-in for httpclientandroidlib (ch.boye): a small working replacement of the members this app calls.
package ch.boye.httpclientandroidlib.entity.mime.content;

import java.nio.charset.Charset;

/**
 * Text of one form field, sent as US-ASCII (other characters become '?').
 */
public class StringBody {
	private final byte[] content;

	public StringBody(String text) {
		content = text.getBytes(Charset.forName("US-ASCII"));
	}

	public byte[] getContent() {
		return content;
	}
}

// Stand-in for httpclientandroidlib (ch.boye): a small working replacement of the members this app calls.
package ch.boye.httpclientandroidlib.entity.mime;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import ch.boye.httpclientandroidlib.entity.mime.content.StringBody;

/**
 * A multipart/form-data body made of named text fields, in the order they were added.
 */
public class MultipartEntity {
	private static final Charset ASCII = Charset.forName("US-ASCII");
	private static final String CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private final List<String> names = new ArrayList<String>();
	private final List<StringBody> bodies = new ArrayList<StringBody>();
	private final String boundary;

	/**
	 * The mode is ignored in this stub, which always writes parts with only Content-Disposition;
	 * the library's strict mode would also add Content-Type and transfer-encoding headers.
	 */
	public MultipartEntity(HttpMultipartMode mode) {
		Random random = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 32; i++) {
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		boundary = sb.toString();
	}

	public void addPart(String name, StringBody body) {
		names.add(name);
		bodies.add(body);
	}

	public String getContentType() {
		return "multipart/form-data; boundary=" + boundary + "; charset=US-ASCII";
	}

	public void writeTo(OutputStream out) throws IOException {
		for (int i = 0; i < names.size(); i++) {
			out.write(("--" + boundary + "\r\n"
					+ "Content-Disposition: form-data; name=\"" + names.get(i) + "\"\r\n\r\n").getBytes(ASCII));
			out.write(bodies.get(i).getContent());
			out.write("\r\n".getBytes(ASCII));
		}
		out.write(("--" + boundary + "--\r\n").getBytes(ASCII));
	}
}

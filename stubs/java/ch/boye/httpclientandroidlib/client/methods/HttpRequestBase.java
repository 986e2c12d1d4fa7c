// Stand-in for httpclientandroidlib (ch.boye): a small working replacement of the members this app calls.
package ch.boye.httpclientandroidlib.client.methods;

/**
 * A request: method name and URL.
 */
public abstract class HttpRequestBase {
	private final String uri;

	protected HttpRequestBase(String uri) {
		this.uri = uri;
	}

	public abstract String getMethod();

	/**
	 * A String here; the library's getURI gives a java.net.URI.
	 */
	public String getURI() {
		return uri;
	}
}

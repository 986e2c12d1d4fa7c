// Stand-in for httpclientandroidlib (ch.boye): a small working replacement of the members this app calls.
package ch.boye.httpclientandroidlib.client.methods;

public class HttpGet extends HttpRequestBase {

	public HttpGet(String uri) {
		super(uri);
	}

	@Override
	public String getMethod() {
		return "GET";
	}
}

// Stand-in for httpclientandroidlib (ch.boye): a small working replacement of the members this app calls.
package ch.boye.httpclientandroidlib.client;

import java.io.IOException;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;

/**
 * Sends a request and returns the answer; IOException when the server cannot be reached.
 */
public interface HttpClient {

	HttpResponse execute(HttpRequestBase request) throws IOException;
}

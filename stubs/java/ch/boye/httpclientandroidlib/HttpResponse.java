// Stand-in for httpclientandroidlib (ch.boye): a small working replacement of the members this app calls.
package ch.boye.httpclientandroidlib;

/**
 * Answer of the server to one request.
 */
public interface HttpResponse {

	HttpEntity getEntity();
}

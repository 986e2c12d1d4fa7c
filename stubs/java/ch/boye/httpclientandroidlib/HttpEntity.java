// Stand-in for httpclientandroidlib (ch.boye): a small working replacement of the members this app calls.
package ch.boye.httpclientandroidlib;

import java.io.InputStream;

/**
 * Body of a response.
 */
public interface HttpEntity {

	InputStream getContent();
}

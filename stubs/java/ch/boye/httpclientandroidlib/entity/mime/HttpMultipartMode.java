// Stand-in for httpclientandroidlib (ch.boye): a small working replacement of the members this app calls.
package ch.boye.httpclientandroidlib.entity.mime;

/**
 * BROWSER_COMPATIBLE: each part carries only its Content-Disposition header.
 */
public enum HttpMultipartMode {
	BROWSER_COMPATIBLE
}

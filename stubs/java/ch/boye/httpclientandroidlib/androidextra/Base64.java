// Stand-in for httpclientandroidlib (ch.boye): a small working replacement of the members this app calls.
package ch.boye.httpclientandroidlib.androidextra;

/**
 * Hands on to android.util.Base64.
 */
public class Base64 {
	public static final int DEFAULT = android.util.Base64.DEFAULT;

	public static String encodeToString(byte[] input, int flags) {
		return android.util.Base64.encodeToString(input, flags);
	}
}

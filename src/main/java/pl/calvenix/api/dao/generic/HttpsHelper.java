package pl.calvenix.api.dao.generic;

import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;

/**
 * Makes the HTTP client used for every request. HTTPS keeps the platform's normal certificate
 * and host name checks.
 */
public class HttpsHelper {

	public static DefaultHttpClient getNewHttpClient() {
		return new DefaultHttpClient();
	}
}

// Stand-in for the Facebook SDK, a sign-in service that is not rebuilt: an error from the service.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	private static final long serialVersionUID = 1L;
}

// Stand-in for the Facebook SDK, a sign-in service that is not rebuilt: it never signs anyone in.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Keeps no token; authorizing always answers with an error.
 */
public class Facebook {

	/**
	 * Told how an authorization ended.
	 */
	public interface DialogListener {
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public Facebook(String appId) {
	}

	public void setAccessToken(String token) {
	}

	/**
	 * Facebook sign-in is not available in this build: the listener always gets onError.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		listener.onError(new DialogError("Facebook sign-in is not available"));
	}

	public void logout(Context context) {
	}
}

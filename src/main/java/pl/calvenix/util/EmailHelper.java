package pl.calvenix.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class EmailHelper {

	/**
	 * Opens an e-mail app with the fields filled in; an empty "to" leaves the recipient to the
	 * user.
	 */
	public static void composeEmailWith(Context context, String to, String subject, String body) {
		// The address is percent-encoded so characters such as spaces or "?" stay part of it. An
		// empty "to" gives a bare "mailto:".
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + Uri.encode(to)));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		context.startActivity(intent);
	}
}

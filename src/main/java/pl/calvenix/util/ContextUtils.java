/*
 * Helpers that hand text or a link to other apps through the given context: a link viewer, the SMS
 * composer and the system clipboard.
 */
package pl.calvenix.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ContextUtils {

	public static void showUrlPage(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Opens the SMS app with the body filled in and no recipient.
	 */
	public static void sendSMS(Context context, String body) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
		intent.putExtra("sms_body", body);
		context.startActivity(intent);
	}

	public static void copyToClipBoard(Context context, String text) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text also serves as the clip's label.
		clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
	}
}

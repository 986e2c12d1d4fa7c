/*
 * Static helpers for the screens: an MD5 hex digest, number and distance formatting, toasts, soft
 * keyboard control, text colours, the device name and AsyncTask cancelling. Each method is
 * stateless and independent; the formatters build a new DecimalFormat on every call, so they can
 * be used from any thread.
 */
package pl.calvenix.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import pl.calvenix.R;

public class Utils {

	/**
	 * Lowercase hex MD5 of the UTF-8 text; the same text always gives the same hash.
	 */
	public static String MD5Hash(String text) {
		try {
			// Naming the charset as "UTF-8" can throw a checked exception, which is one reason for
			// the catch below.
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder result = new StringBuilder();
			for (byte b : digest) {
				// The mask turns a signed byte into 0..255, so -1 prints as "ff" and not as a
				// sign-extended value; %02x pads to two digits, so the 16-byte digest always gives
				// 32 characters.
				result.append(String.format("%02x", b & 0xff));
			}
			return result.toString();
		} catch (Exception e) {
			// Checked failures are rethrown unchecked, so callers need no try block.
			throw new RuntimeException(e);
		}
	}

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static void showToast(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
	}

	public static void showError(Context context) {
		showToast(context, R.string.generic_error);
	}

	/**
	 * Amount with thousands grouping and two fraction digits, e.g. 1,234.50.
	 */
	public static String formatDouble(double value) {
		// With no symbols given, the separators follow the default locale. DecimalFormat rounds
		// half-even, so 0.125 gives "0.12".
		return new DecimalFormat("#,##0.00").format(value);
	}

	public static String formatDoubleNoFraction(double value) {
		return new DecimalFormat("#,##0").format(value);
	}

	/**
	 * Plain number that Double.valueOf reads back: '.' separator, no grouping, at most two
	 * fraction digits.
	 */
	public static String formatDoubleNoThousand(double value) {
		// Locale.US pins '.' as the separator whatever the device locale is: 3.0 gives "3", 2.5
		// gives "2.5" and 1234.567 gives "1234.57".
		return new DecimalFormat("0.##", new DecimalFormatSymbols(Locale.US)).format(value);
	}

	/**
	 * Metres below one kilometre, kilometres with one fraction digit above.
	 */
	public static String formatDistance(double meters) {
		if (meters < 1000) {
			// Rounding happens after the test, so 999.6 prints as "1000 m" and not as kilometres.
			return Math.round(meters) + " m";
		}
		// For example, 1500 gives "1.5 km"; the decimal separator follows the default locale.
		return new DecimalFormat("0.0").format(meters / 1000) + " km";
	}

	public static int getPixels(Context context, int dp) {
		// The cast truncates: 3 dp at a density of 1.5 gives 4.5, which becomes 4 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void setSelectionAfterLastLetter(EditText editText) {
		editText.setSelection(editText.getText().length());
	}

	public static void setViewError(TextView view, int resId) {
		view.setError(view.getContext().getString(resId));
	}

	public static void setTextColorToBlackOrOrange(TextView view, boolean orange) {
		view.setTextColor(view.getResources().getColor(orange ? R.color.orange_D2 : R.color.black));
	}

	public static void setTextColorToGreenOrOrange(TextView view, boolean orange) {
		view.setTextColor(view.getResources().getColor(orange ? R.color.orange_D2 : R.color.green_51));
	}

	/**
	 * Expenses (negative amounts) in black, income in green.
	 */
	public static void setAmountColorGreenBlack(Context context, TextView view, boolean negative) {
		view.setTextColor(context.getResources().getColor(negative ? R.color.black : R.color.green_51));
	}

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// This keeps the manufacturer from appearing twice when the model already begins with it;
		// the check is case-sensitive.
		if (model.startsWith(manufacturer)) {
			return model;
		}
		return manufacturer + " " + model;
	}

	/**
	 * Cancels the task if there is one.
	 */
	public static void finishTask(AsyncTask<?, ?, ?> task) {
		if (task != null) {
			// Passing true lets a running background step be interrupted; a cancelled AsyncTask
			// calls onCancelled instead of onPostExecute.
			task.cancel(true);
		}
	}
}

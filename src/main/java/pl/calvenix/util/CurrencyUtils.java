/*
 * Reads the user's currency from the settings table and caches it in a static field.
 * `clearCurrencyString` empties the cache so the next read queries the database again. The
 * formatting helpers write an amount and a currency into a `TextView`, by default with the
 * currency drawn at 70% size.
 */
package pl.calvenix.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.widget.TextView;

import pl.calvenix.db.DbHelper;
import pl.calvenix.db.dao.SettingsDao;

public class CurrencyUtils {

	public static String CURRENCY_PLN = " PLN";
	public static String CURRENCY_DEFAULT = CURRENCY_PLN;
	
	/**
	 * Cached value shared by all callers; null until a lookup finds one.
	 */
	private static String currencyString = null;
	
	/**
	 * If the query fails, the error is printed and the cache keeps its old value. An empty result
	 * returns the default without storing it, so later calls query again.
	 */
	private static String setupCurrencyString(Context ctx, DbHelper dbHelper) {
		
		if (dbHelper != null) {
			try {
				currencyString = new SettingsDao().getSettingValueFromDb(dbHelper, SettingsDao.USER_CURRENCY);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return !TextUtils.isEmpty(currencyString) ? currencyString : CURRENCY_DEFAULT;
	}
	
	public final static String getCurrency(Context ctx, DbHelper dbHelper) {
		String mCurrencyString = currencyString;
		if (TextUtils.isEmpty(mCurrencyString)) {
			mCurrencyString = setupCurrencyString(ctx, dbHelper);
		}
		return mCurrencyString;
	}
	
	public static void clearCurrencyString() {
		currencyString = null;
	}
	
	
	public static void setAmountWithCurrency(TextView textView, double amount, String currency) {
		setAmountWithCurrency(textView, amount, currency, false);
	}
	
	public static void setAmountWithCurrency(TextView textView, double amount, String currency, boolean trimDecimalPart) {
		setAmountWithCurrency(textView, "%1$s %2$s", amount, currency, trimDecimalPart);
	}
	
	public static void setAmountWithCurrency(TextView textView, String customString, double amount, String currency, boolean trimDecimalPart) {
		setAmountWithCurrency(textView, customString, amount, currency, trimDecimalPart, true);
	}
	
	/**
	 * Fractions are dropped only when `trimDecimalPart` is set and the amount is at least 100; for
	 * example 99.5 keeps its decimals. `customString` takes the amount as its first argument and
	 * the currency as its second.
	 */
	public static void setAmountWithCurrency(TextView textView, String customString, double amount, String currency, boolean trimDecimalPart, boolean resizeCurrency) {
		String amountString;
		if (trimDecimalPart && amount >= 100.0) {
			amountString = Utils.formatDoubleNoFraction(amount);
		} else {
			amountString = Utils.formatDouble(amount);
		}
		
		if (resizeCurrency) {
			textView.setText(SpannableUtils.formatWithSpans(
					customString,
					amountString,
					new RelativeSizeSpan(1.0f),
					currency,
					new RelativeSizeSpan(0.7f)));
		} else {
			textView.setText(String.format(customString, amountString, currency));
		}
	}
	
	
	
}

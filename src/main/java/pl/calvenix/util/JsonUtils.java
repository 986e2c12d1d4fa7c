package pl.calvenix.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads optional values from server JSON and writes values for it. An absent key and a JSON null
 * read as null (or 0 / false / an empty list).
 */
public class JsonUtils {

	/**
	 * Maps every item of a list to one string of a JSON array.
	 */
	public static abstract class ArrayToJsonStringArrayConverter<T> {

		public abstract String onItemParsed(T item);

		public JSONArray parse(List<T> items) {
			JSONArray result = new JSONArray();
			// A null list gives an empty array.
			if (items != null) {
				for (T item : items) {
					result.put(onItemParsed(item));
				}
			}
			return result;
		}
	}

	/**
	 * Maps every string of a JSON array to one item of a list.
	 */
	public static abstract class ArrayFromJsonStringArrayConverter<T> {

		public abstract T onItemParsed(String content);

		public ArrayList<T> parse(JSONArray array) throws JSONException {
			ArrayList<T> result = new ArrayList<T>();
			// The array must not be null. The order of the items is kept.
			for (int i = 0; i < array.length(); i++) {
				result.add(onItemParsed(array.getString(i)));
			}
			return result;
		}
	}

	private static boolean isEmpty(JSONObject json, String key) {
		return !json.has(key) || json.isNull(key);
	}

	public static String getString(JSONObject json, String key) throws JSONException {
		return isEmpty(json, key) ? null : json.getString(key);
	}

	public static long getLong(JSONObject json, String key) throws JSONException {
		// An absent or null key gives 0, which can't be told apart from a stored 0. A value that
		// isn't a number throws JSONException.
		return isEmpty(json, key) ? 0 : json.getLong(key);
	}

	public static int getInt(JSONObject json, String key) throws JSONException {
		// An absent or null key gives 0, the same as a stored 0.
		return isEmpty(json, key) ? 0 : json.getInt(key);
	}

	public static double getDouble(JSONObject json, String key) throws JSONException {
		return isEmpty(json, key) ? 0 : json.getDouble(key);
	}

	public static boolean getBoolean(JSONObject json, String key) throws JSONException {
		// An absent or null key reads as false.
		return isEmpty(json, key) ? false : json.getBoolean(key);
	}

	public static Date getDate(JSONObject json, String key, SimpleDateFormat format) throws JSONException {
		String value = getString(json, key);
		// The date parser is called only for a present, non-null value.
		return value == null ? null : DateUtils.parseDate(value, format);
	}

	/**
	 * Never null: an absent or null array gives an empty list.
	 */
	public static ArrayList<Date> getDates(JSONObject json, String key, SimpleDateFormat format) throws JSONException {
		ArrayList<Date> result = new ArrayList<Date>();
		if (!isEmpty(json, key)) {
			JSONArray array = json.getJSONArray(key);
			for (int i = 0; i < array.length(); i++) {
				// Dates are parsed one by one in array order, so a single bad element ends the
				// whole call.
				result.add(DateUtils.parseDate(array.getString(i), format));
			}
		}
		return result;
	}

	/**
	 * Never null: an absent or null array gives an empty list.
	 */
	public static ArrayList<String> getStrings(JSONObject json, String key) throws JSONException {
		return isEmpty(json, key) ? new ArrayList<String>() : fromJSON(json.getJSONArray(key));
	}

	/**
	 * JSONObject.NULL for a null date, so that put keeps the key.
	 */
	public static Object toJSON(Date date, SimpleDateFormat format) {
		return date == null ? JSONObject.NULL : DateUtils.formatDate(date, format);
	}

	public static JSONArray toJSON(ArrayList<Date> dates, SimpleDateFormat format) {
		JSONArray result = new JSONArray();
		if (dates != null) {
			for (Date date : dates) {
				result.put(DateUtils.formatDate(date, format));
			}
		}
		return result;
	}

	/**
	 * A null list gives an empty array.
	 */
	public static JSONArray toJSON(ArrayList<String> strings) {
		JSONArray result = new JSONArray();
		if (strings != null) {
			for (String s : strings) {
				result.put(s);
			}
		}
		return result;
	}

	/**
	 * Elements are read with getString, so numbers come back as text, for example [1, "a"] gives
	 * ["1", "a"].
	 */
	public static ArrayList<String> fromJSON(JSONArray array) throws JSONException {
		ArrayList<String> result = new ArrayList<String>();
		for (int i = 0; i < array.length(); i++) {
			result.add(array.getString(i));
		}
		return result;
	}
}

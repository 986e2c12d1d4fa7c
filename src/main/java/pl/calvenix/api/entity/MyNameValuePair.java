package pl.calvenix.api.entity;

import org.apache.http.message.BasicNameValuePair;

/**
 * One request parameter (a form field sent to the API).
 */
public class MyNameValuePair extends BasicNameValuePair {
	private static final long serialVersionUID = 1L;

	public MyNameValuePair(String name, String value) {
		super(name, value);
	}
}

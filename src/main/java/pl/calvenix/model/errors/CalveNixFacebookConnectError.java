/*
 * Checked exception type that adds no state to Exception.
 */
package pl.calvenix.model.errors;

public class CalveNixFacebookConnectError extends Exception {
	private static final long serialVersionUID = 4930809287230948114L;
}

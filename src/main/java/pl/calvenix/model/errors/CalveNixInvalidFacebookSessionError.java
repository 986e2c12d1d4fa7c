/*
 * Checked exception type with no message or cause of its own.
 */
package pl.calvenix.model.errors;

public class CalveNixInvalidFacebookSessionError extends Exception {
	private static final long serialVersionUID = -9049100963823779232L;
}

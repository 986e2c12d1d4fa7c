/*
 * Checked exception type that callers must catch or rethrow.
 */
package pl.calvenix.model.errors;

public class CalveNixTokenExpiredError extends Exception {
	private static final long serialVersionUID = 3170842090878553551L;
}

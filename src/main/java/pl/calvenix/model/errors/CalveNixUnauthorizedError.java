/*
 * Checked exception with no fields beyond its serialization identifier.
 */
package pl.calvenix.model.errors;

public class CalveNixUnauthorizedError extends Exception {
	private static final long serialVersionUID = 8039875413049981731L;
}

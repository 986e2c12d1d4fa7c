/*
 * Checked exception type with no state or constructors of its own.
 */
package pl.calvenix.model.errors;

public class CalveNixValidationError extends Exception {
	private static final long serialVersionUID = 3100654873397193896L;
}

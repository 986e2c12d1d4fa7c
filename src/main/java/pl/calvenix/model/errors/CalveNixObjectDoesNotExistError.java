/*
 * Checked exception with the implicit no-argument constructor only.
 */
package pl.calvenix.model.errors;

public class CalveNixObjectDoesNotExistError extends Exception {
	private static final long serialVersionUID = 6150139304273439394L;
}

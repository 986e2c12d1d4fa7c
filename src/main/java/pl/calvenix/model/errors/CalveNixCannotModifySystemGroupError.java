/*
 * Checked exception carrying no data beyond what Exception provides.
 */
package pl.calvenix.model.errors;

public class CalveNixCannotModifySystemGroupError extends Exception {
	private static final long serialVersionUID = -723344985486295720L;
}

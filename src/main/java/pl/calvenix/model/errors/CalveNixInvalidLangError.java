/*
 * Checked exception adding nothing beyond a serialization version identifier.
 */
package pl.calvenix.model.errors;

public class CalveNixInvalidLangError extends Exception {
	private static final long serialVersionUID = -7194809297320838251L;
}

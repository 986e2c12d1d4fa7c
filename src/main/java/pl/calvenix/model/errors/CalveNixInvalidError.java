/*
 * Checked exception declaring only a serialization version identifier.
 */
package pl.calvenix.model.errors;

public class CalveNixInvalidError extends Exception {
    private static final long serialVersionUID = -9072143616674368745L;
}

/*
 * Checked exception with no fields or constructors of its own.
 */
package pl.calvenix.model.errors;

public class CalveNixActionNotAvailableError extends Exception {
    private static final long serialVersionUID = -2359289353209086712L;
}

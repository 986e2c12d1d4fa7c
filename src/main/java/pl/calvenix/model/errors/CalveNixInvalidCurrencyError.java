/*
 * Checked exception with no extra fields; its type alone signals the case.
 */
package pl.calvenix.model.errors;

public class CalveNixInvalidCurrencyError extends Exception {
    private static final long serialVersionUID = -1367164350834982790L;
}

/*
 * Checked exception type; callers must catch or declare it.
 */
package pl.calvenix.model.errors;

public class CalveNixApiVersionDepreacatedError extends Exception {
    private static final long serialVersionUID = 1123753676977907300L;
}

/*
 * Checked exception with only the default constructor and no message.
 */
package pl.calvenix.model.errors;

public class CalveNixCannotRemoveSystemGroupError extends Exception {
    private static final long serialVersionUID = 4676748973741974842L;
}

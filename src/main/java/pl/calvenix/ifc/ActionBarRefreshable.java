/*
 * Declares a single callback that asks the implementer to redraw its action bar.
 */
package pl.calvenix.ifc;

public interface ActionBarRefreshable {
    void refreshActionBar();
}

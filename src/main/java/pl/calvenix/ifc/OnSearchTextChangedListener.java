/*
 * Declares a single callback that hands the implementer the new search query text.
 */
package pl.calvenix.ifc;

public interface OnSearchTextChangedListener {
    void onSearchTextChanged(String searchQuery);
}

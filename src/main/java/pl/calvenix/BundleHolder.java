/*
 * An empty class with no fields or methods.
 */
package pl.calvenix;

public class BundleHolder {
	
}

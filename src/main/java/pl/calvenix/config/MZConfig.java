/*
 * Holds a compile-time debug flag, set to false, exposed through useDebug().
 */
package pl.calvenix.config;

public class MZConfig {
	public static final boolean DEBUG = false;
	
	public static boolean useDebug() {
		return DEBUG;
	}
}

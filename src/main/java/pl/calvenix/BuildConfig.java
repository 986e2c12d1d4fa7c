package pl.calvenix;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}

package fm.zloteprzeboje.android;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}

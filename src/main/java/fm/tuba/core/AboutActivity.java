/*
 * Shows the about page bundled in the app's assets in a WebView.
 */
package fm.tuba.core;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * About the app: a static page shipped with it.
 */
public class AboutActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout, shared with MoreActivity, must hold a WebView under common_webview.
		setContentView(R.layout.common_static_webview);
		((WebView) findViewById(R.id.common_webview)).loadUrl("file:///android_asset/about.html");
	}
}

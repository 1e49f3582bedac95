/*
 * Opens the cross-promotion web page in a WebView, picking the page by appending the
 * crossPromoCode string resource to a fixed base address.
 */
package fm.tuba.core;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * More radio from the same makers: the cross-promotion page for this app's promo code.
 */
public class MoreActivity extends Activity {

	private static final String MORE_URL = "http://webradio.example/more/";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_static_webview);
		((WebView) findViewById(R.id.common_webview)).loadUrl(MORE_URL + getString(R.string.crossPromoCode));
	}
}

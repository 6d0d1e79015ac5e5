/*
 * Shows the bundled licence page in a WebView and slides down when closed.
 */
package com.telrolia.gui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * @overview
 *           <h3>Scope:</h3> <br/>
 *           The info screen of the login page: shows the app's info and licence page from the
 *           assets.
 */
public class LicenseActivity extends Activity {

	/**
	 * The android_asset path points into the app's assets folder.
	 */
	public static final String LICENSE_PAGE_URL = "file:///android_asset/license.html";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_license);

		WebView webView = (WebView) findViewById(R.id.license_webview);
		webView.loadUrl(LICENSE_PAGE_URL);
	}

	@Override
	public void finish() {
		super.finish();
		// Must follow finish, so the slide-down pair replaces the default exit transition.
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
	}
}

/*
 * Fills the webview layout from the starting intent's extras: the title text goes into txtTitre,
 * the html into wvDescription. Each display is then tracked as EVENT_AFFICHE.
 */
package com.pelverex.cn;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Shows an html page given in the extra "html", under the title given in "titleText". The extra
 * "trckFromEspace" is the tracking "from" of the display (e.g. the ad that opened it).
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		Bundle extras = getIntent().getExtras();
		// Each extra is read only when the intent has extras, so an intent without extras still
		// opens the screen, with a null title.
		String html = extras == null ? null : extras.getString("html");
		String title = extras == null ? null : extras.getString("titleText");
		((TextView) findViewById(R.id.txtTitre)).setText(title);
		WebView wv = (WebView) findViewById(R.id.wvDescription);
		// A missing html becomes an empty page. No base URL is given, so relative links in the
		// html have nothing to resolve against.
		wv.loadDataWithBaseURL(null, html == null ? "" : html, "text/html", "utf-8", null);
		// The tracking "from" is null when no extras were given. The title is passed along as the
		// tracked label.
		CnCore.track(CnTrackingCodes.EVENT_AFFICHE, extras == null ? null : extras.getString("trckFromEspace"), title);
	}
}

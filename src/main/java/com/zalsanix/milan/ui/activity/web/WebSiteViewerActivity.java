/*
 * Opens the URL extra in an in-app WebView and routes the back key and four control buttons to its
 * history, reload and finish. When the URL is missing, onCreate returns before setting the layout
 * and leaves webView null, which onBackPressed checks.
 */
package com.zalsanix.milan.ui.activity.web;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalsanix.milan.ui.R;
import com.zalsanix.milan.ui.objects.MilanGoogleTrackingActivity;

/**
 * Shows the page at the URL extra in a WebView, with back, forward, refresh and close buttons.
 * Without a URL the screen closes at once.
 */
public class WebSiteViewerActivity extends MilanGoogleTrackingActivity {
	/**
	 * Intent extra key of the URL (a String) to open.
	 */
	public static final String URL = "com.zalsanix.milan.ui.web.URL";
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String url = getIntent().getStringExtra(URL);
		if (url == null || url.length() == 0) {
			finish();
			return;
		}
		setContentView(R.layout.milan_lib_ui_web_view_layout);
		webView = (WebView) findViewById(R.id.web_view);
		// Links open in this view rather than in another browser.
		webView.setWebViewClient(new WebViewClient());
		// Pages that rely on JavaScript run in this view.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);

		findViewById(R.id.btnPageBack).setOnClickListener(onControlClick);
		findViewById(R.id.btnPageForward).setOnClickListener(onControlClick);
		findViewById(R.id.btnPageRefresh).setOnClickListener(onControlClick);
		// All four controls share onControlClick, which tells them apart by view id.
		findViewById(R.id.btnCancel).setOnClickListener(onControlClick);
	}

	@Override
	public void onBackPressed() {
		// Back steps through the page history before leaving the screen.
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}

	View.OnClickListener onControlClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.btnPageBack) {
				// Back and forward do nothing at either end of the history.
				if (webView.canGoBack())
					webView.goBack();
			} else if (id == R.id.btnPageForward) {
				if (webView.canGoForward())
					webView.goForward();
			} else if (id == R.id.btnPageRefresh) {
				webView.reload();
			} else if (id == R.id.btnCancel) {
				// Close leaves at once, skipping the page history that the back key walks through.
				finish();
			}
		}
	};
}

/*
 * Shows one web page or PDF inside a full-screen WebView with its own title row, close button and
 * progress bar. onCreate reads the "url" and "title" extras, configures the WebView, then calls
 * loadPage. Any address ending in .pdf, whether the first page or a followed link, is prefixed
 * with an online document viewer URL so it renders as a page. Links stay inside the WebView, and
 * the back key steps through its history before closing the screen.
 */
package com.zenrira.help;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tutk.Kalay.Vtech.R;

public class HelpWebViewActivity extends Activity {

	private RelativeLayout titleLayout;
	private ImageButton closeButton;
	private TextView titleText;
	private ProgressBar progressBar;

	private WebView webView;
	private final String tag = "HelpWebViewActivity";
	/**
	 * Joined to the raw PDF address by plain string concatenation, so a link ending in
	 * vm981-ig.pdf becomes this prefix followed by the full link.
	 */
	private final String viewerUrlPrefix = "https://docs.google.com/viewer?url=";
	private WebSettings webSettings = null;

	private String pageUrl = null;
	private String pageTitle = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout's own title row takes the place of the action bar.
		getActionBar().hide();

		setContentView(R.layout.activity_webview);

		Bundle bundle = this.getIntent().getExtras();
		// Without extras, both pageUrl and pageTitle stay null.
		if (bundle != null) {
			pageUrl = bundle.getString("url");
			pageTitle = bundle.getString("title");
		}

		Log.i(tag, "url:" + pageUrl);

		titleLayout = (RelativeLayout) findViewById(R.id.layoutTitle);
		closeButton = (ImageButton) findViewById(R.id.btnClose);
		titleText = (TextView) findViewById(R.id.tvTitle);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		titleText.setText(pageTitle);

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				HelpWebViewActivity.this.finish();
				HelpWebViewActivity.this.overridePendingTransition(
						R.anim.push_right_in, R.anim.push_right_out);
			}
		});

		webView = (WebView) findViewById(R.id.webView);

		webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);
		// A cached copy is used whenever one exists, even if expired, and the network is used only
		// on a cache miss.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// PDF links are opened through the online document viewer
				if (url.endsWith(".pdf")) {
					final String pdfUrl = viewerUrlPrefix + url;
					Log.d(tag, "shouldOverrideUrlLoading  pdfUrl == " + pdfUrl);
					view.loadUrl(pdfUrl);
				} else {
					view.loadUrl(url);
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Visibility is switched both here and in onProgressChanged, so whichever callback
				// fires last decides it.
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}
		});

		webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
				// Progress from 0 to 100 drives the bar, which hides at 100 even if onPageFinished
				// has not fired yet.
				progressBar.setProgress(newProgress);
				if (newProgress == 0) {
					progressBar.setVisibility(View.VISIBLE);
				} else if (newProgress == 100) {
					progressBar.setVisibility(View.GONE);
				}
			}
		});

		webView.requestFocusFromTouch();
		webView.requestFocus();

		this.loadPage();
	}

	private void loadPage() {
		// This is the same PDF test used for links, so a PDF given as the start URL also opens
		// through the viewer.
		if (pageUrl.endsWith(".pdf")) {
			webView.loadUrl(viewerUrlPrefix + pageUrl);

		}

		else {
			webView.loadUrl(pageUrl);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean ret = false;

		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			// Back first walks the WebView history; only when no history is left does it hide the
			// view and close with the slide-right transition.
			if (webView != null && webView.canGoBack()) {
				webView.goBack();
			} else {
				if (webView != null) {
					webView.setVisibility(View.GONE);
				}
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
			ret = false;

			break;

		default:
			ret = super.onKeyDown(keyCode, event);

			break;
		}

		return ret;
	}
}

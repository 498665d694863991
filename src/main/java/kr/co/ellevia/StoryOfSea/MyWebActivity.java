/*
 * Shows the page at the address last passed to SetURL in a full-screen WebView with JavaScript on.
 */
package kr.co.ellevia.StoryOfSea;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// SetURL 로 받은 주소의 페이지를 화면 가득 WebView 로 보여준다
public class MyWebActivity extends Activity {
	static final String LOG_TAG = "UnityAndroid";

	/**
	 * Static, so SetURL must run before the activity is created; a later call only affects
	 * activities created afterwards.
	 */
	private static String mURL;

	public static void SetURL(String url) {
		mURL = url;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps link navigation inside this WebView.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);

		Log.d(LOG_TAG, "MyWebActivity load " + mURL);
		webView.loadUrl(mURL);
	}
}

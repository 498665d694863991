/*
 * Supplies the pages of the floating contents panel, one WebView per tab. Each page loads its tab
 * URL with JavaScript on and a NowplayJavascriptBridge exposed as NOWPLAYSDK. Titles, icons and
 * URLs come from built-in arrays unless NowplayCustomConfig.CUSTOM_TABMENU replaces all three at
 * construction. The back key inside a page closes the panel and reshows the floating head through
 * UIManagerImpl. A shared preference flag adds a hasCoupon query to the second tab's URL once.
 */
package com.belvitec.nowplay.sdk.ui;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.belvitec.nowplay.sdk.NowplayCustomConfig;
import com.belvitec.nowplay.sdk.NowplayPreference;
import com.belvitec.nowplay.sdk.R;

class ContentsPagerAdapter extends PagerAdapter {
	private Context mContext;
	private LayoutInflater inflater;

	/**
	 * The three arrays are read by the same index. getCount uses tabMenus, so tabMenuIcons and
	 * menuURLs need at least as many entries, or getPageIcon and instantiateItem go out of bounds.
	 */
	private String[] tabMenus = { "미션", "쿠폰" };
	private String[] tabMenuIcons = { "\uf06b", "\uf11d" };
	private String[] menuURLs = { "https://content.example/webview/missions.html",
			"https://content.example/webview/coupons.html" };

	private ClipboardManager mClipboard;
	private NowplayPreference pref;
	public ContentsPagerAdapter(Context context ) {
		mContext = context;
		pref = new NowplayPreference(mContext);
		inflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A custom menu must hold the keys menus, icons and urls. All three arrays are replaced
		// together so their positions stay aligned.
		if(NowplayCustomConfig.CUSTOM_TABMENU != null){
			tabMenus = NowplayCustomConfig.CUSTOM_TABMENU.get("menus").toArray(new String[NowplayCustomConfig.CUSTOM_TABMENU.get("menus").size()]);
			tabMenuIcons = NowplayCustomConfig.CUSTOM_TABMENU.get("icons").toArray(new String[NowplayCustomConfig.CUSTOM_TABMENU.get("icons").size()]);
			menuURLs = NowplayCustomConfig.CUSTOM_TABMENU.get("urls").toArray(new String[NowplayCustomConfig.CUSTOM_TABMENU.get("urls").size()]);

		}
	}

	@Override
	public int getCount() {
		return tabMenus.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key object, so an identity
		// comparison is enough.
		return object == view;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return tabMenus[position];
	}

	public CharSequence getPageIcon(int position) {
		return tabMenuIcons[position];
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View itemView = null;
		ViewHolder holder;
		if (itemView == null) {
			itemView = inflater.inflate(R.layout.pager_item, container, false);
			holder = new ViewHolder();
			WebView webView = (WebView) itemView.findViewById(R.id.contentWetView);
			webView.setWebViewClient(new ContentViewClient());
			// Pages are always fetched fresh. JavaScript must be on for page scripts to call the
			// bridge registered next.
			webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.addJavascriptInterface(new NowplayJavascriptBridge(mContext, webView), "NOWPLAYSDK");
			webView.setOnLongClickListener(new View.OnLongClickListener(){
				@Override
				public boolean onLongClick(View v) {
					return false;
				}
			});
			webView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent mEvent) {
					// Only the release of the back key reacts: stop the load, close the panel,
					// then reshow the head. Returning false still lets the WebView handle the key
					// itself.
					if(mEvent.getKeyCode() == KeyEvent.KEYCODE_BACK && mEvent.getAction() == KeyEvent.ACTION_UP){
						WebView wv = (WebView)v;

						//webview表示をやめる
						wv.stopLoading();

						//fullview削除
						UIManagerImpl.getInstance().hideFloatingContentsView();

						// headVriewを元のポジションに再表示させる
						UIManagerImpl.getInstance().showFloatingView();
					}
					return false;
				}
			});
			holder.webView = webView;
			itemView.setTag(holder);
		} else {
			holder = (ViewHolder) itemView.getTag();
		}
		String url = menuURLs[position];
		// Position 1 is the second tab. If the preference hasCoupon reads "false" (it defaults to
		// "true"), the URL becomes menuURLs[1] + "?hasCoupon=false". The flag is then overwritten,
		// so later pages load the plain URL until something sets it to "false" again.
		if(position == 1){
			if(pref.getValue("hasCoupon", "true").equals("false")){
				url = url + "?hasCoupon=false";
			}
			pref.put("hasCoupon", "");
		}
		holder.webView.loadUrl(url);
		container.addView(itemView);
		return itemView;
	}

	/**
	 * Expects the WebView's direct parent to be a FrameLayout that also contains
	 * R.id.progressLayout; the casts fail otherwise.
	 */
	private void showProgress(View view) {
		FrameLayout parentLayout = (FrameLayout) view.getParent();
		FrameLayout progressLayout = (FrameLayout) parentLayout
				.findViewById(R.id.progressLayout);
		progressLayout.setVisibility(View.VISIBLE);
	}

	private void hideProgress(View view) {
		FrameLayout parentLayout = (FrameLayout) view.getParent();
		FrameLayout progressLayout = (FrameLayout) parentLayout
				.findViewById(R.id.progressLayout);
		progressLayout.setVisibility(View.GONE);
	}

	/**
	 * Drives the progress overlay, which is shown whenever a page starts loading. In this client
	 * it is hidden only from onReceivedError, while onPageFinished just logs.
	 */
	class ContentViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			//ProgressBarを表示させる
			showProgress(view);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d("debug", "## onPageFinished ##");

			super.onPageFinished(view, url);
		}
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
			Log.d("debug", "## onReceivedError ##");
			//ProgressBarを隠す
			hideProgress(view);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	private static class ViewHolder {
		public WebView webView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

}

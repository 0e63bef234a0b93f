/*
 * On any load error, whatever the code, description or URL, the view's content is replaced with
 * the HTML string held in the activity's errorPage field.
 */
package com.weltetor.app;

import android.webkit.WebView;
import android.webkit.WebViewClient;

// 页面加载失败时显示错误页面
final class AppWebViewClient extends WebViewClient {

	private MainActivity activity;

	AppWebViewClient(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		view.loadData(this.activity.errorPage, "text/html; charset=UTF-8", null);
	}
}

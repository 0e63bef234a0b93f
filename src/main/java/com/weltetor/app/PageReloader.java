/*
 * Runnable that reloads the activity's WebView from local disk: it resolves the latest page name
 * against the HTML folder and loads that file.
 */
package com.weltetor.app;

import java.io.File;

// 在WebView中加载最后访问的本地页面
final class PageReloader implements Runnable {

	private MainActivity activity;

	PageReloader(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		File htmlDir = this.activity.htmlManager.htmlDir;
		String pageName = this.activity.resolvePageName(htmlDir, this.activity.getLatestPageName());
		this.activity.webView.loadUrl("file://" + htmlDir.getPath() + "/" + pageName);
	}
}

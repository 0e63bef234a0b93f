/*
 * Starts each WebView download as a DownloadTask after cancelling the activity's current one, so
 * the activity holds at most one download in downloadTask. The user agent and content length are
 * not used.
 */
package com.weltetor.app;

import android.webkit.DownloadListener;

// WebView中的下载链接交给DownloadTask
final class FileDownloadListener implements DownloadListener {

	private MainActivity activity;

	FileDownloadListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		this.activity.cancelDownloadTask();
		this.activity.downloadTask = new DownloadTask(this.activity, url, contentDisposition, mimetype);
		this.activity.downloadTask.execute();
	}
}

/*
 * Loads the scanned text as a URL in the activity's WebView. The tests use it as the confirm
 * button of the scan-result dialog.
 */
package com.weltetor.app;

import android.content.DialogInterface;

// 在WebView中打开扫描结果
final class OpenScanResultListener implements DialogInterface.OnClickListener {

	private MainActivity activity;
	private String scanResult;

	OpenScanResultListener(MainActivity activity, String scanResult) {
		this.activity = activity;
		this.scanResult = scanResult;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.activity.webView.loadUrl(this.scanResult);
	}
}

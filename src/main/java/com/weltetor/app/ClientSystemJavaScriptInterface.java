/*
 * Exposes activity state and actions to page script under the name the tests look up,
 * "clientSystem". Every method forwards to the activity and runs on WebView's JavaScript bridge
 * thread rather than the UI thread.
 */
package com.weltetor.app;

import android.webkit.JavascriptInterface;

// 页面中的clientSystem对象
final class ClientSystemJavaScriptInterface {

	private MainActivity activity;

	ClientSystemJavaScriptInterface(MainActivity activity) {
		this.activity = activity;
	}

	@JavascriptInterface
	public String getDeviceId() {
		return this.activity.deviceId;
	}

	@JavascriptInterface
	public int getVersionCode() {
		return this.activity.versionCode;
	}

	@JavascriptInterface
	public void scanQrCode() {
		this.activity.startQrScan();
	}

	/**
	 * selectFile and selectImage differ only in the last flag. The tests show the two strings
	 * coming back to the page as the first arguments of UploadCallback.
	 */
	@JavascriptInterface
	public void selectFile(String firstValue, String secondValue) {
		this.activity.openFilePicker(firstValue, secondValue, false);
	}

	@JavascriptInterface
	public void selectImage(String firstValue, String secondValue) {
		this.activity.openFilePicker(firstValue, secondValue, true);
	}

	@JavascriptInterface
	public void reloadPage() {
		this.activity.reloadPage();
	}
}

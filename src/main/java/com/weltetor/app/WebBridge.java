/*
 * Builds a javascript: URL with each argument JSON-quoted, so quotes and backslashes survive, and
 * posts the load to the UI thread, which WebView requires.
 */
package com.weltetor.app;

import org.json.JSONObject;

// 在UI线程中调用页面的JavaScript函数，参数作为字符串传入
public final class WebBridge {

	private MainActivity activity;

	WebBridge(MainActivity activity) {
		this.activity = activity;
	}

	public void call(String function, String... args) {
		StringBuilder script = new StringBuilder("javascript:").append(function).append('(');
		for (int i = 0; i < args.length; i++) {
			// Example: call("UploadCallback", "one", "two", "note.txt 5") gives
			// javascript:UploadCallback("one","two","note.txt 5");
			script.append(i > 0 ? "," : "").append(JSONObject.quote(args[i]));
		}
		final String url = script.append(");").toString();
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.webView.loadUrl(url);
			}
		});
	}
}

/*
 * Shows the locally prepared pages before the network update check runs, then prepares and reloads
 * them a second time only when the manager reports an update.
 */
package com.weltetor.app;

import android.os.AsyncTask;

// 准备本地页面并显示，然后检查更新，有更新时解压新页面并重新加载
final class HtmlCheckTask extends AsyncTask<Void, Void, Void> {

	private MainActivity activity;

	HtmlCheckTask(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	protected Void doInBackground(Void... params) {
		HtmlResourceManager manager = this.activity.htmlManager;
		manager.prepareHtml();
		this.activity.reloadPage();
		manager.checkForUpdate();
		if (manager.updateAvailable) {
			manager.prepareHtml();
			this.activity.reloadPage();
		}
		return null;
	}
}

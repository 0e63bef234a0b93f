/*
 * Only closes the dialog: the scanned text is not opened, and the activity argument is not stored.
 */
package com.weltetor.app;

import android.content.DialogInterface;

// 关闭扫描结果对话框
final class CancelScanResultListener implements DialogInterface.OnClickListener {

	CancelScanResultListener(MainActivity activity) {
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}

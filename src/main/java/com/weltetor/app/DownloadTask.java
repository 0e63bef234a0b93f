/*
 * Fetches a URL on a background thread into the app-specific external Downloads folder, then shows
 * a long toast with the saved path or a failure message. The file name is fixed in the constructor
 * from the URL, the Content-Disposition and the MIME type, so doInBackground and onPostExecute
 * refer to the same file.
 */
package com.weltetor.app;

import android.os.AsyncTask;
import android.os.Environment;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// 下载文件到程序的下载目录，完成后提示保存的路径或失败
final class DownloadTask extends AsyncTask<Void, Void, Boolean> {

	private MainActivity activity;
	private String url;
	private File file;

	DownloadTask(MainActivity activity, String url, String contentDisposition, String mimetype) {
		this.activity = activity;
		this.url = url;
		File dir = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		this.file = new File(dir, URLUtil.guessFileName(url, contentDisposition, mimetype));
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean result = false;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(this.url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// Only status 200 writes anything. Any other status returns false without creating the
			// file.
			if (conn.getResponseCode() == 200) {
				try (InputStream in = conn.getInputStream(); FileOutputStream out = new FileOutputStream(this.file)) {
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
				}
				result = true;
			}
		} catch (Exception e) {
			// An exception during the copy removes the partly written file. If the file was never
			// opened, there is simply nothing to delete.
			this.file.delete();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		String text = result ? this.activity.getString(R.string.download_saved, this.file.getPath()) : this.activity.getString(R.string.download_failed);
		Toast.makeText(this.activity, text, Toast.LENGTH_LONG).show();
	}
}

/*
 * Sends one file's raw bytes by HTTP POST on a background thread, with the file name and the two
 * page values URL-encoded in the query string. The server's reply text is handed to the page
 * through the activity's bridge. The file and the values are copied from the activity in the
 * constructor, so a later selection does not change an upload already created.
 */
package com.weltetor.app;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// 上传选中的文件，完成后调用页面的UploadCallback(first, second, answer)，失败时answer为空
final class UploadTask extends AsyncTask<Void, Void, String> {

	private MainActivity activity;
	private File file;
	private String firstValue;
	private String secondValue;

	UploadTask(MainActivity activity) {
		this.activity = activity;
		this.file = activity.selectedFile;
		this.firstValue = activity.pendingFirstValue;
		this.secondValue = activity.pendingSecondValue;
	}

	@Override
	protected String doInBackground(Void... params) {
		StringBuilder answer = new StringBuilder();
		HttpURLConnection conn = null;
		try {
			URL url = new URL("http://service.webapp.example/uploadfile.aspx?name=" + URLEncoder.encode(this.file.getName(), "UTF-8")
					+ "&first=" + URLEncoder.encode(this.firstValue, "UTF-8") + "&second=" + URLEncoder.encode(this.secondValue, "UTF-8"));
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			try (InputStream in = new FileInputStream(this.file); OutputStream out = conn.getOutputStream()) {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
			}
			// A status other than 200 leaves the answer empty. The reply's lines are joined
			// without line breaks, giving for example "note.txt 5" in the tests.
			if (conn.getResponseCode() == 200) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					answer.append(line);
				}
				reader.close();
			}
		} catch (Exception e) {
			// Any exception clears text already read, so the page gets either the whole reply or
			// an empty string.
			answer.setLength(0);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return answer.toString();
	}

	@Override
	protected void onPostExecute(String answer) {
		this.activity.bridge.call("UploadCallback", this.firstValue, this.secondValue, answer);
	}
}

/*
 * Hosts the app's single WebView and links it to native features. Page loading starts with
 * HtmlCheckTask from onCreate, and page scripts reach this activity through the clientSystem
 * JavaScript interface. QR scanning, file or image picking, and image clipping all come back
 * through onActivityResult under request codes 1, 2 and 3. A picked file or clipped image is
 * stored in selectedFile before an UploadTask starts. The URL showing when the activity is
 * destroyed is saved as latest_url, from which getLatestPageName recovers the page name, and the
 * three AsyncTask fields are cancelled and cleared there.
 */
package com.weltetor.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import com.mining.app.zxing.view.MipcaActivityCapture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends BaseActivity {

	/**
	 * ANDROID_ID, or a fixed name when the platform returns an empty one.
	 */
	public String deviceId;
	/**
	 * Stays 0 if the package lookup fails.
	 */
	public int versionCode;

	public AppPreferences settings;

	HtmlCheckTask checkTask;
	DownloadTask downloadTask;
	private UploadTask uploadTask;
	HtmlResourceManager htmlManager;

	/**
	 * True between onResume and onPause; wasPaused is set on pause and cleared again on the next
	 * resume.
	 */
	boolean resumed = false;
	private boolean wasPaused = false;
	String errorPage = "";

	WebView webView;
	/**
	 * Built by the field initializer, so WebBridge receives the activity before onCreate has
	 * created any views.
	 */
	public WebBridge bridge = new WebBridge(this);

	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run there.
	 */
	private Handler uiHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (TextUtils.isEmpty(deviceId)) {
			this.deviceId = "WebAppForAndroid";
		}

		this.settings = new AppPreferences(this);
		this.htmlManager = new HtmlResourceManager(this, this.settings);
		// The keyboard stays hidden at start, and the window resizes when it appears so page
		// inputs stay visible.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// 加载程序视图
		this.setContentView(R.layout.activity_main);
		// 生成错误提示页面
		this.errorPage = "<!DOCTYPE html><html><meta charset='UTF-8'><body><h1>Error, please check your network!</h1></body></html>";
		// 设置竖屏
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 加载WebView
		this.webView = findViewById(R.id.webView);

		// 允许js
		webView.getSettings().setJavaScriptEnabled(true);
		// 显示缩放按钮
		webView.getSettings().setBuiltInZoomControls(true);
		// 将页面缩放以适合屏幕，通过捏合缩放改变布局
		webView.getSettings().setUseWideViewPort(true);
		// Clients, the download listener and the script interface are all registered before
		// HtmlCheckTask loads any page.
		webView.setWebViewClient(new AppWebViewClient(MainActivity.this));
		webView.setWebChromeClient(new AppWebChromeClient());
		// 注册下载监听
		webView.setDownloadListener(new FileDownloadListener(MainActivity.this));

		// 注册webview的js injection事件
		webView.addJavascriptInterface(new ClientSystemJavaScriptInterface(MainActivity.this), "clientSystem");

		// 当前程序的版本号
		PackageManager packageManager = this.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
			this.versionCode = packageInfo.versionCode;
		} catch (Exception e) {
		}

		// 加载页面
		this.checkTask = new HtmlCheckTask(this);
		// Started last, after the WebView and versionCode are ready, because the task is given
		// this activity.
		this.checkTask.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.resumed = true;
		if (this.wasPaused) {
			this.wasPaused = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		this.resumed = false;
		this.wasPaused = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Saved so a later start can reopen this page by name through getLatestPageName.
		this.settings.putString("latest_url", this.webView.getUrl());
		this.cancelCheckTask();
		this.cancelDownloadTask();
		this.cancelUploadTask();
	}

	final void cancelCheckTask() {
		try {
			// Finished tasks are not cancelled; the field is cleared either way so a later call
			// starts fresh.
			if (this.checkTask != null && this.checkTask.getStatus() != AsyncTask.Status.FINISHED) {
				this.checkTask.cancel(true);
			}
			this.checkTask = null;
		} catch (Exception e) {}
	}

	final void cancelDownloadTask() {
		try {
			if (this.downloadTask != null && this.downloadTask.getStatus() != AsyncTask.Status.FINISHED) {
				this.downloadTask.cancel(true);
			}
			this.downloadTask = null;
		} catch (Exception e) {}
	}

	private void cancelUploadTask() {
		try {
			if (this.uploadTask != null && this.uploadTask.getStatus() != AsyncTask.Status.FINISHED) {
				this.uploadTask.cancel(true);
			}
			this.uploadTask = null;
		} catch (Exception e) {}
	}

	// 处理返回键按下
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Back steps through the WebView history only while it can go back; otherwise the default
		// key handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
			boolean isLocalPage = false;
			String currUrl = this.webView.getUrl();
			if (!TextUtils.isEmpty(currUrl)) {
				currUrl = currUrl.toLowerCase().replace("\\", "/");
				int indexQ = currUrl.lastIndexOf("?");
				if (indexQ > 0) {
					currUrl = currUrl.substring(0, indexQ);
				}
				if (currUrl.endsWith(".htm") || currUrl.endsWith(".html")) {
					indexQ = currUrl.indexOf(HtmlResourceManager.htmlDirName);
					// A match at index 0 is not accepted, so the directory name must appear after
					// some leading part such as the scheme.
					if (indexQ > 0) {
						isLocalPage = true;
					}
				}
			}

			// Local pages handle back themselves through their BackPage script function instead of
			// the WebView history.
			if (isLocalPage) {
				// 调用本地页面的BackPage函数
				this.webView.loadUrl("javascript:BackPage();");
			} else {
				// 回退到上页
				this.webView.goBack();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Values stored by openFilePicker and read when the picker returns; selectedFile is set just
	 * before an UploadTask starts.
	 */
	boolean pendingIsImage;
	File selectedFile;
	String pendingFirstValue;
	String pendingSecondValue;

	// 打开二维码扫描页面
	public final void startQrScan() {
		Intent intent = new Intent();
		intent.setClass(this, MipcaActivityCapture.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 1 sends the scan result to the first branch of onActivityResult.
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 1) {
				Bundle bundle = data.getExtras();
				String scanResult = bundle.getString("result");
				if (!TextUtils.isEmpty(scanResult)) {
					// Only URLs whose host ends in the service's own domain open directly in the
					// WebView; any other text, including text with no host, is shown in a dialog
					// whose positive button passes it to OpenScanResultListener.
					String host = Uri.parse(scanResult).getHost();
					if (host != null && host.toLowerCase().endsWith(".webapp.example")) {
						webView.loadUrl(scanResult);
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setTitle(R.string.qrscan_result_title);
						builder.setMessage(getString(R.string.qrscan_result_msg) + scanResult);
						builder.setPositiveButton(R.string.open, new OpenScanResultListener(this, scanResult))
								.setNegativeButton(R.string.cancel, new CancelScanResultListener(this))
								.create().show();
					}
				}
			} else if (requestCode == 2) {
				// file or pic
				Uri selectedUri = data.getData();
				if (selectedUri != null) {
					// Images go to ClipImageActivity first and return under request code 3; other
					// files are copied into app storage right away.
					if (this.pendingIsImage) {
						Intent i = new Intent(MainActivity.this, ClipImageActivity.class);
						i.putExtra(ClipImageActivity.EXTRA_IMAGE_URI, selectedUri.toString());
						startActivityForResult(i, 3);
					} else {
						File chosenFile = copyUriToFile(selectedUri);
						if (chosenFile.exists()) {
							selectedFile = chosenFile;
							boolean validate = true;
							if (selectedFile != null && selectedFile.exists() && selectedFile.isFile()) {
								// Files of zero bytes or more than 10485760 bytes (10 MB) are
								// refused with a dialog and no upload starts.
								long fileSize = selectedFile.length();
								// 文件大小不能超过10MB
								if (fileSize <= 0 || fileSize > 10485760L) {
									validate = false;
									AlertDialog.Builder maxSize = new AlertDialog.Builder(this);
									maxSize.setTitle(R.string.app_name).setMessage(R.string.upload_file_size).setPositiveButton(R.string.ok, null);
									maxSize.create().show();
								}
							} else {
								validate = false;
							}
							if (validate) {
								//上传文件
								cancelUploadTask();
								uploadTask = new UploadTask(this);
								uploadTask.execute();
							}
						}
					}
				}
			} else if (requestCode == 3) {
				// The clipped image is taken from the fixed file UploadFiles.defaultName in the
				// files directory, not from the returned intent.
				File chosenFile = new File(getFilesDir(), UploadFiles.defaultName);
				if (chosenFile.exists()) {
					selectedFile = chosenFile;
					//上传文件
					cancelUploadTask();
					uploadTask = new UploadTask(this);
					uploadTask.execute();
				}
			}
		}
	}

	/**
	 * Copies the content behind a picked URI into the files directory, named after the last path
	 * segment from UriUtils.getPath, or UploadFiles.defaultName when there is no path or it ends
	 * in a slash; e.g. /sdcard/Docs/a.pdf gives files/a.pdf. A failed copy deletes the target so
	 * it no longer exists.
	 */
	private File copyUriToFile(Uri selectedFileUri) {
		File result = null;
		boolean hasName = true;
		int lastIndex = 0;
		String name = UploadFiles.defaultName;
		String filepath = UriUtils.getPath(this, selectedFileUri);

		if (filepath != null) {
			filepath = filepath.replace("\\", "/");
			lastIndex = filepath.lastIndexOf("/");
			hasName = (lastIndex >= 0);
			// Together these require a slash that is not the last character, so a name follows it.
			hasName &= (lastIndex < filepath.length() - 1);

			if (hasName) {
				name = filepath.substring(lastIndex + 1);
			}
		}

		result = new File(getFilesDir(), name);

		InputStream input = null;
		FileOutputStream output = null;
		try {
			input = getContentResolver().openInputStream(selectedFileUri);
			output = new FileOutputStream(result);
			int len;
			byte[] buffer = new byte[8192];
			while ((len = input.read(buffer)) > 0) {
				output.write(buffer, 0, len);
			}
		} catch (OutOfMemoryError e) {
			// no enough memory
			result.delete();
		} catch (Exception e) {
			result.delete();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (Exception e) {
				}
			}
		}
		return result;
	}

	// Open the file picker to choose file or image
	public final void openFilePicker(String firstValue, String secondValue, boolean isImage) {
		// Kept in fields because the picker answers later, in onActivityResult.
		this.pendingFirstValue = firstValue;
		this.pendingSecondValue = secondValue;
		this.pendingIsImage = isImage;
		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		if (isImage) {
			i.setType("image/*");
		} else {
			i.setType("*/*");
		}
		i.addCategory(Intent.CATEGORY_OPENABLE);
		String title = this.getString(isImage ? R.string.select_pic : R.string.select_file);
		// Request code 2 sends the choice to the file-or-image branch of onActivityResult.
		startActivityForResult(Intent.createChooser(i, title), 2);
	}

	// 从最后访问的地址中取出页面文件名，默认为index.html
	String getLatestPageName() {
		// E.g. a saved latest_url ending in /appwebhtml/detail.html gives detail.html; an empty
		// setting or one ending in a slash gives index.html.
		String pageName = "index.html";
		String latestUrl = this.settings.getString("latest_url", "");
		if (!TextUtils.isEmpty(latestUrl)) {
			latestUrl = latestUrl.replace("\\", "/");
			int lastIndex = latestUrl.lastIndexOf("/");
			if (lastIndex >= 0 && lastIndex < latestUrl.length() - 1) {
				pageName = latestUrl.substring(lastIndex + 1);
			}
		}
		return pageName;
	}

	// 页面文件不存在时返回index.html
	String resolvePageName(File dir, String pageName) {
		File pageFile = new File(dir, "/" + pageName);
		// A missing file, or a directory of that name, falls back to index.html.
		return !pageFile.exists() || !pageFile.isFile() ? "index.html" : pageName;
	}

	public final void reloadPage() {
		// Posting through uiHandler lets this be called from any thread while PageReloader runs on
		// the main thread.
		uiHandler.post(new PageReloader(this));
	}

}

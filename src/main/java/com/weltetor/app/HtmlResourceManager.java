/*
 * Keeps a local copy of the app's web pages under the files directory, taking them from one of
 * three sources: a zip downloaded from the server, a zip bundled as a raw resource, or the
 * directory already on disk. checkForUpdate compares the server's version number with htmlVersion,
 * which prepareHtml loads from preferences. When the server's number is higher, it downloads
 * web.zip and records that number as html_temp_version. The next prepareHtml unpacks that zip,
 * promotes the temporary version to html_version and deletes the zip, falling back to the bundled
 * zip whenever the directory is missing or the download cannot be unpacked. prepareHtml must
 * therefore run before checkForUpdate so the comparison uses the stored version.
 */
package com.weltetor.app;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class HtmlResourceManager {

	/**
	 * Set by prepareHtml whenever the downloaded or the bundled pages were unpacked, and reset at
	 * the start of every prepareHtml call.
	 */
	public boolean updated = false;
	/**
	 * Set by checkForUpdate only after a newer zip was fully received, meaning the next
	 * prepareHtml will install it.
	 */
	public boolean updateAvailable = false;
	/**
	 * The leading and trailing slashes let the same string serve as a child path under filesDir
	 * and as a substring to look for in a page URL, as MainActivity.onKeyDown does.
	 */
	public static String htmlDirName = "/appwebhtml/";

	public File htmlDir;
	/**
	 * Version of the installed pages; zero until prepareHtml reads it, and changed only when a zip
	 * was actually unpacked.
	 */
	private int htmlVersion;
	private AppPreferences prefs;
	private File zipFile;
	private File rawZipFile;
	private Activity activity;
	private File filesDir;

	public HtmlResourceManager(Activity activity, AppPreferences preferences) {
		this.activity = activity;
		this.prefs = preferences;

		this.filesDir = this.activity.getFilesDir();
		this.htmlDir = new File(this.filesDir, htmlDirName);
		// web.zip persists between runs: checkForUpdate writes it and prepareHtml consumes and
		// deletes it. raw_web.zip is only a scratch copy of the bundled resource, because unzip
		// works on a File.
		this.zipFile = new File(this.filesDir, "web.zip");
		this.rawZipFile = new File(this.filesDir, "raw_web.zip");
	}

	/**
	 * 从临时存储解压html资源并从assets/raw目录解压资源
	 */
	public final void prepareHtml() {
		this.updated = false;
		this.htmlVersion = this.prefs.getInt("html_version", 0);

		// 如果下载了新的html压缩包
		if (this.zipFile.exists()) {
			// 删除原有的目录
			deleteRecursively(this.htmlDir);
			// 解压下载好的文件
			if (!unzip(this.zipFile, this.htmlDir)) {
				// The old directory was already deleted, so a failed unpack falls back to the
				// bundled pages, written over whatever the failed unpack left; html_version then
				// becomes the bundled resource's number.
				extractBundledHtml();
			} else {
				// 解压成功，则将temp版本写入正式版本
				this.htmlVersion = this.prefs.getInt("html_temp_version", 0);
				// Only a complete unpack makes the downloaded version the installed one; e.g.
				// installed 3, downloaded 5: html_version becomes 5 and later checks ask only for
				// versions above 5.
				this.prefs.putInt("html_version", this.htmlVersion);
				this.updated = true;
			}

			// 删除压缩文件
			if (zipFile.exists()) {
				// Removed after success and failure alike, so a zip is never unpacked twice on
				// later starts.
				zipFile.delete();
			}
		}

		// 如果还没有解压过
		if (!this.htmlDir.exists()) {
			// Covers the first run or a removed directory. It is skipped when a downloaded zip was
			// just unpacked, because htmlDir then exists.
			extractBundledHtml();
		}
	}

	/**
	 * 从网络上更新html压缩包到临时存储
	 */
	public final void checkForUpdate() {
		// Reset first so a failed check never reports an update left from an earlier call. A
		// failed version query yields 0, which never exceeds a non-negative installed version, so
		// no download follows.
		this.updateAvailable = false;
		// 有网络的时候检查更新
		if (isNetworkConnected(this.activity, false)) {
			// 远程的版本
			int serverVersion = HtmlResourceManager.fetchRemoteVersion();
			// 如果有更新，下载压缩包到临时存储
			if (serverVersion > this.htmlVersion) {
				// 下载远程html压缩文件
				if (this.downloadHtmlZip()) {
					// Stored only after a complete download, so html_temp_version describes the
					// web.zip that prepareHtml will find.
					prefs.putInt("html_temp_version", serverVersion);
					this.updateAvailable = true;
				}
			}
		}
	}

	/**
	 *  从raw资源解压内置的html压缩包
	 */
	private void extractBundledHtml() {
		// 删除原有的压缩包
		if (this.rawZipFile.exists()) {
			this.rawZipFile.delete();
		}
		// 刷新html压缩包
		try (InputStream rawStream = this.activity.getResources().openRawResource(R.raw.web);
			FileOutputStream rawZipWriter = new FileOutputStream(this.rawZipFile)) {
			// The bundled zip is copied to a real file first because ZipFile needs a file to open,
			// not a stream.
			byte[] buffer = new byte[8192];
			for (;;) {
				int length = rawStream.read(buffer);
				if (length <= 0) {
					break;
				}
				rawZipWriter.write(buffer, 0, length);
			}
		} catch (IOException e) {
			// If the copy fails nothing is unpacked, and htmlVersion and updated keep their
			// previous values.
			return;
		}

		// 解压压缩包文件
		unzip(this.rawZipFile, this.htmlDir);
		if (this.rawZipFile.exists()) {
			this.rawZipFile.delete();
		}

		// 重设资源版本
		this.htmlVersion = this.activity.getResources().getInteger(R.integer.html_version);
		prefs.putInt("html_version", this.htmlVersion);
		this.updated = true;
	}

	// 返回当前环境的联网状态
	public static boolean isNetworkConnected(Context context,  boolean force) {
		// Gives true only when the active network reports the CONNECTED state; a missing service
		// or no active network gives false.
		boolean result = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				NetworkInfo.State state = networkInfo.getState();
				result = (state == NetworkInfo.State.CONNECTED);
			}
		}
		return result;
	}

	// 从服务器获取版本号
	private static int fetchRemoteVersion() {
		// Reads the reply as text, joins its lines without separators and parses the result as a
		// decimal int; a non-200 status, a timeout or an unparsable body all give 0.
		int versionNumber = 0;
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			// 获取资源文件
			URL url = new URL("http://service.webapp.example/gethtmlversion.aspx");
			conn = (HttpURLConnection) url.openConnection();
			// 设置连接超时为10秒
			conn.setConnectTimeout(10000);
			// 设置读取数据超时为10秒
			conn.setReadTimeout(10000);
			// 设置请求类型为Get类型
			conn.setRequestMethod("GET");
			// 判断请求Url是否成功
			if (conn.getResponseCode() == 200) {
				in = conn.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				String line;
				StringBuffer sbuffer = new StringBuffer();
				while ((line = reader.readLine()) != null) {
					sbuffer.append(line);
				}
				versionNumber = Integer.parseInt(sbuffer.toString());
			}
		} catch (Exception e) {
			versionNumber = 0;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (conn != null) {
				try {
					conn.disconnect();
				} catch (Exception e) {
				}
			}
		}
		return versionNumber;
	}

	// 下载html压缩包
	private boolean downloadHtmlZip() {
		// Streams the response body into web.zip and reports success only when the bytes received
		// equal the declared length.
		boolean result = false;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		HttpURLConnection httpIn = null;

		// 删除旧的压缩包
		if (this.zipFile.exists()) {
			// Removed first so the file on disk always comes from this attempt.
			this.zipFile.delete();
		}
		try {
			// 获取资源文件
			URL url = new URL("http://service.webapp.example/gethtmlzip.aspx");
			httpIn = (HttpURLConnection) url.openConnection();
			// 设置连接超时为10秒
			httpIn.setConnectTimeout(10000);
			// 设置读取数据超时为20秒
			httpIn.setReadTimeout(20000);
			// 连接到服务器
			httpIn.connect();
			// 获取文件内容长度
			int totalFileSize = httpIn.getContentLength();
			if (totalFileSize <= 0) {
				// When getContentLength reports no size (-1), a custom X-Content-Length header is
				// tried; if neither is positive, nothing is read and the result stays false.
				totalFileSize = httpIn.getHeaderFieldInt("X-Content-Length", -1);
			}

			// receivedSize为已接收，totalFileSize为总文件大小
			if (totalFileSize > 0) {
				bis = new BufferedInputStream(httpIn.getInputStream(), 8192);
				bos = new BufferedOutputStream(new FileOutputStream(this.zipFile), 8192);
				int chunkSize;
				byte[] bytes = new byte[1024];
				int receivedSize = 0;
				while ((chunkSize = bis.read(bytes)) > 0) {
					receivedSize += chunkSize;
					bos.write(bytes, 0, chunkSize);
				}

				// Closed and set to null here so the finally block does not close them a second
				// time; the flush pushes every buffered byte into web.zip before success is
				// reported.
				bis.close();
				bis = null;

				bos.flush();
				bos.close();
				bos = null;

				// E.g. a declared length of 1000 with 1000 bytes read gives true; 900 bytes read
				// gives false and updateAvailable stays false.
				result = (receivedSize == totalFileSize);
			}
		} catch (Exception e) {
			result = false;
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception e) {
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (Exception e) {
				}
			}
			if (httpIn != null) {
				httpIn.disconnect();
			}
		}
		return result;
	}

	// 解压文件
	private static boolean unzip(File zipFile, File outputDirectory) {
		// Returns false at the first entry that fails, leaving the entries already written in
		// place; the output directory is created if missing.
		int lastIndex = 0;
		boolean result = true;
		String zipEntryName;
		File outFile = null;
		ZipFile zipfile = null;
		InputStream zin = null;
		FileOutputStream out = null;

		try {
			// 创建zipFile对象
			zipfile = new ZipFile(zipFile);
			// 文件解压
			Enumeration<?> entries = zipfile.entries();
			ZipEntry zipEntry = null;
			if (!outputDirectory.exists()) {
				outputDirectory.mkdirs();
			}
			while (entries.hasMoreElements()) {
				zipEntry = (ZipEntry) entries.nextElement();
				zipEntryName = zipEntry.getName();
				// Backslash separators become slashes, so entries stored with either form land in
				// subdirectories.
				zipEntryName = zipEntryName.replace('\\', '/');

				zin = null;
				out = null;

				try {
					if (zipEntry.isDirectory()) {
						// 如果目标文件夹存在，跳过创建
						outFile = new File(outputDirectory, zipEntryName);
						// Each entry's canonical path must stay under the output directory; a name
						// such as ../x throws here, and the catch below turns that into a false
						// result for the whole unzip.
						if (!isInsideDirectory(outputDirectory, outFile)) {
							throw new IOException("Invalid zip entry: " + zipEntryName);
						}
						if (outFile.exists()) {
							// continue inside the try still runs the finally block, which has
							// nothing open to close for a directory entry.
							continue;
						}
						// 提前创建压缩文件包含的文件夹
						outFile.mkdirs();
						continue;
					}

					if (!isInsideDirectory(outputDirectory, new File(outputDirectory, zipEntryName))) {
						throw new IOException("Invalid zip entry: " + zipEntryName);
					}

					// Parent folders are created even when the zip has no directory entries for
					// them; e.g. css/app/main.css creates css/app before the file is written.
					lastIndex = zipEntryName.lastIndexOf("/");
					if (lastIndex != -1) {
						outFile = new File(outputDirectory, zipEntryName.substring(0, lastIndex));
						if (!outFile.exists()) {
							// 如果解压项在压缩包二级目录，则提前创建文件夹
							outFile.mkdirs();
						}
					}

					outFile = new File(outputDirectory, zipEntryName);
					zin = zipfile.getInputStream(zipEntry);
					out = new FileOutputStream(outFile);
					int chunkSize;
					byte[] buffer = new byte[1024];
					for (;;) {
						chunkSize = zin.read(buffer);
						if (chunkSize == -1) {
							break;
						}
						out.write(buffer, 0, chunkSize);
					}
					out.flush();
				} catch (Exception e) {
					// Returning inside the catch still runs this finally and then the outer one,
					// so the ZipFile is closed as well.
					return false;
				} finally {
					if (zin != null) {
						try {
							zin.close();
						} catch (IOException e) {
						}
					}
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
						}
					}
				}
			}
		} catch (Exception e) {
			// Reached when the ZipFile cannot be opened or its entry list cannot be read.
			result = false;
		} finally {
			if (zipfile != null) {
				try {
					zipfile.close();
				} catch (IOException e) {
				}
			}
		}
		return result;
	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first. The
	 * separator is appended before the prefix test so a sibling such as appwebhtml2 is not counted
	 * as inside appwebhtml.
	 */
	private static boolean isInsideDirectory(File directory, File file) throws IOException {
		String basePath = directory.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	/**
	 * Deletes depth first, because File.delete fails on a non-empty directory; a null listing is
	 * handled like an empty one.
	 */
	private void deleteRecursively(File file) {
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File[] files = file.listFiles();
				if (files == null || files.length == 0) {
					file.delete();
					return;
				}
				for (File f : files) {
					deleteRecursively(f);
				}
				file.delete();
			}
		}
	}
}

/*
 * Drives MainActivity under Robolectric against a local HTTP server that every http URL reaches
 * through the JVM proxy properties. The tests cover page unpacking and updates, the back key, load
 * errors, QR scans, uploads, clipping and downloads. AsyncTask work runs inline inside the call
 * that starts it, while anything posted to the main looper waits until a test idles it. Any
 * startService call must come before start(), so the activity meets the right version.
 */
package com.weltetor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mining.app.zxing.view.MipcaActivityCapture;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import webservice.WebServiceStub;

// The app's jobs, with the web service's stand-in on this machine behind the JVM's proxy setting.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File site;
	private File files;
	private HttpServer service;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private ShadowWebView web;

	@Before
	public void setUp() throws Exception {
		// Runs each AsyncTask's background work synchronously. onPostExecute and other posted
		// runnables still queue on the paused main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		site = temp.newFolder();
		files = RuntimeEnvironment.getApplication().getFilesDir();
		startService(1);
	}

	@After
	public void tearDown() {
		service.stop(0);
	}

	/**
	 * Replaces the server with one that answers the given version, on a free port because 0 is
	 * passed. The proxy properties make the JVM send every http request, with its full URL, to
	 * that port whatever the host name.
	 */
	private void startService(int version) throws Exception {
		if (service != null) {
			service.stop(0);
		}
		service = WebServiceStub.start(0, version, site);
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(service.getAddress().getPort()));
	}

	private void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		web = shadowOf(activity.webView);
	}

	private String page(String name) {
		return "file://" + files + "/appwebhtml/" + name;
	}

	private ClientSystemJavaScriptInterface clientSystem() {
		return (ClientSystemJavaScriptInterface) web.getJavascriptInterface("clientSystem");
	}

	/**
	 * Answers the activity's latest startActivityForResult with RESULT_OK and the given data, then
	 * idles the main looper so posted work such as callbacks and dialogs runs. It returns the
	 * request so a test can send the same answer again.
	 */
	private IntentForResult answer(Intent data) {
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data);
		shadowOf(Looper.getMainLooper()).idle();
		return started;
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static File write(File file, String text) throws Exception {
		return Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8)).toFile();
	}

	/**
	 * Saves the bitmap as a lossless PNG in a temp file and returns its file: Uri, which
	 * ContentResolver.openInputStream can open.
	 */
	private Uri png(Bitmap bitmap) throws Exception {
		File file = temp.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}

	@Test
	public void startUnpacksBundledPagesAndShowsIndex() {
		start();
		// The bundled pages are unpacked before the first load, and the page gets script plus the
		// clientSystem object.
		assertTrue(new File(files, "appwebhtml/index.html").isFile());
		assertEquals(page("index.html"), web.getLastLoadedUrl());
		assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
		assertNotNull(clientSystem());
	}

	@Test
	public void nextStartShowsLastPageOrIndexWhenItIsGone() {
		start();
		// Pushing page2.html into history before the activity is destroyed makes it the last page,
		// so the next start reopens it.
		web.pushEntryToHistory(page("page2.html"));
		controller.pause().stop().destroy();
		start();
		assertEquals(page("page2.html"), web.getLastLoadedUrl());

		// gone.html is not among the unpacked pages, so the restart falls back to index.html.
		web.pushEntryToHistory(page("gone.html"));
		controller.pause().stop().destroy();
		start();
		assertEquals(page("index.html"), web.getLastLoadedUrl());
	}

	@Test
	public void backKeyCallsBackPageOnLocalPagesAndGoesBackElsewhere() {
		start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		web.pushEntryToHistory(page("index.html"));
		web.pushEntryToHistory(page("page2.html?x=1"));
		// On a local page, even with a query string, back is consumed and handed to the page's
		// BackPage() rather than to WebView history.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("javascript:BackPage();", web.getLastLoadedUrl());

		web.pushEntryToHistory("http://www.webapp.example/page.html");
		// On a remote page, back goes one step back in WebView history, here to the local
		// page2.html?x=1.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(page("page2.html?x=1"), activity.webView.getUrl());
	}

	@Test
	public void loadErrorShowsErrorPage() {
		start();
		web.getWebViewClient().onReceivedError(activity.webView, -2, "offline", "http://www.webapp.example/");
		assertEquals(activity.errorPage, web.getLastLoadData().data);
	}

	@Test
	public void clientSystemGivesDeviceAndVersionAndReloadsPage() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
		start();
		assertEquals("device-7", clientSystem().getDeviceId());
		assertEquals(1, clientSystem().getVersionCode());
		activity.webView.loadUrl("about:blank");
		// The idle lets any load posted to the main looper run before the check.
		clientSystem().reloadPage();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(page("index.html"), web.getLastLoadedUrl());
	}

	@Test
	public void newerServiceVersionReplacesPages() throws Exception {
		// The site holds only a new index.html. Version 2 is above the stored 1, so the whole page
		// folder is replaced: the bundled page2.html is gone and html_version becomes 2.
		write(new File(site, "index.html"), "<p>v2</p>");
		startService(2);
		start();
		assertEquals("<p>v2</p>", read(new File(files, "appwebhtml/index.html")));
		assertFalse(new File(files, "appwebhtml/page2.html").exists());
		assertEquals(2, activity.settings.getInt("html_version", 0));
		assertEquals(page("index.html"), web.getLastLoadedUrl());
	}

	@Test
	public void sameServiceVersionChangesNothing() throws Exception {
		write(new File(site, "index.html"), "<p>v2</p>");
		start();
		// With the same version nothing is downloaded. No web.zip appears, and the bundled
		// index.html, which mentions clientSystem, stays.
		assertTrue(read(new File(files, "appwebhtml/index.html")).contains("clientSystem"));
		assertFalse(new File(files, "web.zip").exists());
		assertEquals(1, activity.settings.getInt("html_version", 0));
	}

	@Test
	public void downloadedZipThatIsNoZipLeavesBundledPages() throws Exception {
		// A web.zip left in the files folder that is not a valid zip is removed at start, and the
		// bundled pages stay.
		write(new File(files, "web.zip"), "not a zip");
		start();
		assertTrue(read(new File(files, "appwebhtml/index.html")).contains("clientSystem"));
		assertFalse(new File(files, "web.zip").exists());
	}

	@Test
	public void qrScanOfServiceLinkOpensItInWebView() throws Exception {
		start();
		clientSystem().scanQrCode();
		IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(MipcaActivityCapture.class.getName(), scan.intent.getComponent().getClassName());
		String link = "http://www.webapp.example/page.html";
		// Draws the link as a 200×200 QR picture pixel by pixel, where index i maps to x = i % 200
		// and y = i / 200. For example, i = 401 is pixel (1, 2).
		BitMatrix code = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 200, 200);
		Bitmap frame = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 200 * 200; i++) {
			frame.setPixel(i % 200, i / 200, code.get(i % 200, i / 200) ? Color.BLACK : Color.WHITE);
		}
		// The activity's scan request, with the picture added as its data, is replayed into
		// MipcaActivityCapture, and that activity's reply goes back to MainActivity.
		Intent camera = new Intent(scan.intent).setData(png(frame));
		MipcaActivityCapture scanner = Robolectric.buildActivity(MipcaActivityCapture.class, camera).setup().get();
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
		// A link on the service's own domain is loaded straight away, with no dialog and no idle
		// needed.
		assertEquals(link, web.getLastLoadedUrl());
	}

	@Test
	public void otherScanTextAsksBeforeOpening() {
		start();
		activity.startQrScan();
		// This text ends with the service's domain but names another host, and the tests expect a
		// confirm dialog rather than a load.
		Intent result = new Intent().putExtra("result", "http://other.example/.webapp.example");
		Intent scan = answer(result).intent;
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(page("index.html"), web.getLastLoadedUrl());

		// Sending the same result again shows a new dialog, and its positive button loads the text
		// exactly as given.
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("http://other.example/.webapp.example", web.getLastLoadedUrl());
	}

	@Test
	public void chosenFileIsUploadedAndPageToldTheAnswer() throws Exception {
		File chosen = write(temp.newFile("note.txt"), "hello");
		start();
		clientSystem().selectFile("one", "two");
		// The picked file is uploaded inline. The server stores it under its own name and replies
		// with the name and byte count, "note.txt 5" for "hello", which the page receives after
		// the two values.
		answer(new Intent().setData(Uri.fromFile(chosen)));
		assertEquals("hello", read(new File(site, "note.txt")));
		assertEquals("javascript:UploadCallback(\"one\",\"two\",\"note.txt 5\");", web.getLastLoadedUrl());
	}

	@Test
	public void emptyFileIsRefusedWithSizeDialog() throws Exception {
		File chosen = temp.newFile("empty.txt");
		start();
		activity.openFilePicker("one", "two", false);
		// A 0-byte file is refused: a dialog shows the upload_file_size text, and nothing reaches
		// the server.
		answer(new Intent().setData(Uri.fromFile(chosen)));
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(activity.getString(R.string.upload_file_size), message.getText().toString());
		assertFalse(new File(site, "empty.txt").exists());
	}

	@Test
	public void chosenPictureIsClippedToSquareAndUploaded() throws Exception {
		Bitmap picture = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		start();
		clientSystem().selectImage("one", "two");
		// Picking an image starts ClipImageActivity instead of uploading at once.
		answer(new Intent().setData(png(picture)));
		IntentForResult clip = shadowOf(activity).getNextStartedActivityForResult();
		ClipImageActivity clipper = Robolectric.buildActivity(ClipImageActivity.class, clip.intent).setup().get();
		clipper.findViewById(R.id.clipOk).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(clipper).getResultCode());
		File clipped = new File(files, UploadFiles.defaultName);
		Bitmap saved = BitmapFactory.decodeFile(clipped.getPath());
		assertEquals(20, saved.getWidth());
		assertEquals(20, saved.getHeight());

		// The clipper's OK answer, which carries no data, makes the activity upload
		// files/upload.jpg once the looper is idled. The server's copy must match byte for byte.
		shadowOf(activity).receiveResult(clip.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(Files.readAllBytes(clipped.toPath()), Files.readAllBytes(new File(site, UploadFiles.defaultName).toPath()));
	}

	@Test
	public void downloadSavesFileAndSaysWhere() throws Exception {
		write(new File(site, "notes.txt"), "some notes");
		start();
		// The name notes.txt comes from the URL, and the idle runs onPostExecute, which shows the
		// toast.
		web.getDownloadListener().onDownloadStart("http://service.webapp.example/notes.txt", "", null, "text/plain", 10);
		shadowOf(Looper.getMainLooper()).idle();
		File saved = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
		assertEquals("some notes", read(saved));
		assertEquals(activity.getString(R.string.download_saved, saved.getPath()), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadOfMissingFileSaysItFailed() {
		start();
		// The server answers 404 for a missing file, so no file is kept and the failure toast
		// appears after the idle.
		web.getDownloadListener().onDownloadStart("http://service.webapp.example/missing.txt", "", null, "text/plain", 10);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.download_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "missing.txt").exists());
	}
}

/*
 * Stand-in for the outside camera scanner com.mining.app.zxing.view.MipcaActivityCapture, which is not served.
 * Its camera frame is the picture whose Uri is the intent's data: the QR code in it is decoded with ZXing and
 * returned as the "result" extra with RESULT_OK, or RESULT_CANCELED when there is no picture or no code.
 */
package com.mining.app.zxing.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;

public class MipcaActivityCapture extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		try (InputStream in = getContentResolver().openInputStream(getIntent().getData())) {
			Bitmap frame = BitmapFactory.decodeStream(in);
			int width = frame.getWidth();
			int height = frame.getHeight();
			int[] pixels = new int[width * height];
			frame.getPixels(pixels, 0, width, 0, 0, width, height);
			BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
			setResult(RESULT_OK, new Intent().putExtra("result", new QRCodeReader().decode(image).getText()));
		} catch (Exception e) {
			// no frame, or no code in it
		}
		finish();
	}
}

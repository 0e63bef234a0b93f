/*
 * Crops the picture named by the image_uri extra to its largest centred square and, when OK is
 * pressed, writes it as JPEG at quality 90 into the app's files folder. If the picture can't be
 * opened or decoded, the activity finishes at once with the default cancelled result.
 */
package com.weltetor.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

// 将图片裁剪为居中的正方形，确定后保存为files/<UploadFiles.defaultName>
public class ClipImageActivity extends BaseActivity {

	public static final String EXTRA_IMAGE_URI = "image_uri";

	private Bitmap clipped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_clip_image);

		Bitmap picture = null;
		Uri imageUri = Uri.parse(getIntent().getStringExtra(EXTRA_IMAGE_URI));
		try (InputStream in = getContentResolver().openInputStream(imageUri)) {
			picture = BitmapFactory.decodeStream(in);
		} catch (Exception e) {
		}
		if (picture == null) {
			finish();
			return;
		}
		int size = Math.min(picture.getWidth(), picture.getHeight());
		// Example: a 40×20 picture gives size 20, left 10 and top 0. With an odd surplus such as
		// 41×20, integer division leaves the extra column on the right.
		this.clipped = Bitmap.createBitmap(picture, (picture.getWidth() - size) / 2, (picture.getHeight() - size) / 2, size, size);
		((ImageView) findViewById(R.id.clipImage)).setImageBitmap(this.clipped);
		findViewById(R.id.clipOk).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveClippedImage();
			}
		});
	}

	private void saveClippedImage() {
		try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), UploadFiles.defaultName))) {
			this.clipped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// RESULT_OK follows only a write that threw nothing. A failed write still finishes the
			// activity, leaving the result cancelled.
			setResult(RESULT_OK);
		} catch (Exception e) {
		}
		finish();
	}
}

/*
 * Loads the image behind IMAGE_URI, cuts it by the "scale" ratio and shows the cut in crop_image.
 * Only a crop_ok click sets RESULT_OK; back, or the early finish on an unreadable image, leaves
 * the default RESULT_CANCELED with no data.
 */
package com.dalvetor.kuosanyun.activitys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.dalvetor.kuosanyun.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Cuts the largest centred part of the image at IMAGE_URI whose height is its width times
 * "scale", and hands its PNG bytes back as "bitmap" on confirm.
 */
public class KSYCropPhotoActivity extends Activity {
	private Bitmap cropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ksy_crop_photo);
		Uri uri = getIntent().getParcelableExtra(EditTopAdActivity.IMAGE_URI);
		// Float.parseFloat throws when the "scale" extra is absent.
		float scale = Float.parseFloat(getIntent().getStringExtra("scale"));
		Bitmap source;
		try {
			InputStream in = getContentResolver().openInputStream(uri);
			source = BitmapFactory.decodeStream(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			source = null;
		}
		// decodeStream gives null for data it cannot decode; the screen then closes with no
		// result.
		if (source == null) {
			finish();
			return;
		}
		int width = source.getWidth();
		// Full width is tried first; if that makes the cut too tall, full height is used instead.
		// A 700x700 image at scale 0.142857 gives height round(99.99)=100, so the cut is 700x100
		// taken from y=300.
		int height = Math.round(width * scale);
		if (height > source.getHeight()) {
			height = source.getHeight();
			width = Math.round(height / scale);
		}
		cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
				(source.getHeight() - height) / 2, width, height);
		// The bytes go back in an Intent, so a large photo is cut down to the 980 pixels that the
		// editor keeps.
		if (width > 980) {
			cropped = Bitmap.createScaledBitmap(cropped, 980, Math.round(980 * scale), true);
		}
		((ImageView) findViewById(R.id.crop_image)).setImageBitmap(cropped);
		findViewById(R.id.crop_ok).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
				setResult(RESULT_OK, new Intent().putExtra("bitmap", out.toByteArray()));
				finish();
			}
		});
	}
}

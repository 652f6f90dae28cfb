/*
 * Robolectric tests run EditTopAdActivity against AdServer, which is reseeded before each test.
 * User "u1" is set in default preferences, so loads and saves touch the "u1" entry of
 * AdServer.ads. Each test opens the app from its launcher intent and waits for the server detail
 * and the banner. It then drives the views directly and idles the main looper for asynchronous
 * answers.
 */
package com.dalvetor.kuosanyun.activitys;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.dalvetor.kuosanyun.R;
import com.dalvetor.kuosanyun.common.MyApplication;

import adservice.AdServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditTopAdActivityTest {

	@Before
	public void setUp() throws Exception {
		// Reseeding here keeps one test's saved changes out of the next; the server itself starts
		// only once per JVM.
		AdServer.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("userId", "u1").commit();
	}

	static void await(Callable<Boolean> done) throws Exception {
		// Polls every 20 ms for up to 10 s, idling the main looper each round so that posted
		// callbacks such as server answers and image loads can run before the next check.
		for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Opens the launcher from the manifest, as the app starts, and waits for the ad and its banner. */
	static EditTopAdActivity open() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.dalvetor.kuosanyun");
		// The cast fails if the manifest's launcher is not EditTopAdActivity.
		EditTopAdActivity activity = (EditTopAdActivity) Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// ad_id arrives with the detail answer and the drawable with the banner, so both must be
		// present before any field is checked.
		await(() -> activity.ad_id != null && activity.image_tonglantu.getDrawable() != null);
		return activity;
	}

	@Test
	public void opensFilledByServer() throws Exception {
		EditTopAdActivity activity = open();
		assertTrue(activity.getApplication() instanceof MyApplication);
		assertEquals("Spring sale", activity.edit.getText().toString());
		assertEquals("http://shop.example/u1", activity.edt_link.getText().toString());
		assertTrue(activity.toggle.isChecked());
		// Expected as the server's base URL plus /media/seed.png, the image AdServer serves from
		// its seed.
		assertEquals("https://api.m.adservice.example/media/seed.png", activity.ad_imag);
		System.out.println("Editor shows: " + activity.edit.getText() + " | " + activity.edt_link.getText()
				+ " | " + (activity.toggle.isChecked() ? "on" : "off") + " | banner " + activity.ad_imag);
	}

	@Test
	public void switchingOnNeedsDescription() throws Exception {
		EditTopAdActivity activity = open();
		activity.toggle.setChecked(false);
		activity.edit.setText("  ");
		activity.toggle.setChecked(true);
		assertEquals("文本框不能为空", ShadowToast.getTextOfLatestToast());
		// A refused switch puts the toggle back off and leaves drop_status at 1; an accepted
		// switch sets it to 2.
		assertFalse(activity.toggle.isChecked());
		assertEquals(1, (int) activity.drop_status);
		activity.edit.setText("New");
		activity.toggle.setChecked(true);
		assertEquals(2, (int) activity.drop_status);
	}

	@Test
	public void saveStoresOnServerAndCloses() throws Exception {
		EditTopAdActivity activity = open();
		activity.edit.setText("Winter sale");
		activity.edt_link.setText("http://shop.example/winter");
		activity.toggle.setChecked(false);
		activity.findViewById(R.id.save_ad).performClick();
		await(activity::isFinishing);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		JSONObject ad = AdServer.ads.get("u1");
		assertEquals("Winter sale", ad.getString("ad_desc"));
		assertEquals("http://shop.example/winter", ad.getString("ad_url"));
		// The toggle was off before saving, so the stored status is 1.
		assertEquals(1, ad.getInt("ad_status"));
		// An unchanged banner goes back as its full URL and is kept as sent, since the server
		// rewrites only data URIs.
		assertEquals("https://api.m.adservice.example/media/seed.png", ad.getString("ad_img"));
	}

	@Test
	public void refusedSaveLeavesScreenOpen() throws Exception {
		EditTopAdActivity activity = open();
		// An ad_id the server does not hold makes it answer status 404 and change nothing.
		activity.ad_id = "8";
		activity.findViewById(R.id.save_ad).performClick();
		// There is no finish to wait for, so the looper is idled for a fixed 2 s before checking
		// that the screen stays open.
		for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(activity.isFinishing());
		assertEquals("Spring sale", AdServer.ads.get("u1").getString("ad_desc"));
	}

	@Test
	public void backCloses() throws Exception {
		EditTopAdActivity activity = open();
		activity.findViewById(R.id.btn_back).performClick();
		assertTrue(activity.isFinishing());
	}

	static Uri writeImage(File file, int width, int height) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}

	static Intent pick(EditTopAdActivity activity, int item) {
		// Tapping the banner opens a list dialog: item 0 is the camera and item 1, "相册", is the
		// gallery.
		activity.image_tonglantu.performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("相册", menu.getListView().getAdapter().getItem(1));
		shadowOf(menu).clickOnItem(item);
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	@Test
	public void galleryCropAndSaveKeepsNewBanner() throws Exception {
		EditTopAdActivity activity = open();
		Intent chooser = pick(activity, 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/*", gallery.getType());
		Uri picked = writeImage(new File(activity.getCacheDir(), "picked.png"), 700, 700);
		// Feeds the written file back as the gallery's result, which sends the editor on to the
		// crop page.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(KSYCropPhotoActivity.class.getName(), crop.getComponent().getClassName());
		assertEquals(picked, crop.getParcelableExtra(EditTopAdActivity.IMAGE_URI));
		assertEquals(3, crop.getIntExtra("type", 0));
		assertEquals("0.142857", crop.getStringExtra("scale"));

		KSYCropPhotoActivity cropPage = Robolectric.buildActivity(KSYCropPhotoActivity.class, crop).setup().get();
		cropPage.findViewById(R.id.crop_ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(cropPage).getResultCode());
		Intent result = shadowOf(cropPage).getResultIntent();
		byte[] bytes = result.getByteArrayExtra("bitmap");
		Bitmap cut = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// A width of 700 at scale 0.142857 gives round(99.99)=100 high, and 700 is under 980, so
		// no scaling is applied.
		assertEquals(700, cut.getWidth());
		assertEquals(100, cut.getHeight());
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, result);
		assertTrue(activity.base64.startsWith("data:image/png;base64,"));

		activity.findViewById(R.id.save_ad).performClick();
		await(activity::isFinishing);
		String kept = AdServer.ads.get("u1").getString("ad_img");
		// The server names a kept upload /media/u1-N.png, with N the count of images it holds;
		// with only the seed image present, that is /media/u1-1.png.
		assertTrue(kept, kept.matches("/media/u1-\\d+\\.png"));
		// A fresh open, with no reseed in between, must load the new path with the base URL in
		// front.
		assertEquals("https://api.m.adservice.example" + kept, open().ad_imag);
	}

	@Test
	public void cameraPhotoOpensCrop() throws Exception {
		EditTopAdActivity activity = open();
		Intent camera = pick(activity, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The editor fixes the output URI before starting the camera. No camera runs here, so the
		// test writes a 70x10 image there itself and returns null data.
		assertEquals(activity.mCameraImageUri, output);
		writeImage(new File(output.getPath()), 70, 10);
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(output, crop.getParcelableExtra(EditTopAdActivity.IMAGE_URI));
	}

	@Test
	public void cropLeftWithoutConfirmChangesNothing() throws Exception {
		EditTopAdActivity activity = open();
		Intent crop = new Intent(activity, KSYCropPhotoActivity.class)
				.putExtra(EditTopAdActivity.IMAGE_URI, writeImage(new File(activity.getCacheDir(), "p.png"), 70, 70))
				.putExtra("scale", "0.142857");
		KSYCropPhotoActivity cropPage = Robolectric.buildActivity(KSYCropPhotoActivity.class, crop).setup().get();
		// Back leaves the default RESULT_CANCELED and no intent; the editor must take that without
		// touching base64.
		cropPage.onBackPressed();
		assertTrue(cropPage.isFinishing());
		activity.onActivityResult(EditTopAdActivity.REQ_CODE_CROPPhOTO, shadowOf(cropPage).getResultCode(),
				shadowOf(cropPage).getResultIntent());
		assertEquals("", activity.base64);
	}
}

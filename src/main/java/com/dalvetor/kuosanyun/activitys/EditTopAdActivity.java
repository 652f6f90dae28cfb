/*
 * Lets the user edit their top banner ad. onCreate reads the stored user id, binds the views and
 * starts getTopAd, whose asynchronous callback fills the text, link, toggle and image and stores
 * ad_id, drop_status and ad_imag. A photo picked from the camera or gallery goes through
 * readLocalImage to KSYCropPhotoActivity. The crop result comes back to onActivityResult as PNG
 * bytes, which are thumbnailed and kept in base64. The toggle listener and getTopAd both write
 * drop_status, and saveAd posts whatever these fields hold when save is tapped; a JSON status of
 * 200 ends the activity with RESULT_OK.
 */
package com.dalvetor.kuosanyun.activitys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dalvetor.kuosanyun.R;
import com.dalvetor.kuosanyun.common.MyApplication;
import com.dalvetor.kuosanyun.util.showImage;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class EditTopAdActivity extends Activity implements View.OnClickListener {
	public Context context;
	private String domain;
	/**
	 * 打开系统相机的请求码
	 */
	public static final int REQ_CODE_CAMERA = 203;
	/**
	 * 拍照时，用于保存拍照后照片的URI
	 */
	public Uri mCameraImageUri;
	/**
	 * 相册的图片文件夹路径
	 */
	public static final String IMAGE_SAVE = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
			+ "/Camera";
	/**
	 * 打开系统图库的请求码
	 */
	public static final int REQ_CODE_GALLERY = 201;

	private String uid;

	EditText edit;
	EditText edt_link;
	ImageView image_tonglantu;
	private Button button;
	ToggleButton toggle;
	private RelativeLayout back;
	private RelativeLayout save_ad;

	/**
	 * ad_id, drop_status and ad_imag stay null until the getTopAd success callback fills them, and
	 * saveAd sends whatever they hold at that moment.
	 */
	String ad_id;
	String ad_desc;
	/**
	 * Is 2 while the toggle is on with non-blank text and 1 when it is off, as set by the toggle
	 * listener; getTopAd also copies it from the server's ad_status.
	 */
	Integer drop_status;
	/**
	 * Full image address built in getTopAd; saveAd sends it in place of base64 when no new image
	 * was cropped.
	 */
	String ad_imag;

	String original_url;

	public static final int REQ_CODE_PHOTO_CROP = 102;// 用于剪裁的请求码
	// 图片的URI的key
	public static final String IMAGE_URI = "iamge_uri";

	/**
	 * 打开裁剪页面的请求码
	 */
	public static final int REQ_CODE_CROPPhOTO = 204;

	/**
	 * 0.142857 is 140 / 980, the height-to-width ratio of the 980×140 thumbnail made in
	 * onActivityResult. It is handed to the crop page as the "scale" extra.
	 */
	private String proportion = "0.142857";

	/**
	 * Empty until a crop result arrives, then a "data:image/png;base64," prefix followed by the
	 * encoded PNG. saveAd tests for length 0 to decide whether to fall back to ad_imag.
	 */
	public String base64 = "";
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_top_ad);
		SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        // A missing key gives an empty uid, which getTopAd and saveAd still send.
        uid = preferences.getString("userId", "");

		// init has to run before initview and before any request callback, because both use the
		// view fields it assigns.
		init();
		initview();
		// The request is asynchronous, so this returns at once and the success callback runs later
		// on the main thread.
		getTopAd();

		original_url = MyApplication.getInstance().getUrl();

		this.domain = MyApplication.getDomain();
		ImageLoader.getInstance().init(
				ImageLoaderConfiguration.createDefault(this));

		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// Switching on is accepted only when the description has non-blank text; otherwise
				// a toast is shown and the toggle is forced back off.
				if (isChecked == true) {
					ad_desc = edit.getText().toString();
					if (ad_desc.trim().length() != 0) {
						drop_status = 2;
					} else {
						Toast toast = Toast.makeText(EditTopAdActivity.this,
								"文本框不能为空", Toast.LENGTH_SHORT);
						toast.show();
						toggle.setTextOff("关闭");
						// setChecked(false) fires this listener again with isChecked false, which
						// also sets drop_status to 1.
						toggle.setChecked(false);
						drop_status = 1;
					}
				} else {
					drop_status = 1;

				}
			}
		});
	}

	private void init() {
		toggle = (ToggleButton) findViewById(R.id.top_toggle);
		back = (RelativeLayout) findViewById(R.id.btn_back);
		edit = (EditText) findViewById(R.id.edt_desc);
		edt_link = (EditText) findViewById(R.id.edt_link);
		image_tonglantu = (ImageView) findViewById(R.id.image_tonglantu);
		button = (Button) findViewById(R.id.button);
		save_ad = (RelativeLayout) findViewById(R.id.save_ad);
	}

	private void initview() {

		back.setOnClickListener(this);
		image_tonglantu.setOnClickListener(this);
		button.setOnClickListener(this);
		save_ad.setOnClickListener(this);
	}

	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.save_ad:
			saveAd();
			break;

		// The banner image and the button both open the same camera/gallery menu.
		case R.id.image_tonglantu:
			showPostMenu();
			break;
		case R.id.button:
			showPostMenu();
			break;
		default:
			break;
		}
	}

	/**
	 * 点击相机按钮，弹出相册或相机供选取
	 */
	public void showPostMenu() {
		new AlertDialog.Builder(EditTopAdActivity.this)
				.setItems(new String[] { "拍照", "相册" },
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int which) {
								// Item 0 is "拍照" (camera) and item 1 is "相册" (gallery), in the
								// order of the array above.
								if (which == 0) {
									// 使用相机拍摄照片
									Intent cameraIntent = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									// The camera writes the photo to this file, named from the
									// current time to the second, under DCIM/Camera. The URI is
									// kept in the field because onActivityResult reads it from
									// here rather than from the returned Intent.
									mCameraImageUri = Uri
											.fromFile(new File(
													IMAGE_SAVE,
													new SimpleDateFormat(
															"yyyyMMdd-HHmmss")
															.format(new Date())
															+ ".jpg"));
									cameraIntent.putExtra(
											MediaStore.EXTRA_OUTPUT,
											mCameraImageUri);
									Log.d("IMG", "mCameraImageUri:"
											+ mCameraImageUri);
									startActivityForResult(cameraIntent,
											REQ_CODE_CAMERA);
								} else {
									// 打开系统图库选取图片
									Intent galleryIntent = new Intent();
									galleryIntent.setType("image/*");
									// The URI of the chosen image comes back in data.getData()
									// under REQ_CODE_GALLERY.
									galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
									startActivityForResult(
											Intent.createChooser(galleryIntent,
													"选择照片"),
											REQ_CODE_GALLERY);
								}
							}
						}).show();
	}

	/*
	 * 对应三个结果处理
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e("QRCodeFragment", "requestCode:" + requestCode);
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("CardAd", "onActivityResult ");
		// The crop result is handled before the resultCode check, so it runs for any resultCode
		// that brings an Intent. Leaving the crop page without confirming brings none.
		if (requestCode == REQ_CODE_CROPPhOTO && data != null) {
			Log.e("REQ_CODE_CROPPhOTO", "REQ_CODE_CROPPhOTO");
			byte[] b = data.getByteArrayExtra("bitmap");
			if (b != null) {
				Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
				if (bitmap != null) {
					image_tonglantu.setImageBitmap(bitmap);
					// extractThumbnail scales and center-crops to exactly 980×140, so an image of
					// any other ratio loses its edges. The view shows the full bitmap, while the
					// thumbnail is what gets encoded.
					Bitmap bit = ThumbnailUtils.extractThumbnail(bitmap, 980,
							140);
					// Logs the size of the full decoded bitmap, not of the thumbnail.
					Log.d("size:", getBitmapsize(bitmap) + "");
					base64 = bitmapToBase64(bit);
					// The prefix turns the encoded bytes into a data URI string.
					base64 = "data:image/png;base64,"+base64;
					Log.d("base64", "base64:" + base64);

				}
			}

		}

		// Camera and gallery results continue only on RESULT_OK. Both pass through readLocalImage,
		// so a picked image reaches base64 only after a second round trip through the crop page.
		if (resultCode != RESULT_OK) {
			return;
		}
		// 有了剪裁功能后还是都先读取出来

		if (requestCode == REQ_CODE_GALLERY) {
			// 读取相册图片
			Uri originalUri = data.getData();
			if (null != originalUri) {
				readLocalImage(originalUri);
			}
		} else if (requestCode == REQ_CODE_CAMERA) {
			// 拍照
			Log.d("CardAd", "mCameraImageUri:" + mCameraImageUri);
			// Uses the URI stored in showPostMenu when the camera was launched.
			readLocalImage(mCameraImageUri);
		}
	}

	/**
	 * Pixel buffer size, computed as row stride times height. For example, a 980×140 ARGB_8888
	 * bitmap has 3920-byte rows, and 3920 × 140 = 548,800. The product is computed in int before
	 * widening to long.
	 */
	public long getBitmapsize(Bitmap bitmap) {
		int bytesize = bitmap.getRowBytes() * bitmap.getHeight();
		return bytesize;
	}

	/**
	 * Returns null when the bitmap is null or writing fails. PNG is lossless, so the quality value
	 * 100 has no effect, and Base64.DEFAULT inserts line breaks into the output.
	 */
	public static String bitmapToBase64(Bitmap bitmap) {

		String result = null;
		ByteArrayOutputStream baos = null;
		try {
			if (bitmap != null) {
				baos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

				baos.flush();
				baos.close();

				// toByteArray still works after close, because closing a ByteArrayOutputStream has
				// no effect; the same holds for the second close in finally.
				byte[] bitmapBytes = baos.toByteArray();
				result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (baos != null) {
					baos.flush();
					baos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 读取本地图片
	 * 
	 * @param originalUri
	 *            图片Uri
	 */
	private void readLocalImage(Uri originalUri) {
		if (null != originalUri) {
			// 直接剪切图片
			Intent cropIntent = new Intent(this, KSYCropPhotoActivity.class);
			cropIntent.putExtra(IMAGE_URI, originalUri);
			// 裁剪类型，由裁剪页面区分
			cropIntent.putExtra("type", 3);
			cropIntent.putExtra("scale", proportion);
			// The crop page answers under REQ_CODE_CROPPhOTO, which is handled at the top of
			// onActivityResult.
			startActivityForResult(cropIntent, REQ_CODE_CROPPhOTO);
		}
	}


	public void saveAd() {
		AsyncHttpClient myClient = new AsyncHttpClient();

		String url = "https://api.m.adservice.example/api/ad/top_update/";
		RequestParams myParams = new RequestParams();
		myParams.put("uid", uid);
		myParams.put("ad_id", ad_id);
		myParams.put("link_to", edt_link.getText());

		Log.i("ad_desc---", "" + edit.getText());
		Log.i("drop_status---", "" + drop_status);

		// The description is read from the EditText at save time, not from ad_desc.
		myParams.put("description", "" + edit.getText());
		myParams.put("drop_status", drop_status);

		// When nothing was cropped, base64 takes ad_imag, or stays empty if getTopAd never set it.
		// Once assigned, base64 is no longer empty, so a later save in the same activity reuses
		// it.
		if (base64.length()==0) {
			if (ad_imag == null || ad_imag.length()==0) {
				base64 = "";

			} else {
				base64 = ad_imag;

			}
		}

		myParams.put("img", base64);

		myClient.post(url, myParams, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String response = new String(responseBody);
				JSONObject jsonobj;
				try {
					jsonobj = new JSONObject(response);
					// Only status 200 closes the screen; any other status, or unparsable JSON,
					// leaves it open with no message.
					Integer code = jsonobj.getInt("status");// 200，提交成功
					if (code == 200) {
						Intent data = getIntent();
						Toast toast = Toast.makeText(EditTopAdActivity.this,
								"保存成功", Toast.LENGTH_SHORT);
						toast.show();
						// Hands the launching Intent back unchanged, together with RESULT_OK.
						setResult(RESULT_OK, data);
						finish();

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			/**
			 * 发送 http 请求网络失败时的回调
			 * */
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				error.printStackTrace();
				Toast toast = Toast.makeText(EditTopAdActivity.this,
						"保存失败", Toast.LENGTH_SHORT);
				toast.show();

			}

		});
	}

	public void getTopAd() {
		AsyncHttpClient client = new AsyncHttpClient();
		String url = "https://api.m.adservice.example/api/user/top_ad_detail/";
		RequestParams param = new RequestParams();
		param.put("uid", uid);
		client.get(url, param, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				String response = new String(responseBody);
				try {
					JSONObject jsonobject = new JSONObject(response);
					int status = jsonobject.getInt("status");
					if (status == 200) {
						String msg = jsonobject.getString("msg");// msg里面的数据
						// The msg field is itself a JSON string, so it is parsed a second time.
						JSONObject obj = new JSONObject(msg);

						Log.i("edit---", obj.getString("ad_desc"));
						// The text is set before the toggle, so the change listener fired by
						// setChecked(true) finds non-blank text.
						edit.setText(obj.getString("ad_desc"));
						if (obj.getInt("ad_status") != 2) {
							toggle.setTextOff("关闭");
							toggle.setChecked(false);
						} else {
							toggle.setTextOn("开启");
							toggle.setChecked(true);

						}

						edt_link.setText(obj.getString("ad_url"));
						String show_image = obj.getString("ad_img");
						// Paths without "http" are treated as relative, and original_url is put in
						// front of them.
						if (show_image.contains("http")) {

						} else {
							show_image = original_url + show_image;
						}
						showImage.top_show(show_image, image_tonglantu);
						ad_id = obj.getString("ad_id");
						// Overwrites whatever the toggle listener set while setChecked ran above.
						drop_status = obj.getInt("ad_status");
						Log.i("ad_desc1---", obj.getString("ad_desc"));
						Log.i("drop_status1---",
								"" + drop_status);
						ad_desc = obj.getString("ad_desc");
						ad_imag = show_image;

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			/**
			 * 发送 http 请求网络失败时的回调
			 * */
			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// A network failure is only logged; ad_id, drop_status and ad_imag stay as they
				// were.
				error.printStackTrace();

			}

		});
	}


}

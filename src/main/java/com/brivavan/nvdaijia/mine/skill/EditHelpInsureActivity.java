/*
 * Lets the user view and resubmit a help-insure application. On start it posts to HelpInsure/Get,
 * and the tag 1 reply fills the ID number, phone, address, audit message and both ID card images.
 * Tapping either card row offers gallery or camera; the image is scaled to 480 px wide, saved as
 * head2.jpg in the app's files directory and passed to the shared UploadUtil. UploadUtil's
 * callbacks are relayed through handler, which stores the returned server path for the side
 * recorded in uploadingTag. submit checks every field, posts them with both stored paths to
 * HelpInsure/Edit, and the tag 2 reply closes the screen.
 */
package com.brivavan.nvdaijia.mine.skill;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.common.UploadImg.UploadUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EditHelpInsureActivity extends BaseActivity implements
		UploadUtil.OnUploadProcessListener {
	/** 去上传文件 */
	protected static final int TO_UPLOAD_FILE = 1;
	/** 上传文件响应 */
	protected static final int UPLOAD_FILE_DONE = 2;// 上传文件响应
	/** 选择照片 */
	public final static int TO_SELECT_PHOTO = 3;
	/** 上传初始化 */
	private static final int UPLOAD_INIT_PROCESS = 4;
	/** 上传中 */
	private static final int UPLOAD_IN_PROCESS = 5;

	TextView tv_status;

	EditText et_idcard, et_address, et_phone;
	LinearLayout ll_idcard_front, ll_idcard_back;
	ImageView iv_idcard_front, iv_idcard_back;
	Button btn_apply;

	/**
	 * Server paths of the two card images. They are filled by the HelpInsure/Get reply or by a
	 * successful upload, and submit refuses to send while either is empty.
	 */
	String idcard_front = "";
	String idcard_back = "";
	/**
	 * Tells which card the next picked image belongs to. It is set when a card row is tapped and
	 * copied to uploadingTag when that image's upload starts.
	 */
	String uploadTag = "";
	/** The card side of the upload that handler is waiting for. */
	String uploadingTag = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_help_insure);

		// Views are bound before listeners are attached and before base_set_mothod issues get(),
		// because the reply writes into these views.
		bind_var();
		bind_event();
		base_set_mothod();
	}

	private void bind_var() {
		tv_status = (TextView) findViewById(R.id.tv_status);

		et_idcard = (EditText) findViewById(R.id.et_idcard);
		et_address = (EditText) findViewById(R.id.et_address);
		et_phone = (EditText) findViewById(R.id.et_phone);

		ll_idcard_front = (LinearLayout) findViewById(R.id.ll_idcard_front);
		ll_idcard_back = (LinearLayout) findViewById(R.id.ll_idcard_back);
		iv_idcard_front = (ImageView) findViewById(R.id.iv_idcard_front);
		iv_idcard_back = (ImageView) findViewById(R.id.iv_idcard_back);
		btn_apply = (Button) findViewById(R.id.btn_apply);
	}

	private void bind_event() {
		ll_idcard_front.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Set before the dialog opens, so the image picked from it is attributed to the
				// front side when uploadImg copies this tag to uploadingTag.
				uploadTag = "idcard_front";

				CharSequence[] items = {
						getResources().getString(R.string.ziliao_photo),
						getResources().getString(R.string.ziliao_camera) };
				new AlertDialog.Builder(mContext)
						.setTitle(
								getResources().getString(
										R.string.ziliao_img_from))
						.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								// Item 1 is the second entry, the camera string. The camera writes
								// straight to files/head.jpg through a FileProvider content URI,
								// so onActivityResult reads the shot from that path rather than
								// from the returned Intent. The authority must match a
								// FileProvider declared for this package whose paths cover the
								// files directory, or getUriForFile throws.
								if (item == 1) {
									Intent getImageByCamera = new Intent(
											"android.media.action.IMAGE_CAPTURE");
									String path = getFilesDir().getAbsolutePath()
											+ "/head.jpg";
									getImageByCamera
											.putExtra(
													MediaStore.EXTRA_OUTPUT,
													FileProvider
															.getUriForFile(
																	mContext,
																	getPackageName()
																			+ ".FILE_PROVIDER_PATHS",
																	new File(
																			path)));
									startActivityForResult(getImageByCamera, 2);
								} else {
									// Any other item opens the gallery picker, whose result
									// returns under request code 1 with the picked image's URI as
									// the Intent data.
									Intent getImage = new Intent(
											Intent.ACTION_PICK,
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									getImage.setType("image/*");
									startActivityForResult(
											Intent.createChooser(getImage,
													"选择图片"), 1);
								}
							}
						})
						.setNegativeButton(
								getResources()
										.getString(R.string.label_cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
								}).create().show();
			}
		});
		ll_idcard_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Same flow as the front row. Only this tag differs, so the picked image is
				// applied to the back side.
				uploadTag = "idcard_back";

				CharSequence[] items = {
						getResources().getString(R.string.ziliao_photo),
						getResources().getString(R.string.ziliao_camera) };
				new AlertDialog.Builder(mContext)
						.setTitle(
								getResources().getString(
										R.string.ziliao_img_from))
						.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								if (item == 1) {
									Intent getImageByCamera = new Intent(
											"android.media.action.IMAGE_CAPTURE");
									String path = getFilesDir().getAbsolutePath()
											+ "/head.jpg";
									getImageByCamera
											.putExtra(
													MediaStore.EXTRA_OUTPUT,
													FileProvider
															.getUriForFile(
																	mContext,
																	getPackageName()
																			+ ".FILE_PROVIDER_PATHS",
																	new File(
																			path)));
									startActivityForResult(getImageByCamera, 2);
								} else {
									Intent getImage = new Intent(
											Intent.ACTION_PICK,
											MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									getImage.setType("image/*");
									startActivityForResult(
											Intent.createChooser(getImage,
													"选择图片"), 1);
								}
							}
						})
						.setNegativeButton(
								getResources()
										.getString(R.string.label_cancel),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.cancel();
									}
								}).create().show();
			}
		});

		btn_apply.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void base_set_mothod() {
		set_ib_back();
		// get() is issued here, once the views and listeners exist, so the stored application
		// fills the form when its reply arrives.
		set_title("申请做保险");

		get();
	}

	/*
	 * 处理相册或相机返回的图片并上传
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Either branch below leaves filepath naming head2.jpg. It stays empty when the result is
		// cancelled, when another request code arrives, when the gallery returns no URI, or when
		// reading the gallery image throws, and then nothing is uploaded.
		String filepath = "";
		Log.e("requestCode", requestCode + "");
		Log.e("resultCode", resultCode + "");
		Log.e("data", "" + data);
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			if (data.getData() != null) {
				// 打开相册
				Uri uri = null;
				Bitmap bm = null;
				uri = data.getData();
				try {
					bm = MediaStore.Images.Media.getBitmap(
							this.getContentResolver(), uri);
					// A gallery image is scaled like a camera shot and saved over the app-private
					// head2.jpg, so each pick replaces the previous file.
					Bitmap thumbBmp = ResizeBitmap(bm, 480);
					File file = new File(getFilesDir().getAbsolutePath()
							+ "/head2.jpg");
					FileOutputStream fos = new FileOutputStream(file);
					// JPEG quality 50, on the 0 to 100 scale, keeps the uploaded file small.
					thumbBmp.compress(Bitmap.CompressFormat.JPEG, 50, fos);
					fos.flush();
					fos.close();
					filepath = file.getPath();
					Log.e("file:", filepath);
				} catch (Exception e) {
					e.printStackTrace();
					show_msg("图片读取失败");
				}

			}
		}
		if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
			// 打开相机
			String path = getFilesDir().getAbsolutePath() + "/head.jpg";

			File picture = new File(path);
			Bitmap bmp = BitmapFactory.decodeFile(picture.getAbsolutePath());
			Bitmap thumbBmp = ResizeBitmap(bmp, 480);
			// The scaled copy goes to head2.jpg, so head.jpg keeps the camera's original and both
			// sources share one upload path.
			String path2 = getFilesDir().getAbsolutePath() + "/head2.jpg";
			File f = new File(path2);
			try {
				FileOutputStream fos = new FileOutputStream(f);
				thumbBmp.compress(Bitmap.CompressFormat.JPEG, 50, fos);
				fos.flush();
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			filepath = f.getPath();
			Log.e("file:", filepath);
		}

		// Only a non-empty path starts an upload, so a cancelled pick leaves the card's current
		// image and stored path as they were.
		if (!filepath.equals("")) {
			uploadImg(filepath);
		}
	}

	/**
	 * Scales a bitmap to newWidth pixels wide while keeping its aspect ratio. Images narrower than
	 * newWidth are enlarged. Example: for a 1920x1080 source and newWidth 480, scaleWidth is 0.25,
	 * the target height is (int)(1080 / 1920 * 480) = 270, and scaleHeight is 270 / 1080 = 0.25,
	 * so the result is 480x270. The source is recycled when a new bitmap was made, so callers must
	 * not use the bitmap they passed in afterwards.
	 */
	public Bitmap ResizeBitmap(Bitmap bitmap, int newWidth) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight(); // 计算缩放比例

		float scaleWidth = ((float) newWidth) / width; // 取得想要缩放的matrix参数
		// 按比例算出的新高度取整后再换算成纵向缩放比例
		float scaleHeight = (int) ((float) height / width * newWidth)
				/ (float) height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight); // 得到新的图片
		Bitmap newbm = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
				true);
		// createBitmap can hand back the source object itself when nothing changes, for example
		// when the width is already 480. Recycling it in that case would also destroy the returned
		// bitmap.
		if (newbm != bitmap) {
			bitmap.recycle();
		}
		return newbm;
	}


	private void uploadImg(String filePath) {
		try {
			// Passes the file, the name "file", the Upload/Imgs URL and the user code, timestamp
			// and sign to UploadUtil. Progress and the result come back through this activity's
			// listener methods.
			String url = MyCommon.getHttpUrl("Upload/Imgs");
			String timeStr = MyCommon.getTimestr();
			String sign = MyCommon.getSign(timeStr);
			final UploadUtil mUploadUtil = UploadUtil.getInstance();
			// getInstance returns a shared object, so the listener is set again before each upload
			// to route its callbacks to this activity.
			mUploadUtil.setOnUploadProcessListener(this);// 设置监听器监听上传状态

			Map<String, String> params = new HashMap<String, String>();
			params.put("userCode", getUserCode());
			params.put("timeStr", timeStr);
			params.put("sign", sign);

			// Fixes the side at the moment the upload starts. A later tap on the other row changes
			// only uploadTag, not the side the pending result is written to.
			uploadingTag = uploadTag;
			mUploadUtil.uploadFile(filePath, "file", url, params);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void get() {
		String timeStr = MyCommon.getTimestr();
		String sign = MyCommon.getSign(timeStr);

		JSONObject json = new JSONObject();
		try {
			json.put("timeStr", timeStr);
			json.put("sign", sign);
			json.put("userCode", getUserCode());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// clickEnable is cleared until a reply is handled; receive_data_json sets it back for tags
		// 1 and 2.
		clickEnable = false;
		com_post_data_json_hidden(MyCommon.getHttpUrl("HelpInsure/Get"), json,
				1);
	}

	private void submit() {
		String idCard = et_idcard.getText().toString().trim();
		String address = et_address.getText().toString().trim();
		String phone = et_phone.getText().toString().trim();

		// Fields are checked in the order ID number, front image, back image, phone, address, and
		// only the first empty one is reported. Texts are trimmed, so input made only of
		// whitespace counts as empty.
		if (idCard.equals("")) {
			show_msg("身份证不能为空");
		} else if (idcard_front.equals("")) {
			show_msg("上传身份证正面照片");
		} else if (idcard_back.equals("")) {
			show_msg("上传身份证反面照片");
		} else if (phone.equals("")) {
			show_msg("手机号不能为空");
		} else if (address.equals("")) {
			show_msg("地址不能为空");
		} else {
			String timeStr = MyCommon.getTimestr();
			String sign = MyCommon.getSign(timeStr);

			JSONObject json = new JSONObject();
			try {
				json.put("timeStr", timeStr);
				json.put("sign", sign);
				json.put("userCode", getUserCode());
				json.put("idCard", idCard);
				json.put("address", address);
				json.put("phone", phone);
				json.put("idCardImgFront", idcard_front);
				json.put("idCardImgBack", idcard_back);
			} catch (Exception e) {
				e.printStackTrace();
			}

			clickEnable = false;
			com_post_data_json_hidden(MyCommon.getHttpUrl("HelpInsure/Edit"),
					json, 2);
		}
	}

	@Override
	protected void receive_data_json(Object json, int tag_code) {
		// Tag 1 is the get() reply. The nested helpInsure object fills the form and the stored
		// card paths, and the full images load from the image host, with def_none shown on
		// failure. A missing key makes getString throw, so the fields after it keep their previous
		// values.
		if (tag_code == 1) {
			try {
				clickEnable = true;
				JSONObject seminar = ((JSONObject) json)
						.getJSONObject("helpInsure");

				String auditMessage = seminar.getString("auditMessage");
				// The status line always carries the rejection prefix followed by the server's
				// auditMessage.
				tv_status.setText("未通过：" + auditMessage);

				String idCard = seminar.getString("idCard");
				String phone = seminar.getString("phone");
				String address = seminar.getString("address");
				idcard_front = seminar.getString("idCardImgFront");
				idcard_back = seminar.getString("idCardImgBack");

				et_idcard.setText(idCard);
				et_phone.setText(phone);
				et_address.setText(address);

				Glide.with(mContext)
						.load(MyCommon.getImgHost + idcard_front)
						.apply(new RequestOptions().error(R.mipmap.def_none)
								.dontAnimate()).into(iv_idcard_front);
				Glide.with(mContext)
						.load(MyCommon.getImgHost + idcard_back)
						.apply(new RequestOptions().error(R.mipmap.def_none)
								.dontAnimate()).into(iv_idcard_back);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Tag 2 is the HelpInsure/Edit reply. Any reply handled here closes the screen.
		if (tag_code == 2) {
			try {
				clickEnable = true;

				JSONObject seminar = ((JSONObject) json);

				finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** 上传最终响应 */
	@Override
	public void onUploadDone(int responseCode, String message) {
		// The callback is turned into a Message rather than touching views. handler was created
		// without a Looper argument, so it runs handleMessage on the thread that built the
		// activity.
		Message msg = Message.obtain();
		msg.what = UPLOAD_FILE_DONE;
		msg.arg1 = responseCode;
		msg.obj = message;
		handler.sendMessage(msg);
	}

	/** 上传中 */
	@Override
	public void onUploadProcess(int uploadSize) {
		// Progress is relayed, but handleMessage ignores it.
		Message msg = Message.obtain();
		msg.what = UPLOAD_IN_PROCESS;
		msg.arg1 = uploadSize;
		handler.sendMessage(msg);
	}

	/** 上传初始化 */
	@Override
	public void initUpload(int fileSize) {
		Message msg = Message.obtain();
		msg.what = UPLOAD_INIT_PROCESS;
		msg.arg1 = fileSize;
		handler.sendMessage(msg);

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case UPLOAD_FILE_DONE:
				Log.e("result",
						"响应码：" + msg.arg1 + "\n响应信息：" + msg.obj + "\n耗时："
								+ UploadUtil.getRequestTime() + "秒");

				// Response code 1 is treated as success. The path is read from data.path in the
				// message JSON. If parsing fails, path stays empty and overwrites that side's
				// stored path, so submit will then refuse to send.
				if (msg.arg1 == 1) {
					String path = "";
					try {
						JSONObject json = new JSONObject(msg.obj.toString());
						path = json.getJSONObject("data").getString("path");
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (uploadingTag.equals("idcard_front")) {
						idcard_front = path;
						// The preview asks for a derived name: for path p it loads image host + p
						// + "_64x64." + getExtensionName(p), not the full image that tag 1 loads.
						Glide.with(mContext)
								.load(MyCommon.getImgHost + path + "_64x64."
										+ MyCommon.getExtensionName(path))
								.apply(new RequestOptions()
										.error(R.mipmap.def_none).dontAnimate())
								.into(iv_idcard_front);
					}
					if (uploadingTag.equals("idcard_back")) {
						idcard_back = path;
						Glide.with(mContext)
								.load(MyCommon.getImgHost + path + "_64x64."
										+ MyCommon.getExtensionName(path))
								.apply(new RequestOptions()
										.error(R.mipmap.def_none).dontAnimate())
								.into(iv_idcard_back);
					}
				}

				break;
			// Init and progress messages are received but do nothing.
			case UPLOAD_INIT_PROCESS:
				break;
			case UPLOAD_IN_PROCESS:
				break;
			}
			super.handleMessage(msg);
		}
	};
}

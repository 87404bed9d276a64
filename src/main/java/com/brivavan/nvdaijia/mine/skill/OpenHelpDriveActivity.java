/*
 * Collects a driver application: ID number, phone, address and four photos (ID card front and
 * back, driving licence main and secondary page), then posts them to HelpDrive/Add. Tapping a
 * photo tile records the wanted slot in uploadTag and opens a source dialog. onActivityResult
 * turns the gallery pick or camera shot into a JPEG under getFilesDir and hands its path to
 * uploadImg. UploadUtil reports back through the listener methods, which forward messages to
 * handler. On a successful upload, handler stores the returned server path in the slot named by
 * uploadTag and shows its thumbnail. submit requires every slot to be filled before posting.
 */
package com.brivavan.nvdaijia.mine.skill;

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

/**
 * 申请做代驾：身份证号、手机号、地址、身份证正反面和驾驶证主副页照片，提交 HelpDrive/Add
 */
public class OpenHelpDriveActivity extends BaseActivity implements UploadUtil.OnUploadProcessListener {
    /**
     * These are the form inputs, the tiles that start a photo upload, the image previews and the
     * submit button, all looked up in bind_var.
     */
    EditText et_idcard;
    EditText et_address;
    EditText et_phone;
    LinearLayout ll_idcard_front;
    LinearLayout ll_idcard_back;
    LinearLayout ll_driverimg_front;
    LinearLayout ll_driverimg_back;
    ImageView iv_idcard_front;
    ImageView iv_idcard_back;
    ImageView iv_driverimg_front;
    ImageView iv_driverimg_back;
    Button btn_apply;

    /**
     * Server paths of the four uploaded photos. An empty string means the slot has not been
     * filled, and submit rejects that.
     */
    String idcard_front = "";
    String idcard_back = "";
    String driverimg_front = "";
    String driverimg_back = "";
    /**
     * Set by the most recently tapped tile and read by handler only when an upload finishes. If a
     * second tile is tapped before the first upload completes, the first result lands in the
     * second slot.
     */
    String uploadTag = "";

    /**
     * TO_UPLOAD_FILE doubles as the request code for the gallery picker. The other three are
     * message codes for handler, which acts only on UPLOAD_FILE_DONE.
     */
    protected static final int TO_UPLOAD_FILE = 1;
    protected static final int UPLOAD_FILE_DONE = 2;
    private static final int UPLOAD_INIT_PROCESS = 4;
    private static final int UPLOAD_IN_PROCESS = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_help_drive);

        // bind_var must run before bind_event, because bind_event attaches listeners to the views
        // that bind_var looks up.
        bind_var();
        bind_event();
        base_set_mothod();
    }

    private void bind_var() {

        et_idcard = (EditText) findViewById(R.id.et_idcard);
        et_address = (EditText) findViewById(R.id.et_address);
        et_phone = (EditText) findViewById(R.id.et_phone);
        ll_idcard_front = (LinearLayout) findViewById(R.id.ll_idcard_front);
        ll_idcard_back = (LinearLayout) findViewById(R.id.ll_idcard_back);
        ll_driverimg_front = (LinearLayout) findViewById(R.id.ll_driverimg_front);
        ll_driverimg_back = (LinearLayout) findViewById(R.id.ll_driverimg_back);
        iv_idcard_front = (ImageView) findViewById(R.id.iv_idcard_front);
        iv_idcard_back = (ImageView) findViewById(R.id.iv_idcard_back);
        iv_driverimg_front = (ImageView) findViewById(R.id.iv_driverimg_front);
        iv_driverimg_back = (ImageView) findViewById(R.id.iv_driverimg_back);
        btn_apply = (Button) findViewById(R.id.btn_apply);
    }

    private void bind_event() {

        ll_idcard_front.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 上传完成后按 uploadTag 存到对应的照片
                uploadTag = "idcard_front";
                select_img();
            }
        });

        ll_idcard_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadTag = "idcard_back";
                select_img();
            }
        });

        ll_driverimg_front.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadTag = "driverimg_front";
                select_img();
            }
        });

        ll_driverimg_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadTag = "driverimg_back";
                select_img();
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
        set_title("申请做代驾");
    }

    // 选择图片来源：相册或相机
    private void select_img() {
        // Index 0 is the gallery and index 1 is the camera, matching the item check in the click
        // handler below.
        final CharSequence[] items = {getResources().getString(R.string.ziliao_photo), getResources().getString(R.string.ziliao_camera)};
        AlertDialog dlg = new AlertDialog.Builder(mContext)
                .setTitle(getResources().getString(R.string.ziliao_img_from))
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // Any index other than 1 falls through to the gallery branch.
                        if (item == 1) {
                            // 启动系统相机
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera writes the full-size photo to this fixed path in internal
                            // storage, and onActivityResult reads the same path, so each shot
                            // replaces the previous one.
                            String pathName = OpenHelpDriveActivity.this.getFilesDir().getAbsolutePath() + "/head.jpg";
                            // getUriForFile throws IllegalArgumentException when the file lies
                            // outside the paths configured for this provider authority, so the
                            // authority string and the provider's path setup must stay in step.
                            Uri photoUri = FileProvider.getUriForFile(mContext, getPackageName() + ".FILE_PROVIDER_PATHS", new File(pathName));
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                            startActivityForResult(intent, 2);//采用2作为请求相机功能的区分码
                        } else {
                            Intent intent;
                            // ACTION_PICK returns the chosen image's content Uri as the result
                            // intent's data, which onActivityResult reads.
                            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            startActivityForResult(Intent.createChooser(intent, "选择图片"), TO_UPLOAD_FILE);
                        }
                    }

                }).setNegativeButton(getResources().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                }).create();
        dlg.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Stays empty unless one of the branches below produces a file, and an empty path skips
        // the upload.
        String picPath = "";
        Log.e("requestCode", "" + requestCode);
        Log.e("resultCode", "" + resultCode);
        Log.e("data", "" + data);
        if (requestCode == TO_UPLOAD_FILE && resultCode == RESULT_OK
                && null != data.getData()) {
            // 从文件中选择
            try {
                // Decodes the picked image at full size and re-saves it as a quality-100 JPEG, so
                // the upload always receives a local file path rather than a content Uri.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                picPath = saveLocalImage(bitmap).getPath();
                Log.e("file:", picPath);
            } catch (Exception e) {
                e.printStackTrace();
                show_msg("图片读取失败");
            }
        }

        // Request code 2 matches the camera launch. Because EXTRA_OUTPUT was supplied, the image
        // is read from head.jpg and not from data.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            // 从相机拍照，缩到 480 宽后存为 head2.jpg
            Bitmap photo = ResizeBitmap(BitmapFactory.decodeFile(getFilesDir().getAbsolutePath() + "/head.jpg"), 480);
            File file = new File(getFilesDir().getAbsolutePath() + "/head2.jpg");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                // Quality 50 after the 480-pixel resize keeps camera uploads small. head2.jpg is
                // overwritten on every shot.
                photo.compress(Bitmap.CompressFormat.JPEG, 50, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The path is set even if writing failed; in that case the upload sends whatever
            // head2.jpg currently holds.
            picPath = file.getPath();
            Log.e("file:", picPath);
        }

        if (!picPath.equals("")) {
            uploadImg(picPath);
        }

    }

    /**
     * Scales the bitmap to newWidht pixels wide and derives the height from the aspect ratio. For
     * example, 1920x1080 with newWidht 480 gives scaleWidht 0.25, newHeight (int)(1080/1920*480) =
     * 270 and scaleHeight 0.25, so the result is 480x270. Because newHeight is truncated, the two
     * scales can differ slightly for odd sizes.
     */
    public Bitmap ResizeBitmap(Bitmap bitmap, int newWidht) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidht = ((float) newWidht) / width;
        int newHeight = (int) (height / (float) width * newWidht);
        float scaleHeight = ((float) newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidht, scaleHeight);
        Bitmap newbm = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        // createBitmap can return the source itself when nothing changes, for example when the
        // width already equals newWidht. The source is therefore recycled only when a new bitmap
        // was made.
        if (newbm != bitmap) {
            bitmap.recycle();
        }
        return newbm;
    }

    /**
     * 保存bitmap到应用内部目录
     *
     * @param bitmap 文件位图
     * @return 图片的路径
     */
    private File saveLocalImage(Bitmap bitmap) {
        // Millisecond timestamp names keep each gallery pick in its own file instead of
        // overwriting earlier ones.
        File fileName = new File(getFilesDir(), System.currentTimeMillis() + ".jpg");
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(fileName);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The File is returned whether or not the write succeeded; failures are only printed.
        return fileName;
    }

    /**
     * The three listener callbacks only pack their arguments into a Message for handler. UI work
     * therefore runs on the thread that owns handler, not on the thread UploadUtil calls back on.
     */
    @Override
    public void onUploadDone(int responseCode, String message) {
        Message msg = Message.obtain();
        msg.what = UPLOAD_FILE_DONE;
        msg.arg1 = responseCode;
        msg.obj = message;
        handler.sendMessage(msg);
    }

    @Override
    public void onUploadProcess(int uploadSize) {
        Message msg = Message.obtain();
        msg.what = UPLOAD_IN_PROCESS;
        msg.arg1 = uploadSize;
        handler.sendMessage(msg);
    }

    @Override
    public void initUpload(int fileSize) {
        Message msg = Message.obtain();
        msg.what = UPLOAD_INIT_PROCESS;
        msg.arg1 = fileSize;
        handler.sendMessage(msg);
    }

    private void uploadImg(String picPath) {
        try {

            // The upload is signed the same way as the form submit: a time string, a sign derived
            // from it and the user code, sent as form fields alongside the file part named file.
            String httpUrl = MyCommon.getHttpUrl("Upload/Imgs");
            String timestr = MyCommon.getTimestr();
            String sign = MyCommon.getSign(timestr);
            UploadUtil uploadUtil = UploadUtil.getInstance();
            // Registering this activity before uploadFile makes the callbacks above receive this
            // upload's events.
            uploadUtil.setOnUploadProcessListener(this);
            Map<String, String> params = new HashMap<String, String>();
            params.put("userCode", getUserCode());
            params.put("timeStr", timestr);
            params.put("sign", sign);
            uploadUtil.uploadFile(picPath, "file", httpUrl, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created with the no-argument constructor during field initialization. It is therefore bound
     * to the looper of the thread constructing the activity, which is what lets the view updates
     * below run safely on the UI.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_FILE_DONE:
                    Log.e("result", "响应码：" + msg.arg1 + "\n响应信息：" + msg.obj + "\n耗时：" + UploadUtil.getRequestTime() + "秒");
                    // An arg1 of 1 is treated as success; any other response code leaves every
                    // slot unchanged.
                    if (msg.arg1 == 1) {
                        String imgPath = "";
                        try {

                            // Expects a JSON object whose data object holds a path string. If
                            // parsing fails, imgPath stays empty, the slot is set to empty, and
                            // submit will still ask for that photo.
                            JSONObject JSoutput = new JSONObject(msg.obj.toString());
                            JSONObject data = JSoutput.getJSONObject("data");
                            imgPath = data.getString("path");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // 64x64 缩略图：图片地址 + "_64x64." + 后缀名
                        String thumbUrl = MyCommon.getImgHost + imgPath + "_64x64." + MyCommon.getExtensionName(imgPath);
                        RequestOptions options = new RequestOptions().error(R.mipmap.def_none).dontAnimate();
                        // Only the slot matching uploadTag is updated; an empty or unknown tag
                        // matches none of the four checks.
                        if (uploadTag.equals("idcard_front")) {
                            idcard_front = imgPath;
                            Glide.with(mContext).load(thumbUrl).apply(options).into(iv_idcard_front);
                        }
                        if (uploadTag.equals("idcard_back")) {
                            idcard_back = imgPath;
                            Glide.with(mContext).load(thumbUrl).apply(options).into(iv_idcard_back);
                        }
                        if (uploadTag.equals("driverimg_front")) {
                            driverimg_front = imgPath;
                            Glide.with(mContext).load(thumbUrl).apply(options).into(iv_driverimg_front);
                        }
                        if (uploadTag.equals("driverimg_back")) {
                            driverimg_back = imgPath;
                            Glide.with(mContext).load(thumbUrl).apply(options).into(iv_driverimg_back);
                        }
                    }
                    break;
            }
            // Every message, including the progress messages not handled above, is also passed to
            // the default Handler implementation.
            super.handleMessage(msg);
        }
    };

    private void submit() {
        // Whitespace is trimmed, so a field holding only spaces counts as empty.
        String idcard = et_idcard.getText().toString().trim();
        String address = et_address.getText().toString().trim();
        String phone = et_phone.getText().toString().trim();
        // 按顺序检查，只提示第一个未填项
        if (idcard.equals("")) {
            show_msg("身份证不能为空");
            return;
        }

        if (idcard_front.equals("")) {
            show_msg("上传身份证正面照片");
            return;
        }

        if (idcard_back.equals("")) {
            show_msg("上传身份证反面照片");
            return;
        }

        if (driverimg_front.equals("")) {
            show_msg("上传驾驶证主页");
            return;
        }

        if (driverimg_back.equals("")) {
            show_msg("上传驾驶证副页");
            return;
        }

        if (phone.equals("")) {
            show_msg("手机号不能为空");
            return;
        }

        if (address.equals("")) {
            show_msg("地址不能为空");
            return;
        }

        // Signed with a fresh time string at submit time. The four photo fields carry the server
        // paths returned by the uploads, not local files.
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        JSONObject postData = new JSONObject();
        try {
            postData.put("timeStr", timestr);
            postData.put("sign", sign);
            postData.put("userCode", getUserCode());
            postData.put("idCard", idcard);
            postData.put("phone", phone);
            postData.put("address", address);
            postData.put("idCardImgFront", idcard_front);
            postData.put("idCardImgBack", idcard_back);
            postData.put("driverImgFront", driverimg_front);
            postData.put("driverImgBack", driverimg_back);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // clickEnable is cleared before posting and set back only in receive_data_json for request
        // code 1.
        clickEnable = false;
        // Request code 1 routes the response to the matching branch of receive_data_json.
        com_post_data_json_hidden(MyCommon.getHttpUrl("HelpDrive/Add"), postData, 1);
    }

    @Override
    protected void receive_data_json(Object data, int requestCode) {
        // A response to the submit is reported as success and the screen closes, without reading
        // any field of the response body.
        if (requestCode == 1) {
            try {
                clickEnable = true;
                JSONObject json = (JSONObject) data;
                show_msg("申请成功");
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}

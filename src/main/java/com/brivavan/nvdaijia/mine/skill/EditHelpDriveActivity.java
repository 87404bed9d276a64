/*
 * Lets a user edit and resubmit an application to drive: it loads the saved application from the
 * server, lets the user replace any of four ID and licence photos, and posts the edited form back.
 * Each photo tile records which image it is for and offers a gallery or camera source.
 * onActivityResult turns the result into a local JPEG, which uploadImg sends through UploadUtil.
 * The upload listener calls are forwarded as messages to handler, which stores the returned server
 * path in the matching field and shows a thumbnail. submit checks that the text fields and all
 * four paths are filled before posting, and the save reply closes the screen.
 */
package com.brivavan.nvdaijia.mine.skill;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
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

public class EditHelpDriveActivity extends BaseActivity implements UploadUtil.OnUploadProcessListener {

    TextView tv_status;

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
     * Server-side paths of the four images; empty means none yet. They are filled by a successful
     * upload or by the loaded application, and submit refuses to post while any of them is empty.
     */
    String idcard_front = "";
    String idcard_back = "";
    String driverimg_front = "";
    String driverimg_back = "";

    /**
     * Both hold one of idcard_front, idcard_back, driverimg_front, driverimg_back, or empty before
     * any tile is tapped.
     */
    String uploadTag = "";
    String uploadingTag = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_help_drive);
        // Views must be looked up before bind_event attaches listeners to them, and before
        // base_set_mothod starts the load whose reply writes into them.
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
                // Remembers which of the four images the next upload belongs to. The tag is copied
                // when the upload starts, and the handler reads that copy to pick the field and the ImageView.
                uploadTag = "idcard_front";
                // Item 0 of this list leads to the gallery and item 1 to the camera, matching the
                // which == 1 check below.
                CharSequence[] items = {getResources().getString(R.string.ziliao_photo),
                        getResources().getString(R.string.ziliao_camera)};
                new AlertDialog.Builder(mContext).setTitle(getResources().getString(R.string.ziliao_img_from)).setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 1) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // 下面这句指定调用相机拍照后的照片存储的路径
                            String TMP_IMAGE_PATH = getFilesDir().getAbsolutePath() + "/head.jpg";
                            // The camera writes its full-size photo to head.jpg in internal files
                            // through a FileProvider URI; onActivityResult reads that same path
                            // back under request code 2.
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mContext, getPackageName() + ".FILE_PROVIDER_PATHS", new File(TMP_IMAGE_PATH)));
                            startActivityForResult(intent, 2);
                        } else {
                            /*
                             * 从相册中取图片
                             */
                            Intent intent1 = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            // Gallery picks use TO_UPLOAD_FILE as the request code, so
                            // onActivityResult decodes them from the returned content URI.
                            intent1.setType("image/*");
                            startActivityForResult(
                                    Intent.createChooser(intent1, "选择图片"),
                                    TO_UPLOAD_FILE);
                        }
                    }
                }).setNegativeButton(getResources().getString(
                        R.string.label_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // Cancelling leaves uploadTag set to this tile, but nothing
                                // uploads until a picked or captured image comes back.
                                dialog.cancel();
                            }
                        }).create().show();
            }
        });
        // Same flow as the ID front tile, differing only in the tag; the two licence tiles below
        // follow it as well.
        ll_idcard_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadTag = "idcard_back";
                CharSequence[] items = {getResources().getString(R.string.ziliao_photo),
                        getResources().getString(R.string.ziliao_camera)};
                new AlertDialog.Builder(mContext).setTitle(getResources().getString(R.string.ziliao_img_from)).setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 1) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // 下面这句指定调用相机拍照后的照片存储的路径
                            String TMP_IMAGE_PATH = getFilesDir().getAbsolutePath() + "/head.jpg";
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mContext, getPackageName() + ".FILE_PROVIDER_PATHS", new File(TMP_IMAGE_PATH)));
                            startActivityForResult(intent, 2);
                        } else {
                            /*
                             * 从相册中取图片
                             */
                            Intent intent1 = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent1.setType("image/*");
                            startActivityForResult(
                                    Intent.createChooser(intent1, "选择图片"),
                                    TO_UPLOAD_FILE);
                        }
                    }
                }).setNegativeButton(getResources().getString(
                        R.string.label_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                            }
                        }).create().show();
            }
        });
        ll_driverimg_front.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadTag = "driverimg_front";
                CharSequence[] items = {getResources().getString(R.string.ziliao_photo),
                        getResources().getString(R.string.ziliao_camera)};
                new AlertDialog.Builder(mContext).setTitle(getResources().getString(R.string.ziliao_img_from)).setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 1) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // 下面这句指定调用相机拍照后的照片存储的路径
                            String TMP_IMAGE_PATH = getFilesDir().getAbsolutePath() + "/head.jpg";
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mContext, getPackageName() + ".FILE_PROVIDER_PATHS", new File(TMP_IMAGE_PATH)));
                            startActivityForResult(intent, 2);
                        } else {
                            /*
                             * 从相册中取图片
                             */
                            Intent intent1 = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent1.setType("image/*");
                            startActivityForResult(
                                    Intent.createChooser(intent1, "选择图片"),
                                    TO_UPLOAD_FILE);
                        }
                    }
                }).setNegativeButton(getResources().getString(
                        R.string.label_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();
                            }
                        }).create().show();
            }
        });
        ll_driverimg_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadTag = "driverimg_back";
                CharSequence[] items = {getResources().getString(R.string.ziliao_photo),
                        getResources().getString(R.string.ziliao_camera)};
                new AlertDialog.Builder(mContext).setTitle(getResources().getString(R.string.ziliao_img_from)).setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 1) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // 下面这句指定调用相机拍照后的照片存储的路径
                            String TMP_IMAGE_PATH = getFilesDir().getAbsolutePath() + "/head.jpg";
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mContext, getPackageName() + ".FILE_PROVIDER_PATHS", new File(TMP_IMAGE_PATH)));
                            startActivityForResult(intent, 2);
                        } else {
                            /*
                             * 从相册中取图片
                             */
                            Intent intent1 = new Intent(Intent.ACTION_PICK,
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent1.setType("image/*");
                            startActivityForResult(
                                    Intent.createChooser(intent1, "选择图片"),
                                    TO_UPLOAD_FILE);
                        }
                    }
                }).setNegativeButton(getResources().getString(
                        R.string.label_cancel),
                        new DialogInterface.OnClickListener() {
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
                // Validation and posting both happen in submit.
                submit();
            }
        });
    }

    private void base_set_mothod() {
        // get runs last, so the existing application is requested once the back button and title
        // are set.
        set_ib_back();
        set_title("申请做代驾");
        get();
    }

    public static final int TO_SELECT_PHOTO = 3;

    /**
     * 上传服务器响应回调
     */
    private Handler handler = new Handler() {
        // Runs on the thread that created it, the main thread that builds the activity, so the
        // field updates and Glide calls here happen there whichever thread the UploadUtil
        // callbacks use.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_FILE_DONE:  //上传完成
                    String result = "响应码：" + msg.arg1 + "\n响应信息：" + msg.obj + "\n耗时：" + UploadUtil.getRequestTime() + "秒";
                    Log.e("result", result);
                    // Only a response code of 1 counts as success; any other code leaves the
                    // fields and thumbnails as they were, with only the log line written.
                    if (msg.arg1 == 1) {
                        String _path = "";
                        try {
                            JSONObject jo = new JSONObject(msg.obj.toString());
                            // If the body is not JSON or lacks data.path, the exception is printed
                            // and _path stays empty, so the matching field is cleared and submit
                            // will ask for that image again.
                            _path = jo.getJSONObject("data").getString("path");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        String extensionName = MyCommon.getExtensionName(_path);

                        // uploadingTag is the value copied when the upload started, so tapping
                        // another tile in between does not change where the path is stored.
                        if (uploadingTag.equals("idcard_front")) {
                            idcard_front = _path;
                            // The thumbnail URL is the image host, the stored path, then _64x64.
                            // and the extension from getExtensionName; a failed load shows
                            // def_none.
                            Glide.with(mContext).load(MyCommon.getImgHost + _path + "_64x64." + extensionName).apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate()).into(iv_idcard_front);
                        }
                        if (uploadingTag.equals("idcard_back")) {
                            idcard_back = _path;
                            Glide.with(mContext).load(MyCommon.getImgHost + _path + "_64x64." + extensionName).apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate()).into(iv_idcard_back);
                        }
                        if (uploadingTag.equals("driverimg_front")) {
                            driverimg_front = _path;
                            Glide.with(mContext).load(MyCommon.getImgHost + _path + "_64x64." + extensionName).apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate()).into(iv_driverimg_front);
                        }
                        if (uploadingTag.equals("driverimg_back")) {
                            driverimg_back = _path;
                            Glide.with(mContext).load(MyCommon.getImgHost + _path + "_64x64." + extensionName).apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate()).into(iv_driverimg_back);
                        }
                    }
                    break;
                // Start and progress messages are received but change nothing on screen.
                case UPLOAD_INIT_PROCESS:

                    break;
                case UPLOAD_IN_PROCESS: //上传进度
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * These are the msg.what codes the upload callbacks send to handler. TO_UPLOAD_FILE is the
     * gallery request code, while the camera uses the literal 2.
     */
    private static final int UPLOAD_INIT_PROCESS = 4;
    private static final int UPLOAD_IN_PROCESS = 5;
    protected static final int UPLOAD_FILE_DONE = 2; //  上传完成
    protected static final int TO_UPLOAD_FILE = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String picPath = "";

        Log.e("requestCode", "" + requestCode);
        Log.e("resultCode", "" + resultCode);
        Log.e("data", "" + data);

        // The RESULT_OK check comes before data.getData(), so a cancelled picker does not reach
        // the data access.
        if (requestCode == TO_UPLOAD_FILE && resultCode == RESULT_OK
                && data.getData() != null) {
            try {
                // The picked image is decoded in full and re-encoded as a quality-100 JPEG in the
                // cache, so UploadUtil gets a file path rather than a content URI. Any failure is
                // printed and leaves picPath empty.
                Bitmap photo = MediaStore.Images.Media.getBitmap(
                        getContentResolver(), data.getData());
                File f = savePickedImage(photo);
                picPath = f.getPath();
                Log.e("file:", picPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // 相机拍照返回
        if (requestCode == 2 && resultCode == RESULT_OK) {
            String TMP_IMAGE_PATH = getFilesDir().getAbsolutePath() + "/head.jpg";
            // Reads back the photo the camera wrote to head.jpg and scales it to 480 pixels wide
            // before saving.
            Bitmap bitmap = BitmapFactory.decodeFile(TMP_IMAGE_PATH);
            Bitmap newBitmap = ResizeBitmap(bitmap, 480);
            // 压缩后保存为 head2.jpg
            File file = new File(getFilesDir().getAbsolutePath() + "/head2.jpg");
            try {
                FileOutputStream bos = new FileOutputStream(file);
                // Quality 50 keeps the upload small, and each capture overwrites the previous
                // head2.jpg.
                newBitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);

                bos.flush(); //冲刷出去
                bos.close(); //关闭流

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // picPath is set to head2.jpg even when writing it threw, so an upload is still
            // attempted with whatever that file holds.
            picPath = file.getPath();
            Log.e("file:", picPath);
        }

        // picPath is still "" when neither branch stored a file; then nothing is uploaded.
        if (!picPath.equals("")) {
            uploadingTag = uploadTag;
            // uploadImg only starts the request; the result arrives later through onUploadDone and
            // handler.
            uploadImg(picPath);
        }

    }

    /**
     * Scales bitmap to newWidth pixels wide and a height that keeps the aspect ratio. For
     * 1080x1920 and newWidth 480, scale is 0.444, scaleHeight is (int)853.33 = 853 and the y
     * factor is 853/1920, giving a 480x853 bitmap.
     */
    public Bitmap ResizeBitmap(Bitmap bitmap, int newWidth) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scale = ((float) newWidth) / width;
        // The target height is truncated to whole pixels first, so the vertical factor maps the
        // source height onto an integer height.
        float scaleHeight = (int) (((float) height) / width * newWidth);

        //保证图片不变形.
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scaleHeight / height);
        //w,h是原图的属性.
        Bitmap newbmp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        // createBitmap can hand back the source itself, so the original is recycled only when a
        // distinct bitmap was returned, keeping the result usable.
        if (newbmp != bitmap) {
            bitmap.recycle();
        }
        return newbmp;
    }


    /**
     * Writes bmp to pick.jpg in the cache dir, replacing the previous pick. Write errors propagate
     * to onActivityResult, which prints them.
     */
    private File savePickedImage(Bitmap bmp) throws IOException {
        File file = new File(getCacheDir(), "pick.jpg");
        FileOutputStream fos = new FileOutputStream(file);
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        fos.flush();
        fos.close();
        return file;
    }

    /**
     * 上传文件
     **/
    private void uploadImg(String filePath) {
        try {
            // The request is signed with a timestamp and the sign MyCommon derives from it, both
            // sent as form fields beside the file part named file.
            String url = MyCommon.getHttpUrl("Upload/Imgs");
            String timeStr = MyCommon.getTimestr();
            String key = MyCommon.getSign(timeStr);
            UploadUtil uploadUtil = UploadUtil.getInstance();
            // The shared UploadUtil instance reports back to this activity, which is why the class
            // implements OnUploadProcessListener.
            uploadUtil.setOnUploadProcessListener(this);  //设置上传监听
            Map<String, String> params = new HashMap<String, String>();
            params.put("userCode", getUserCode());
            params.put("timeStr", timeStr);
            params.put("sign", key);
            uploadUtil.uploadFile(filePath, "file", url, params);
        } catch (Exception e) {
            // Failures here are only printed: the user sees no message and the tile keeps its old
            // image.
            e.printStackTrace();
        }
    }

    /**
     * Requests the saved application for this user; receive_data_json recognises the reply by tag
     * 1.
     */
    private void get() {

        String timeStr = MyCommon.getTimestr();
        String key = MyCommon.getSign(timeStr);

        JSONObject json = new JSONObject();
        try {
            json.put("timeStr", timeStr);
            json.put("sign", key);
            json.put("userCode", getUserCode());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // clickEnable is set back to true in receive_data_json when the reply arrives.
        clickEnable = false;
        com_post_data_json_hidden(MyCommon.getHttpUrl("HelpDrive/Get"), json, 1);
    }

    private void submit() {

        // Input is trimmed, so a field holding only spaces counts as empty.
        String idcard = et_idcard.getText().toString().trim();
        String address = et_address.getText().toString().trim();
        String phone = et_phone.getText().toString().trim();

        // Checks run in a fixed order and stop at the first failure with one message: ID number,
        // the four images, phone, then address.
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

        String timeStr = MyCommon.getTimestr();
        String key = MyCommon.getSign(timeStr);

        JSONObject json = new JSONObject();
        try {
            json.put("timeStr", timeStr);
            json.put("sign", key);
            json.put("userCode", getUserCode());
            json.put("idCard", idcard);
            json.put("phone", phone);
            json.put("address", address);
            // The image fields send the server paths from upload replies or from the loaded
            // application, not local files.
            json.put("idCardImgFront", idcard_front);
            json.put("idCardImgBack", idcard_back);
            json.put("driverImgFront", driverimg_front);
            json.put("driverImgBack", driverimg_back);
        } catch (Exception e) {
            e.printStackTrace();
        }

        clickEnable = false;
        // Tag 2 marks the save reply in receive_data_json.
        com_post_data_json_hidden(MyCommon.getHttpUrl("HelpDrive/Edit"), json, 2);
    }

    @Override
    protected void receive_data_json(Object json, int tag) {
        // Tag 1 is the reply to get and tag 2 the reply to submit.
        if (tag == 1) {
            //获取基本信息
            try {
                // Re-enabled first, so clicks work again even if the parsing below throws.
                clickEnable = true;
                JSONObject jo = ((JSONObject) json).getJSONObject("helpDrive");
                // A missing key makes getString throw, and the catch then skips everything after
                // that key, including the text fields and thumbnails set below.
                String auditMessage = jo.getString("auditMessage");
                tv_status.setText("未通过：" + auditMessage);
                String idcard = jo.getString("idCard");
                String phone = jo.getString("phone");
                String address = jo.getString("address");
                idcard_front = jo.getString("idCardImgFront");
                idcard_back = jo.getString("idCardImgBack");
                driverimg_front = jo.getString("driverImgFront");
                driverimg_back = jo.getString("driverImgBack");

                //赋值
                et_idcard.setText(idcard);
                et_phone.setText(phone);
                et_address.setText(address);

                //赋值图片
                Glide.with(mContext).load(MyCommon.getImgHost + idcard_front + "_64x64." + MyCommon.getExtensionName(idcard_front)).apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate()).into(iv_idcard_front);
                Glide.with(mContext).load(MyCommon.getImgHost + idcard_back + "_64x64." + MyCommon.getExtensionName(idcard_back)).apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate()).into(iv_idcard_back);
                Glide.with(mContext).load(MyCommon.getImgHost + driverimg_front + "_64x64." + MyCommon.getExtensionName(driverimg_front)).apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate()).into(iv_driverimg_front);
                Glide.with(mContext).load(MyCommon.getImgHost + driverimg_back + "_64x64." + MyCommon.getExtensionName(driverimg_back)).apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate()).into(iv_driverimg_back);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (tag == 2) {
            //保存
            try {
                clickEnable = true;
                JSONObject jo = ((JSONObject) json);
                // A reply under tag 2 closes the screen; its body is not inspected.
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    public void onUploadDone(int responseCode, String message) {
        // Upload callbacks only pack their arguments into a message and leave all handling to
        // handler.
        Message msg = Message.obtain();
        msg.what = UPLOAD_FILE_DONE;
        msg.arg1 = responseCode;
        msg.obj = message;
        handler.sendMessage(msg);
    }

    @Override
    public void onUploadProcess(int uploadSize) {
        // arg1 carries the size uploaded so far; handler takes no action on it.
        Message msg = Message.obtain();
        msg.what = UPLOAD_IN_PROCESS;
        msg.arg1 = uploadSize;
        handler.sendMessage(msg);
    }

    @Override
    public void initUpload(int fileSize) {
        // arg1 carries the total file size; handler takes no action on it.
        Message msg = Message.obtain();
        msg.what = UPLOAD_INIT_PROCESS;
        msg.arg1 = fileSize;
        handler.sendMessage(msg);
    }

}

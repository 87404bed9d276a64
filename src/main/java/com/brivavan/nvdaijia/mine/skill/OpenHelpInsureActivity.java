/*
 * Collects an ID number, address, phone number and photos of both sides of an ID card, then posts
 * them as one application to the "HelpInsure/Add" endpoint. Tapping either photo area stores the
 * side being filled in uploadTag and opens a dialog offering gallery or camera. onActivityResult
 * writes the chosen image to a JPEG in app storage and hands its path to UploadUtil. Upload
 * callbacks arrive through the listener methods and are forwarded as Messages to handler, which
 * parses the returned server path, stores it in idcard_front or idcard_back according to uploadTag
 * and shows a thumbnail. submit checks every field and both stored paths before posting, and
 * receive_data_json closes the screen on the reply.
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
import android.os.Environment;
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

public class OpenHelpInsureActivity extends BaseActivity implements UploadUtil.OnUploadProcessListener {
    EditText et_idcard;
    EditText et_address;
    EditText et_phone;
    LinearLayout ll_idcard_front;
    LinearLayout ll_idcard_back;
    ImageView iv_idcard_front;
    ImageView iv_idcard_back;
    Button btn_apply;

    /**
     * Server-side paths returned by the image upload for each side of the card. Each stays empty
     * until an upload for that side returns, and submit refuses to post while either one is empty.
     */
    String idcard_front = "";
    String idcard_back = "";
    /**
     * Holds "idcard_front" or "idcard_back" from the most recent tap on a photo area. handler
     * reads it only when an upload finishes, so tapping the other side before an upload returns
     * sends that result to the other side.
     */
    String uploadTag = "";

    /**
     * TO_UPLOAD_FILE is also the request code for the gallery picker. UPLOAD_FILE_DONE,
     * UPLOAD_INIT_PROCESS and UPLOAD_IN_PROCESS are the what values of Messages sent to handler.
     */
    protected static final int TO_UPLOAD_FILE = 1;
    protected static final int UPLOAD_FILE_DONE = 2;
    private static final int UPLOAD_INIT_PROCESS = 4;
    private static final int UPLOAD_IN_PROCESS = 5;
    public static final int TO_SELECT_PHOTO = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_help_insure);

        // View lookup has to run before bind_event, because the listeners are attached to the
        // fields that bind_var fills.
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
        iv_idcard_front = (ImageView) findViewById(R.id.iv_idcard_front);
        iv_idcard_back = (ImageView) findViewById(R.id.iv_idcard_back);
        btn_apply = (Button) findViewById(R.id.btn_apply);
    }

    private void bind_event() {

        ll_idcard_front.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recorded before the dialog opens, so the upload that follows this tap is filed
                // under the front side.
                uploadTag = "idcard_front";

                final CharSequence[] items = {getResources().getString(R.string.ziliao_photo), getResources().getString(R.string.ziliao_camera)};
                AlertDialog dlg = new AlertDialog.Builder(mContext)
                        .setTitle(getResources().getString(R.string.ziliao_img_from))
                        .setItems(items, new DialogInterface.OnClickListener() {
                            // Item 0 is the gallery entry and item 1 the camera entry, matching
                            // the order of the items array built above.
                            public void onClick(DialogInterface dialog, int item) {
                                //这里item是根据选择的方式，
                                if (item == 1) {
                                    // 启动系统相机
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // The camera app writes the full-size photo to head.jpg in the
                                    // internal files directory, reached through a FileProvider
                                    // content URI. onActivityResult reads the same path back for
                                    // request code 2, and both card sides reuse this one file
                                    // name.
                                    String pathName = OpenHelpInsureActivity.this.getFilesDir().getAbsolutePath() + "/head.jpg";
                                    Uri photoUri = FileProvider.getUriForFile(mContext, getPackageName() + ".FILE_PROVIDER_PATHS", new File(pathName));
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT,photoUri);

                                    // Request code 2 is handled by its own branch in
                                    // onActivityResult, separate from TO_UPLOAD_FILE.
                                    startActivityForResult(intent, 2);//采用2作为请求相机功能的区分码
                                } else {
                                    Intent intent;
                                    intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    intent.setType("image/*");
                                    // The picked image comes back with request code
                                    // TO_UPLOAD_FILE, and its content URI is in data.getData().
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
        });

        ll_idcard_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same dialog as the front area; only the tag differs, so the upload result lands
                // in idcard_back and iv_idcard_back.
                uploadTag = "idcard_back";

                final CharSequence[] items = {getResources().getString(R.string.ziliao_photo), getResources().getString(R.string.ziliao_camera)};
                AlertDialog dlg = new AlertDialog.Builder(mContext)
                        .setTitle(getResources().getString(R.string.ziliao_img_from))
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                //这里item是根据选择的方式，
                                if (item == 1) {
                                    // 启动系统相机
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);


                                    String pathName = OpenHelpInsureActivity.this.getFilesDir().getAbsolutePath() + "/head.jpg";
                                    Uri photoUri = FileProvider.getUriForFile(mContext, getPackageName() + ".FILE_PROVIDER_PATHS", new File(pathName));
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT,photoUri);

                                    startActivityForResult(intent, 2);//采用2作为请求相机功能的区分码
                                } else {
                                    Intent intent;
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
        set_title("申请做保险");
    }

    /**
     * Turns either result into a local JPEG path. The gallery branch decodes the chosen URI and
     * saves it again at full quality. The camera branch shrinks head.jpg to 480 pixels wide and
     * writes head2.jpg at JPEG quality 50. picPath stays empty when neither branch matches, for
     * example on a cancelled request, so nothing is uploaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String picPath = "";
        Log.e("requestCode", "" + requestCode);
        Log.e("resultCode", "" + resultCode);
        Log.e("data", "" + data);
        // Gallery result: handled only when the user confirmed and a URI came back.
        if (requestCode == TO_UPLOAD_FILE && resultCode == RESULT_OK
                && null != data.getData()) {
            // 从文件中选择
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                // If decoding or saving throws, a message is shown and picPath stays empty, so no
                // upload starts.
                picPath = saveLocalImage(bitmap).getPath();
                Log.e("file:", picPath);
            } catch (Exception e) {
                e.printStackTrace();
                show_msg("图片处理失败");
            }
        }

        if (requestCode == 2 && resultCode == RESULT_OK) {
            // 从相机拍照
            Bitmap photo = ResizeBitmap(BitmapFactory.decodeFile(getFilesDir().getAbsolutePath() + "/head.jpg"), 480);
            // Written to a second file so that head.jpg stays free as the camera target for the
            // next capture.
            File file = new File(getFilesDir().getAbsolutePath() + "/head2.jpg");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                photo.compress(Bitmap.CompressFormat.JPEG, 50, out);
                out.flush();
                out.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // picPath is set here even when the write above ended in one of the catch blocks.
            picPath = file.getPath();
            Log.e("file:", picPath);
        }

        if (!picPath.equals("")) {
            uploadImg(picPath);
        }

    }

    /**
     * Scales to the given width and keeps the aspect ratio. For a 1920x1080 input and newWidht
     * 480, scaleWidht is 0.25 and newHeight is (int)(1080/1920*480) = 270, so scaleHeight is also
     * 0.25. The source bitmap is recycled only when createBitmap returned a different instance, so
     * the returned bitmap is never the recycled one.
     */
    public Bitmap ResizeBitmap(Bitmap bitmap, int newWidht){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidht = ((float)newWidht) / width;
        int newHeight = (int) (height / (float) width * newWidht);
        float scaleHeight = ((float)newHeight) / height;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidht, scaleHeight);
        Bitmap newbm = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        if (newbm != bitmap) {
            bitmap.recycle();
        }
        return newbm;
    }

    /**
     * 保存bitmap到本地
     *
     * @param bitmap 文件位图
     * @return 图片的路径
     */
    public static File saveImage(Bitmap bitmap) {
        // Writes the bitmap at full JPEG quality into a fixed subfolder of the external storage
        // root, creating the folder if it is missing, and names the file after the current time in
        // milliseconds. The File is built before writing, so it is returned even when writing
        // failed and only a stack trace was printed.
        File file = new File(Environment.getExternalStorageDirectory(), "Boohee");
        if (!file.exists()) {
            file.mkdir();
        }
        // 系统当前时间
        long dateTaken = System.currentTimeMillis();
        String filename = dateTaken + ".jpg";
        File fileName = new File(file, filename);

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
        return fileName;
    }

    /**
     * 保存bitmap到应用内部目录
     *
     * @param bitmap 文件位图
     * @return 图片的路径
     */
    private File saveLocalImage(Bitmap bitmap) {
        // Used by the gallery branch of onActivityResult. The file is named after the current time
        // in milliseconds, so each pick gets a new file, and the File is returned even if the
        // write failed.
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
        return fileName;
    }

    @Override
    public void onUploadDone(int responseCode, String message) {
        // The listener callbacks only pack their arguments into a Message. handler processes the
        // Message on the Looper of the thread that created the activity, which is where the
        // ImageViews are updated.
        Message msg = Message.obtain();
        msg.what = UPLOAD_FILE_DONE;
        msg.arg1 = responseCode;
        msg.obj = message;
        handler.sendMessage(msg);
    }

    @Override
    public void onUploadProcess(int uploadSize) {
        // The uploaded size in arg1 is posted, but handler's switch acts only on UPLOAD_FILE_DONE,
        // so progress and init messages change nothing on screen.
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

    /**
     * Sends the file as the multipart field "file" to the Upload/Imgs URL, with userCode, timeStr
     * and a sign computed from that same timeStr. The activity is registered as the listener
     * first, so the done and progress callbacks reach it. Any exception is only printed, so the
     * photo fields keep their earlier values.
     */
    private void uploadImg(String picPath){
        try {

            String httpUrl = MyCommon.getHttpUrl("Upload/Imgs");
            String timestr = MyCommon.getTimestr();
            String sign = MyCommon.getSign(timestr);
            UploadUtil uploadUtil =  UploadUtil.getInstance();
            uploadUtil.setOnUploadProcessListener(this);
            Map<String, String> params = new HashMap<String, String>();
            params.put("userCode", getUserCode());
            params.put("timeStr", timestr);
            params.put("sign", sign);
            uploadUtil.uploadFile(picPath, "file", httpUrl, params);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // arg1 is the response code from onUploadDone; 1 is treated as success, and the
                // body is read as JSON of the form {"data":{"path":...}}.
                case UPLOAD_FILE_DONE:
                    Log.e("result", "响应码：" + msg.arg1 + "\n响应信息：" + msg.obj + "\n耗时：" + UploadUtil.getRequestTime() + "秒");
                    if(msg.arg1 == 1) {
                        String imgPath = "";
                        try{

                            JSONObject JSoutput = new JSONObject(msg.obj.toString());
                            JSONObject data = JSoutput.getJSONObject("data");
                            // If parsing fails, imgPath stays empty and that empty value is still
                            // stored below, so submit keeps blocking for that side.
                            imgPath = data.getString("path");
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        if(uploadTag.equals("idcard_front")) {
                            idcard_front = imgPath;
                            // The thumbnail URL is the image host, then the returned path, then
                            // "_64x64." and the extension from getExtensionName. def_none is shown
                            // if loading fails.
                            Glide.with(mContext)
                                    .load(MyCommon.getImgHost+imgPath+"_64x64."+ MyCommon.getExtensionName(imgPath))
                                    .apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate())
                                    .into(iv_idcard_front);
                        }
                        if(uploadTag.equals("idcard_back")) {
                            idcard_back = imgPath;
                            Glide.with(mContext)
                                    .load(MyCommon.getImgHost+imgPath+"_64x64."+ MyCommon.getExtensionName(imgPath))
                                    .apply(new RequestOptions().error(R.mipmap.def_none).dontAnimate())
                                    .into(iv_idcard_back);
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Checks, in this order, the ID number, front photo, back photo, phone and address, and shows
     * a message only for the first item that fails. Values are trimmed, so input of only spaces
     * counts as empty. Only input that passes every check is posted.
     */
    private void submit(){
        String idcard = et_idcard.getText().toString().trim();
        String address = et_address.getText().toString().trim();
        String phone = et_phone.getText().toString().trim();
        if(idcard.equals("")){
            show_msg("身份证不能为空");
            return;
        }

        if(idcard_front.equals("")){
            show_msg("上传身份证正面照片");
            return;
        }

        if(idcard_back.equals("")){
            show_msg("上传身份证反面照片");
            return;
        }

        if(phone.equals("")){
            show_msg("手机号不能为空");
            return;
        }

        if(address.equals("")){
            show_msg("地址不能为空");
            return;
        }

        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);
        JSONObject postData = new JSONObject();
        try {
            postData.put("timeStr", timestr);
            postData.put("sign", sign);
            postData.put("userCode", getUserCode());
            postData.put("idCard", idcard);
            postData.put("address", address);
            postData.put("phone", phone);
            postData.put("idCardImgFront", idcard_front);
            postData.put("idCardImgBack", idcard_back);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // clickEnable is cleared before the post, and receive_data_json sets it again when the
        // reply for request code 1 arrives.
        clickEnable = false;
        com_post_data_json_hidden(MyCommon.getHttpUrl("HelpInsure/Add"), postData, 1);
    }

    @Override
    protected void receive_data_json(Object data, int requestCode) {
        // Any reply for request code 1 counts as success: the cast object is not inspected, a
        // success message is shown and the screen finishes.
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

/*
 * Order form where the user names a 保女郎 through a separate picker, types an ID number and uploads
 * four photos before submitting. Each photo tap records uploadTag and opens a gallery or camera
 * chooser. onActivityResult turns the result into a local JPEG and uploads it with UploadUtil,
 * whose callbacks post to handler, where the returned server path is stored in the slot that
 * uploadTag names and its thumbnail is shown. submit checks every field in turn and posts JSON,
 * and receive_data_json opens the waiting screen with the new orderCode.
 */
package com.brivavan.nvdaijia.find;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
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
import android.widget.RelativeLayout;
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

/**
 * 买保险：选保女郎（广播 update_helpInsure_userCode 带回），填身份证号、上传身份证和驾驶证照片，下单后进入待接单
 */
public class AddHelpInsureActivity extends BaseActivity implements UploadUtil.OnUploadProcessListener {

    RelativeLayout rl_serve;
    TextView tv_serve;

    EditText et_idcard;

    LinearLayout ll_idcard_front;
    LinearLayout ll_idcard_back;
    LinearLayout ll_driverimg_front;
    LinearLayout ll_driverimg_back;
    ImageView iv_idcard_front;
    ImageView iv_idcard_back;
    ImageView iv_driverimg_front;
    ImageView iv_driverimg_back;

    Button btn_submit;

    /**
     * 空串表示还没选保女郎
     */
    String helpInsureUserCode="";

    /**
     * Server paths of the four photos, each empty until its upload succeeds; submit sends them as
     * idCardImgFront, idCardImgBack, driverImgFront and driverImgBack.
     */
    String idcard_front="";
    String idcard_back="";
    String driverimg_front="";
    String driverimg_back="";
    /**
     * Names the photo slot that the next upload result belongs to; each tap sets it before the
     * chooser opens.
     */
    String uploadTag="";

    /**
     * TO_UPLOAD_FILE doubles as the gallery request code, while the other three values are message
     * what codes for handler.
     */
    protected static final int TO_UPLOAD_FILE = 1;
    protected static final int UPLOAD_FILE_DONE = 2;
    private static final int UPLOAD_INIT_PROCESS = 4;
    private static final int UPLOAD_IN_PROCESS = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_help_insure);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("update_helpInsure_userCode");
        // Android 13 (API 33) added the export flag for runtime receivers; RECEIVER_NOT_EXPORTED
        // accepts only broadcasts sent from within this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mBroadcastReceiver, intentFilter);
        }

        // Views must be looked up before bind_event attaches listeners to them.
        bind_var();
        bind_event();

        base_set_mothod();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not keep this destroyed
        // activity reachable.
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    private void bind_var(){
        rl_serve=(RelativeLayout)findViewById(R.id.rl_serve);
        tv_serve=(TextView)findViewById(R.id.tv_serve);

        et_idcard=(EditText)findViewById(R.id.et_idcard);

        ll_idcard_front=(LinearLayout)findViewById(R.id.ll_idcard_front);
        ll_idcard_back=(LinearLayout)findViewById(R.id.ll_idcard_back);
        ll_driverimg_front=(LinearLayout)findViewById(R.id.ll_driverimg_front);
        ll_driverimg_back=(LinearLayout)findViewById(R.id.ll_driverimg_back);
        iv_idcard_front=(ImageView)findViewById(R.id.iv_idcard_front);
        iv_idcard_back=(ImageView)findViewById(R.id.iv_idcard_back);
        iv_driverimg_front=(ImageView)findViewById(R.id.iv_driverimg_front);
        iv_driverimg_back=(ImageView)findViewById(R.id.iv_driverimg_back);

        btn_submit=(Button)findViewById(R.id.btn_submit);
    }

    private void bind_event(){
        rl_serve.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 选中的保女郎由 update_helpInsure_userCode 广播带回
                Intent intent=new Intent(mContext,SelectUserForHelpInsureActivity.class);
                startActivity(intent);
            }
        });

        ll_idcard_front.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 上传完成后按 uploadTag 存到对应的照片
                uploadTag="idcard_front";
                select_img();
            }
        });

        ll_idcard_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadTag="idcard_back";
                select_img();
            }
        });

        ll_driverimg_front.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadTag="driverimg_front";
                select_img();
            }
        });

        ll_driverimg_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadTag="driverimg_back";
                select_img();
            }
        });

        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void base_set_mothod(){
        set_ib_back();
        set_title("买保险");
    }

    // 选择图片来源：相册或相机
    private void select_img(){
        // Index 0 of items is the gallery and index 1 is the camera, matching the check in the
        // click handler.
        final CharSequence[] items = {getResources().getString(R.string.ziliao_photo), getResources().getString(R.string.ziliao_camera)};
        AlertDialog dlg = new AlertDialog.Builder(mContext)
                .setTitle(getResources().getString(R.string.ziliao_img_from))
                .setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (item == 1) {
                            // 启动系统相机
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera writes the full photo to head.jpg in the app's files
                            // directory through a FileProvider content URI built from the package
                            // name; onActivityResult reads the same path back.
                            String pathName = AddHelpInsureActivity.this.getFilesDir().getAbsolutePath() + "/head.jpg";
                            Uri photoUri = FileProvider.getUriForFile(mContext, getPackageName() + ".FILE_PROVIDER_PATHS", new File(pathName));
                            intent.putExtra(MediaStore.EXTRA_OUTPUT,photoUri);

                            startActivityForResult(intent, 2);//采用2作为请求相机功能的区分码
                        } else {
                            Intent intent;
                            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            // The pick targets the external images collection inside a chooser,
                            // and the result's getData is the content URI of the picked image.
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
        // Filled by whichever branch matches the request code and result, then handed to
        // uploadImg.
        String picPath = "";
        Log.e("requestCode", "" + requestCode);
        Log.e("resultCode", "" + resultCode);
        Log.e("data", "" + data);
        if (requestCode == TO_UPLOAD_FILE && resultCode == RESULT_OK
                && null != data.getData()) {
            // 从文件中选择
            try {
                // The picked image is decoded at full size and saved again as a quality-100 JPEG
                // under a timestamped name, so the upload reads a local file path instead of a
                // content URI.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData());
                picPath = saveLocalImage(bitmap).getPath();
                Log.e("file:", picPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (requestCode == 2 && resultCode == RESULT_OK) {
            // 从相机拍照，缩到 480 宽后存为 head2.jpg
            Bitmap photo = ResizeBitmap(BitmapFactory.decodeFile(getFilesDir().getAbsolutePath() + "/head.jpg"), 480);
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
            picPath = file.getPath();
            Log.e("file:", picPath);
        }

        uploadImg(picPath);
    }

    /**
     * Keeps the aspect ratio: for 4000x3000 and newWidht 480, the scale is 480 / 4000 = 0.12,
     * newHeight is (int) (3000 / 4000 * 480) = 360, and 360 / 3000 gives the same 0.12 vertically.
     * The source bitmap is recycled when a new one was made, so the caller must not use it
     * afterwards.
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
        // createBitmap can return the source itself when nothing changes, and recycling it then
        // would destroy the result.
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
        // A timestamped name puts each pick in its own file, and nothing here deletes these files.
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
        // The File is returned whether or not the write succeeded, because failures are only
        // logged.
        return fileName;
    }

    /**
     * Each upload callback only packs its values into a Message, so any view work happens on the
     * thread that owns handler.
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

    private void uploadImg(String picPath){
        try {
            // Signed like the other requests, with sign computed from timeStr; both go as form
            // fields with userCode next to the file part named "file".
            String httpUrl = MyCommon.getHttpUrl("Upload/Imgs");
            String timestr = MyCommon.getTimestr();
            String sign = MyCommon.getSign(timestr);
            UploadUtil uploadUtil =  UploadUtil.getInstance();
            // Registers this activity for the upload callbacks before the upload starts, so the
            // callbacks reach it.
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

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates the
     * activity, the main thread, so the Glide calls inside run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPLOAD_FILE_DONE:
                    Log.e("result", "响应码：" + msg.arg1 + "\n响应信息：" + msg.obj + "\n耗时：" + UploadUtil.getRequestTime() + "秒");
                    // arg1 is the responseCode passed to onUploadDone, and 1 counts as success;
                    // msg.obj is the response text, read as JSON with the path under data.
                    if(msg.arg1 == 1) {
                        String imgPath = "";
                        try{
                            JSONObject JSoutput = new JSONObject(msg.obj.toString());
                            JSONObject data = JSoutput.getJSONObject("data");
                            imgPath = data.getString("path");
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        // 64x64 缩略图：图片地址 + "_64x64." + 后缀名
                        String thumbUrl = MyCommon.getImgHost+imgPath+"_64x64."+ MyCommon.getExtensionName(imgPath);
                        RequestOptions options = new RequestOptions().error(R.mipmap.def_none).dontAnimate();
                        // The slot is chosen by uploadTag when the result arrives, not when the
                        // upload began.
                        if(uploadTag.equals("idcard_front")) {
                            idcard_front = imgPath;
                            Glide.with(mContext).load(thumbUrl).apply(options).into(iv_idcard_front);
                        }
                        if(uploadTag.equals("idcard_back")) {
                            idcard_back = imgPath;
                            Glide.with(mContext).load(thumbUrl).apply(options).into(iv_idcard_back);
                        }
                        if(uploadTag.equals("driverimg_front")) {
                            driverimg_front = imgPath;
                            Glide.with(mContext).load(thumbUrl).apply(options).into(iv_driverimg_front);
                        }
                        if(uploadTag.equals("driverimg_back")) {
                            driverimg_back = imgPath;
                            Glide.with(mContext).load(thumbUrl).apply(options).into(iv_driverimg_back);
                        }
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void submit(){
        // Checks stop at the first failure, so the user sees one prompt at a time: 保女郎 chosen, not
        // self, ID number, then the four photos in order.
        String idcard=et_idcard.getText().toString().trim();

        if(helpInsureUserCode.equals("")){
            show_msg("选择保女郎");
            return;
        }
        // 不能给自己下单
        if(helpInsureUserCode.equals(this.getUserCode())){
            show_msg("选择其它保女郎");
            return;
        }
        // Only emptiness after trimming is checked here; the number's format is not checked here.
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
        if(driverimg_front.equals("")){
            show_msg("上传驾驶证主页");
            return;
        }
        if(driverimg_back.equals("")){
            show_msg("上传驾驶证副页");
            return;
        }

        // Signed like the upload: sign is derived from this timeStr, and both are sent in the
        // body.
        String timeStr= MyCommon.getTimestr();
        String sign=MyCommon.getSign(timeStr);
        JSONObject postData=new JSONObject();
        try{
            postData.put("timeStr",timeStr);
            postData.put("sign",sign);
            postData.put("userCode",this.getUserCode());
            postData.put("idCard",idcard);
            postData.put("idCardImgFront",idcard_front);
            postData.put("idCardImgBack",idcard_back);
            postData.put("driverImgFront",driverimg_front);
            postData.put("driverImgBack",driverimg_back);

            postData.put("helpInsureUserCode",helpInsureUserCode);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Request id 1 routes the JSON reply to the matching branch of receive_data_json.
        this.com_post_data_json(MyCommon.getHttpUrl("Order/AddHelpInsure"),postData,1);
    }

    @Override
    protected void receive_data_json(Object result, int request_id) {
        if(request_id==1){
            try{
                JSONObject response=(JSONObject)result;

                // A reply without orderCode throws; the error is logged and the form stays open.
                String orderCode=response.getString("orderCode");

                // 等保女郎接单
                Intent intent=new Intent(mContext,WaitReceiptHelpInsureActivity.class);
                intent.putExtra("orderCode",orderCode);
                startActivity(intent);

                // finish removes this form, so going back from the waiting screen does not return
                // to it.
                finish();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /*接收广播*/
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only one action is registered, and the check keeps the receiver to that action.
            String action = intent.getAction();

            if (action.equals("update_helpInsure_userCode")){
                // A receiver registered without a Handler runs on the main thread, so tv_serve can
                // be updated directly.
                helpInsureUserCode=intent.getStringExtra("helpInsureUserCode");
                String helpInsureUserName=intent.getStringExtra("helpInsureUserName");
                tv_serve.setText(helpInsureUserName);
            }
        }
    };
}

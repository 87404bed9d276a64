/*
 * Shows the user's profile (head image, id, nickname, gender) and lets each part be changed. The
 * profile comes from a signed "User/Info" post, which is reloaded on every resume, on an
 * "update_ziliao" broadcast and after a successful upload. The id, nickname and gender rows open
 * their own editor screens. The head image row offers gallery or camera, and both paths end in
 * cropPhoto, whose result is saved as a JPEG and handed to UploadUtil. UploadUtil's callbacks
 * become handler messages, and a done message with code 1 stores the new path in the "FrontUser"
 * preferences, broadcasts "update_mine" and reloads.
 */
package com.brivavan.nvdaijia.mine.data;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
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

public class DataMainActivity extends BaseActivity implements UploadUtil.OnUploadProcessListener {

    // 定义图片变量
    public static final int TO_SELECT_PHOTO = 3;
    private RelativeLayout rl_headimg;
    private ImageView iv_headimg;
    private RelativeLayout rl_id;
    private TextView tv_id;
    private RelativeLayout rl_nickname;
    private TextView tv_nickname;
    private RelativeLayout rl_gender;
    private TextView tv_gender;

    /**
     * Shown in uploadImg and dismissed in onUploadDone.
     */
    private ProgressDialog pd;

    /**
     * Request code for the gallery pick. The camera uses the literal 2 and the crop uses the
     * literal 3, both checked in onActivityResult.
     */
    protected static final int TO_UPLOAD_FILE = 1;
    /**
     * Message codes for handler. Only UPLOAD_FILE_DONE is acted on there; the two progress codes
     * are posted but reach only the default handling.
     */
    protected static final int UPLOAD_FILE_DONE = 2;
    private static final int UPLOAD_INIT_PROCESS = 4;
    private static final int UPLOAD_IN_PROCESS = 5;

    //接收资料更新广播
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only this action is handled. It reloads the profile so that edits made in the child
            // screens show up here.
            if(action.equals("update_ziliao")){
                loadData();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_main);

        //注册资料更新广播
        IntentFilter myIntentFilter = new IntentFilter();
        // The receiver is registered here and unregistered in onDestroy, so the two calls must
        // stay paired.
        myIntentFilter.addAction("update_ziliao");
        //注册广播
        ContextCompat.registerReceiver(this, mBroadcastReceiver, myIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        iv_headimg = (ImageView)findViewById(R.id.iv_headimg);
        rl_headimg = (RelativeLayout)findViewById(R.id.rl_headimg);
        rl_headimg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final CharSequence[] items = {getResources().getString(R.string.ziliao_photo),
                        getResources().getString(R.string.ziliao_camera)};
                AlertDialog imageDialog = new AlertDialog.Builder(mContext)
                        .setTitle(getResources().getString(R.string.ziliao_img_from))
                        .setItems(items, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // Index 1 is the second entry, the camera; any other index opens
                                // the gallery chooser.
                                if(item == 1){
                                    // 拍照，结果写入 head.jpg
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // The camera writes its full-size photo to head.jpg in the
                                    // internal files dir. The file is exposed through the
                                    // FileProvider authority packageName + ".FILE_PROVIDER_PATHS",
                                    // which must match the provider's declared authority.
                                    String path = getFilesDir().getAbsolutePath() + "/head.jpg";
                                    // 从File类获取到具体的路径
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(mContext,getPackageName()+".FILE_PROVIDER_PATHS",new File(path)));
                                    // Request code 2 makes onActivityResult read head.jpg back.
                                    startActivityForResult(intent, 2);
                                }else{
                                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                    intent.setType("image/*");
                                    Intent it = Intent.createChooser(intent, "选择图片");
                                    startActivityForResult(it, TO_UPLOAD_FILE);
                                }
                            }
                        })
                        .setNegativeButton(getResources().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                dialog.cancel();
                            }
                        })
                        .create();
                imageDialog.show();
            }
        });

        tv_id = (TextView)findViewById(R.id.tv_id);
        rl_id = (RelativeLayout)findViewById(R.id.rl_id);
        // The id, nickname and gender rows use plain startActivity. No result comes back; this
        // screen refreshes through onResume and the broadcast.
        rl_id.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, IdSetActivity.class);
                startActivity(intent);
            }
        });

        tv_nickname = (TextView)findViewById(R.id.tv_nickname);
        rl_nickname = (RelativeLayout)findViewById(R.id.rl_nickname);
        rl_nickname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, NameSetActivity.class);
                startActivity(intent);
            }
        });

        tv_gender = (TextView)findViewById(R.id.tv_gender);
        rl_gender = (RelativeLayout)findViewById(R.id.rl_gender);
        rl_gender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, GenderSetActivity.class);
                startActivity(intent);
            }
        });

        set_ib_back();
        set_title("我的资料");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up changes made in the editor screens opened above.
        loadData();
    }

    @Override
    public void onDestroy() {
        //注销资料更新广播
        unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    private void loadData(){
        String timestr = MyCommon.getTimestr();
        String sign = MyCommon.getSign(timestr);

        JSONObject postData = new JSONObject();
        try {
            postData.put("timeStr", timestr);
            postData.put("sign", sign);
            postData.put("userCode", getUserCode());
        } catch (Exception e) {
            e.printStackTrace();
        }
        com_post_data_json(MyCommon.getHttpUrl("User/Info"), postData, 1);
    }

    @Override
    protected void receive_data_json(Object obj, int op_code) {
        if(op_code == 1){
            try {
                JSONObject jo = (JSONObject) obj;
                JSONObject user = jo.getJSONObject("user");

                // If any key is missing, getString throws, and the catch skips the remaining
                // fields, including the head image.
                tv_nickname.setText(user.getString("name"));
                tv_id.setText(user.getString("id"));
                tv_gender.setText(user.getString("gender"));

                String headimg_url = user.getString("headImg");
                // The server sends the text "null" when no head image is set, and the view then
                // keeps its current picture.
                if(!headimg_url.equals("null")){
                    // The relative path is joined to the image host and a thumbnail suffix is
                    // added. For a path "u/1.jpg" with extension "jpg", the load URL becomes host
                    // + "u/1.jpg_64x64.jpg".
                    headimg_url = MyCommon.getImgHost + headimg_url;
                    String extension_name = MyCommon.getExtensionName(headimg_url);
                    // A failed load shows def_none. The image gets corners rounded by 10 pixels
                    // and no animation.
                    RequestOptions options = new RequestOptions().error(R.mipmap.def_none);
                    options = options.transform(new RoundedCorners(10))
                            .dontAnimate();
                    Glide.with(mContext)
                            .load(headimg_url + "_64x64." + extension_name)
                            .apply(options)
                            .into(iv_headimg);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("requestCode", requestCode + "");
        Log.e("resultCode", resultCode + "");
        Log.e("data", data + "");
        // Any result other than RESULT_OK, such as a cancelled picker, camera or crop, returns
        // before any request code is checked.
        switch (resultCode) {
            case RESULT_OK:
                break;

            default:
                return;
        }

        // The picked image is decoded to a bitmap, saved again as a cache JPEG by saveImage and
        // wrapped in a FileProvider URI so the crop activity can read it.
        if (requestCode == TO_UPLOAD_FILE) {
            if (data.getData() != null) {
                try {
                    // 下面的这个是生成的图片
                    File file = saveImage(MediaStore.Images.Media.getBitmap(getContentResolver(), data.getData()));
                    // 从File类获取到具体的路径
                    Uri imgUri = FileProvider.getUriForFile(mContext,getPackageName()+".FILE_PROVIDER_PATHS",file);
                    cropPhoto(imgUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // 相机
        if (requestCode == 2) {
            // 获得图片
            Bitmap bitmap = BitmapFactory.decodeFile(getFilesDir().getAbsolutePath() + "/head.jpg");
            // The photo is scaled to 480 pixels wide with its aspect ratio kept, then written at
            // JPEG quality 50 to head2.jpg. This keeps the camera output in head.jpg separate from
            // the smaller crop input.
            bitmap = ResizeBitmap(bitmap, 480);
            File file2 = new File(getFilesDir().getAbsolutePath() + "/head2.jpg");
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(file2);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
                outputStream.flush();
                outputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            cropPhoto(FileProvider.getUriForFile(mContext,getPackageName()+".FILE_PROVIDER_PATHS",file2));
        }

        // 裁剪
        if (requestCode == 3 && data != null) {
            Bundle extras = data.getExtras();
            Bitmap bitmap = extras.getParcelable("data");
            if (bitmap != null) {
                // The bitmap is saved to a new timestamped cache file, and that file's path is
                // what UploadUtil sends.
                File file = saveImage(bitmap);
                String str_file_path = file.getPath();
                Log.e("file:", str_file_path);

                uploadImg(str_file_path);
            }
        }
    }

    /*
     * @brief 缩放一个bitmap
     */
    public Bitmap ResizeBitmap(Bitmap bitmap, int newWidth) {

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float w = width;
        float h = height;

        // Height follows the aspect ratio. For a 1920x1080 bitmap and newWidth 480, this gives
        // 1080 / 1920 * 480 = 270, truncated to an int.
        int newHeight = (int) (h / w * newWidth);

        // In that example, sX = 480 / 1920 = 0.25 and sY = 270 / 1080 = 0.25, so both axes scale
        // equally apart from the truncation.
        float sX = newWidth / w;
        float sY = newHeight / h;
        Matrix matrix = new Matrix();
        matrix.postScale(sX, sY);
        // resize bitmap
        Bitmap new_bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        // The input bitmap is recycled unless it is the one returned, so callers must use only the returned one.
        if (new_bitmap != bitmap) {
            bitmap.recycle();
        }
        return new_bitmap;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG into a fixed subfolder of the external cache dir and
     * names it by the current millisecond time. The File is returned even when writing it failed.
     */
    public  File saveImage(Bitmap bm)  {
        //指定我们想要存储文件的地址
        File saveFile = new File(mContext.getExternalCacheDir(), "Boohee");
        //如果指定文件夹不存在，则创建该文件夹
        if (!saveFile.exists()) {
            // mkdir creates only this one folder level under the cache dir.
            saveFile.mkdir();
        }
        String fileName = System.currentTimeMillis() + ".jpg";
        saveFile = new File(saveFile, fileName);
        try {
            FileOutputStream saveImgOut = new FileOutputStream(saveFile);
            // 将Bitmap压缩成JPEG编码，质量为100%存储
            bm.compress(Bitmap.CompressFormat.JPEG, 100, saveImgOut);
            saveImgOut.flush();
            saveImgOut.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return saveFile;
    }

    private void uploadImg(String file_path) {
        try {
            // The dialog opens before the upload starts, and onUploadDone closes it.
            pd = ProgressDialog.show(mContext, "", "上传中...");
            String requestURL = MyCommon.getHttpUrl("Upload/HeadImg");

            String timestr = MyCommon.getTimestr();
            String sign = MyCommon.getSign(timestr);

            // 圖檔路徑
            String srcPath = file_path;
            UploadUtil uploadUtil = UploadUtil.getInstance();
            // With this activity as listener, progress and completion arrive in initUpload,
            // onUploadProcess and onUploadDone below.
            uploadUtil.setOnUploadProcessListener(this);  //设置监听器监听上传状态

            // The same signed fields used by the JSON requests are sent here as form parameters,
            // next to the file part named "file".
            Map<String, String> params = new HashMap<String, String>();
            params.put("userCode", getUserCode());
            params.put("timeStr", timestr);
            params.put("sign", sign);

            uploadUtil.uploadFile( srcPath,"file",requestURL,params);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cropPhoto(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        // The read and write grant flags let the crop activity open the FileProvider URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // Asks for a 1:1 square cropped to 250x250 and returned inline ("return-data"), read back
        // under request code 3.
        intent.putExtra("aspectX", 1); // aspectY 宽高的比例
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 250);
        intent.putExtra("outputY", 250);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 3);
    }

    @Override
    public void onUploadDone(int responseCode, String message) {
        // The dialog is dismissed directly here. The rest goes through handler so the toast and
        // reload run on the thread that owns handler.
        pd.dismiss();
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

    /**
     * Created with the no-argument constructor while the activity is being constructed, so it uses
     * that thread's looper.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Toast toast = null;
            // arg1 carries the response code. Code 1 shows "Saved successfully!", and any other
            // code shows the code, the message and the request time from UploadUtil.
            if (msg.what == UPLOAD_FILE_DONE) {
                String result = "响应码：" + msg.arg1 + "\n响应信息：" + msg.obj
                        + "\n耗时：" + UploadUtil.getRequestTime() + "秒";
                toast = Toast
                        .makeText(mContext, msg.arg1 == 1 ? "保存成功！" : result, Toast.LENGTH_LONG);
                toast.show();
                if(msg.arg1 == 1){
                    try {
                        // On success, msg.obj holds the response text, parsed here for data.path.
                        JSONObject jo = new JSONObject(msg.obj.toString());
                        JSONObject data = jo.getJSONObject("data");
                        String headImg = data.getString("path");

                        SharedPreferences tdSetting = getSharedPreferences("FrontUser",0);
                        SharedPreferences.Editor tdEditTor = tdSetting.edit();
                        tdEditTor.putString("headImg", headImg);
                        tdEditTor.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The broadcast and reload sit outside the try, so they run even if reading
                    // the path failed.
                    sendBroadcast(new Intent("update_mine"));
                    loadData();
                }
            }
            super.handleMessage(msg);
        }

    };

}

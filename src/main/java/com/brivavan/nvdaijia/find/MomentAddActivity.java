/*
 * Composes a post with text and up to nine photos, uploads each photo to "Upload/Imgs", then
 * submits the post to "Moment/Add". When send is pressed, a worker thread polls every 100 ms and
 * starts one UploadUtil upload at a time. UploadUtil's callbacks are turned into handler messages,
 * and the UPLOAD_FILE_DONE case records the server path and advances pos. The worker and the
 * handler share tagg, pos, upload_tag and addImgList. Once pos passes the last photo, the worker
 * posts message 11; the handler then dismisses the progress dialog and calls send_fabu. A reply
 * with urlcode 1 broadcasts "pyquan_add_ok" and closes the screen.
 */
package com.brivavan.nvdaijia.find;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerPreviewActivity;
import cn.bingoogolapple.photopicker.widget.BGASortableNinePhotoLayout;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.common.UploadImg.UploadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class MomentAddActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks,
        BGASortableNinePhotoLayout.Delegate, UploadUtil.OnUploadProcessListener {

    /**
     * RC_CHOOSE_PHOTO and PRC_PHOTO_PICKER are both 1 but do not clash: one is an activity-result
     * request code and the other a permission request code.
     */
    private static final int RC_CHOOSE_PHOTO = 1;
    private static final int RC_PHOTO_PREVIEW = 2;
    private static final int PRC_PHOTO_PICKER = 1;

    private EditText mContentEt;
    private BGASortableNinePhotoLayout mPhotosSnpl;
    private Button btn_sned;

    private ProgressDialog pd;
    /**
     * Server paths of the photos uploaded so far, in grid order. send_fabu reads this list to
     * build "imgs".
     */
    private List<Map<String, Object>> addImgList = new ArrayList<Map<String, Object>>();
    /**
     * Keeps the upload worker looping. It is cleared when all photos are done or by stopUpload.
     */
    private Boolean tagg = true;
    /**
     * Index in the grid's photo list of the next photo to upload.
     */
    private int pos = 0;
    /**
     * -1 means the worker may start the next upload. 1 means an upload is in progress, and the
     * worker waits until the done handler resets it.
     */
    private int upload_tag = -1;
    /**
     * Overwritten in onCreate by the "from" intent extra. It sets the title tag and is sent as the
     * post's "type".
     */
    private String from = "";

    public static final int TO_SELECT_PHOTO = 3;
    protected static final int TO_UPLOAD_FILE = 1;
    protected static final int UPLOAD_FILE_DONE = 2;//上传文件结果
    /**
     * Sent by initUpload and onUploadProcess. The handler has no case for these values, so those
     * messages go straight to super.handleMessage.
     */
    private static final int UPLOAD_INIT_PROCESS = 4;//上传初始化

    private static final int UPLOAD_IN_PROCESS = 5;//上传中


    /**
     * Created while the activity is being constructed, so its messages are handled on the UI
     * thread. The dialog can therefore be dismissed and the post sent from here, even though the
     * upload callbacks come from elsewhere.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {

            switch (msg.what) {
                case UPLOAD_FILE_DONE:
                    String result = "响应码：" + msg.arg1 + "\n响应信息：" + msg.obj
                            + "\n耗时：" + UploadUtil.getRequestTime() + "秒";
                    Log.e("result", result);
                    // Only response code 1 counts as success. The path under data.path is kept,
                    // pos moves to the next photo, and upload_tag returns to -1 so the worker
                    // starts the next upload. On any other code, or if data.path is missing, the
                    // worker stops and the progress dialog closes.
                    if (msg.arg1 == 1) {
                        try {
                            JSONObject jsonObject = new JSONObject(msg.obj
                                    .toString());
                            JSONObject tempObject = jsonObject
                                    .getJSONObject("data");
                            String path = tempObject.getString("path");

                            Map<String, Object> imgPath = new HashMap<String, Object>();
                            imgPath.put("path", path);
                            addImgList.add(imgPath);

                            pos++;
                            upload_tag = -1;
                        } catch (Exception e) {
                            e.printStackTrace();
                            stopUpload();
                        }
                    } else {
                        stopUpload();
                    }
                    break;

                // 图片全部上传后发布
                case 11:
                    // The worker packs the trimmed text into a map under "msg". It is unpacked
                    // here so the request is sent from the UI thread.
                    Map<String, String> pmap = (Map<String, String>) msg.obj;
                    String temp_comment = pmap.get("msg").toString();
                    pd.dismiss();
                    send_fabu(temp_comment);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_moment_add);

        from = this.getIntent().getStringExtra("from");

        mContentEt = (EditText) findViewById(R.id.et_moment_add_content);
        mPhotosSnpl = (BGASortableNinePhotoLayout) findViewById(R.id.snpl_moment_add_photos);

        btn_sned = (Button) this.findViewById(R.id.btn_send);
        btn_sned.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending needs at least some non-blank text or one photo.
                if (mContentEt.getText().toString().trim().length() == 0&&mPhotosSnpl.getItemCount()==0) {
                    show_msg("输入文字或选择图片");
                    return;
                }
                // Resets all shared upload state before starting a new worker, so a second send
                // does not reuse paths or positions from an earlier attempt.
                pd = ProgressDialog.show(mContext, "","上传中...");
                tagg = true;
                pos = 0;
                upload_tag = -1;
                addImgList.clear();
                Thread t_upload = new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                while (tagg) {
                                    try {
                                        // Reads the grid's list again on each 100 ms pass. Example
                                        // with 3 photos: uploads start at pos 0, 1 and 2, each
                                        // after the previous one succeeds; when pos reaches 3 the
                                        // else branch posts the text.
                                        ArrayList<String> photoList = mPhotosSnpl.getData();

                                        if (pos < photoList.size()) {
                                            if (upload_tag == -1) {
                                                // Set before the upload starts, so later passes skip
                                                // this block until UPLOAD_FILE_DONE sets it back to
                                                // -1.
                                                upload_tag = 1;
                                                String photoPath = photoList.get(pos);
                                                String picPath = photoPath;
                                                if (!picPath.equals("")) {
                                                    try {
                                                        String HttpUrl = MyCommon
                                                                .getHttpUrl("Upload/Imgs");
                                                        String ts = MyCommon.getTimestr();
                                                        String sign = MyCommon.getSign(ts);

                                                        Map<String, String> params = new HashMap<String, String>();
                                                        params.put("userCode",getUserCode());
                                                        params.put("timeStr",ts);
                                                        params.put("sign",sign);
                                                        UploadUtil uploadUtil = UploadUtil
                                                                .getInstance();
                                                        // The activity registers as the listener, so
                                                        // onUploadDone, onUploadProcess and initUpload
                                                        // receive this upload's events.
                                                        uploadUtil.setOnUploadProcessListener(MomentAddActivity.this); // 设置监听器监听上传状态
                                                        uploadUtil.uploadFile(picPath, "file", HttpUrl,
                                                                params);

                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        } else {
                                            // Reached at once when the grid is empty, so a
                                            // text-only post is sent with an empty "imgs" array.
                                            tagg = false;

                                            for (int i = 0; i < addImgList.size(); i++) {
                                                Map<String, Object> onemap = addImgList.get(i);
                                                String path = onemap.get("path").toString();
                                                Log.e(i + "-----", path);
                                            }

                                            String temp_content = mContentEt.getText().toString().trim();
                                            Map<String, String> pmap = new HashMap<String, String>();
                                            pmap.put("msg", temp_content);

                                            android.os.Message message = android.os.Message.obtain();
                                            message.what = 11;
                                            message.obj = pmap;
                                            handler.sendMessage(message);
                                        }

                                        SystemClock.sleep(100);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            }
                        });
                t_upload.start();
            }
        });

        // The grid holds at most 9 photos, can be reordered by dragging, and shows a plus tile
        // while room remains.
        mPhotosSnpl.setMaxItemCount(9);
        mPhotosSnpl.setEditable(true);
        mPhotosSnpl.setPlusEnable(true);
        mPhotosSnpl.setSortable(true);
        mPhotosSnpl.setDelegate(this);

        String tag = "";

        // Each known "from" value adds a tag to the title. "stall" and any other value leave the
        // tag empty, so the title shows "摆地摊" alone.
        if (from.equals("helpBad")) {
            tag = "道路救援";
        } else if (from.equals("helpCheck")) {
            tag = "代审车";
        } else if (from.equals("helpInsure")) {
            tag = "保女郎";
        } else if (from.equals("teaGirl")) {
            tag = "茶仙子";
        } else if (from.equals("mealGuid")) {
            tag = "点菜师";
        } else if (from.equals("wineGuid")) {
            tag = "酒艺师";
        } else if (from.equals("afterMeal")) {
            tag = "茶余饭后";
        } else if (from.equals("stall")) {

        }

        set_ib_back();
        if (tag.equals("")) {
            set_title("摆地摊");
        } else {
            set_title("摆地摊(" + tag + ")");
        }
    }


    @Override
    public void onClickAddNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, ArrayList<String> models) {
        choicePhotoWrapper();
    }

    @Override
    public void onClickDeleteNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models) {
        // Removes the photo from the grid only; nothing uploaded is affected, since uploads happen
        // only on send.
        mPhotosSnpl.removeItem(position);
    }

    @Override
    public void onClickNinePhotoItem(BGASortableNinePhotoLayout sortableNinePhotoLayout, View view, int position, String model, ArrayList<String> models) {
        // The current photos are passed as both the previewed set and the selected set, and the
        // result comes back under RC_PHOTO_PREVIEW.
        startActivityForResult(new BGAPhotoPickerPreviewActivity.IntentBuilder(this)
                .previewPhotos(models) // 当前预览的图片路径集合
                .selectedPhotos(models) // 当前已选中的图片路径集合
                .maxChooseCount(mPhotosSnpl.getMaxItemCount()) // 图片选择张数的最大值
                .currentPosition(position) // 当前预览图片的索引
                .isFromTakePhoto(false) // 是否是拍完照后跳转过来
                .build(), RC_PHOTO_PREVIEW);
    }

    @Override
    public void onNinePhotoItemExchanged(BGASortableNinePhotoLayout sortableNinePhotoLayout, int fromPosition, int toPosition, ArrayList<String> models) {
        Toast.makeText(this, "排序发生变化", Toast.LENGTH_SHORT).show();
    }

    /**
     * EasyPermissions calls this method again once PRC_PHOTO_PICKER permissions are granted, so
     * the picker opens without a second tap.
     */
    @AfterPermissionGranted(PRC_PHOTO_PICKER)
    private void choicePhotoWrapper() {
        // 拍照后照片的存放目录
        File takePhotoDir = new File(Environment.getExternalStorageDirectory(), "BGAPhotoPickerTakePhoto");

        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(this, perms)) {
            // The picker's limit is the space left in the grid. For example, with 4 photos already
            // chosen it allows 5 more.
            startActivityForResult(new BGAPhotoPickerActivity.IntentBuilder(this)
                    .cameraFileDir(takePhotoDir) // 拍照后照片的存放目录
                    .maxChooseCount(mPhotosSnpl.getMaxItemCount() - mPhotosSnpl.getItemCount()) // 图片选择张数的最大值
                    .selectedPhotos(null) // 当前已选中的图片路径集合
                    .pauseOnScroll(false) // 滚动列表时是否暂停加载图片
                    .build(), RC_CHOOSE_PHOTO);
        } else {
            // Both external-storage write and camera permission are required. If either is
            // missing, both are requested with a rationale message.
            EasyPermissions.requestPermissions(this, "图片选择需要以下权限:\n\n1.访问设备上的照片\n\n2.拍照", PRC_PHOTO_PICKER, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 将请求结果传递EasyPermission库处理
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == PRC_PHOTO_PICKER) {
            Toast.makeText(this, "您拒绝了「图片选择」所需要的相关权限!", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Photos from the picker are appended only on RESULT_OK. A preview result replaces the
        // whole grid list with the preview's selection.
        if (resultCode == RESULT_OK && requestCode == RC_CHOOSE_PHOTO) {
            mPhotosSnpl.addMoreData(BGAPhotoPickerActivity.getSelectedPhotos(data));
        } else if (requestCode == RC_PHOTO_PREVIEW) {
            mPhotosSnpl.setData(BGAPhotoPickerPreviewActivity.getSelectedPhotos(data));
        }
    }


    /**
     * Ends the worker loop, closes the dialog and reports failure. Paths collected so far stay in
     * addImgList until the next send clears them.
     */
    private void stopUpload() {
        tagg = false;
        pd.dismiss();
        show_msg("图片上传失败");
    }

    private void send_fabu(String temp_content) {
        // The user code is read from the "FrontUser" preference store under "userCode", not
        // through getUserCode as during the uploads.
        String userCode = MyCommon.get_sp(mContext, "FrontUser", "userCode");
        String ts = MyCommon.getTimestr();
        String sign = MyCommon.getSign(ts);

        JSONObject jsonbody = new JSONObject();
        try {
            jsonbody.put("timeStr",ts);
            jsonbody.put("sign",sign);
            jsonbody.put("userCode", userCode);
            jsonbody.put("title", temp_content);

            // 处理imgs
            JSONArray imgs_json = new JSONArray();
            // Copies the uploaded paths, in upload order, into the "imgs" array.
            for (int m = 0; m < addImgList.size(); m++) {
                Map<String, Object> onemap = addImgList.get(m);
                String path = onemap.get("path").toString();
                imgs_json.put(path);
            }
            jsonbody.put("imgs", imgs_json);
            jsonbody.put("type", from);

        } catch (Exception e) {
            e.printStackTrace();
        }
        com_post_data_json(MyCommon.getHttpUrl("Moment/Add"), jsonbody, 1);
    }


    @Override
    protected void receive_data_json(Object data_json, int urlcode) {
        if (urlcode == 1) {
            try {
                JSONObject jsonbody = (JSONObject) data_json;
                // Any reply with urlcode 1 broadcasts "pyquan_add_ok" and closes the screen; the
                // reply body is not checked.
                sendBroadcast(new Intent("pyquan_add_ok"));
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 下面是服务器上传图片的代码
     **/
    // 上传回应结果
    @Override
    public void onUploadDone(int responseCode, String message) {
        // Forwards the response code and body to the handler as UPLOAD_FILE_DONE, so the next step
        // runs on the UI thread whatever thread UploadUtil calls back on.
        android.os.Message msg = android.os.Message.obtain();
        msg.what = UPLOAD_FILE_DONE;
        msg.arg1 = responseCode;
        msg.obj = message;
        handler.sendMessage(msg);
    }

    @Override
    public void onUploadProcess(int uploadSize) {
        android.os.Message msg = android.os.Message.obtain();
        msg.what = UPLOAD_IN_PROCESS;
        msg.arg1 = uploadSize;
        handler.sendMessage(msg);
    }

    @Override
    public void initUpload(int fileSize) {
        android.os.Message msg = android.os.Message.obtain();
        msg.what = UPLOAD_INIT_PROCESS;
        msg.arg1 = fileSize;
        handler.sendMessage(msg);
    }

}

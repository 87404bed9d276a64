/*
 * Collects an id, a phone number and a password entered twice, checks them locally, and posts them
 * with a time-based sign to Login/RegSimple. The agreement radio button must have been clicked
 * into its checked state first. onCreate reads os and regId from the launching intent and routes
 * clicks on the three views to onClick. The tag-1 reply reaches receive_data_json, which stores
 * the returned user in the FrontUser preferences and makes sure the content-provider row exists
 * and carries the new userCode. It then broadcasts start_socket, opens BaseTabActivity and, two
 * seconds later, clears the activity stack and finishes.
 */
package com.brivavan.nvdaijia.registerLogin;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.BaseTabActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.common.xj_AM;
import com.brivavan.nvdaijia.other.HrefActivity;

import org.json.JSONObject;

/**
 * 用户注册
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private Button btn_over;                              //注册按钮
    /**
     * Both are overwritten in onCreate from the intent extras and sent as appOs and regId;
     * getStringExtra gives null when an extra is absent.
     */
    private String os="",regId="";                        //来源，安卓app----注册成功的regId
    private EditText et_id;                               //代驾号
    private EditText et_phone;                            //电话号码
    private EditText et_pwd;                              //密码
    private EditText et_pwd_again;                        //再次输入密码
    private RadioButton rb_xieyi;                         //选择隐私协议
    private TextView tv_xieyi;                            //隐私协议
    /**
     * Holds the radio button's checked state as of its last click; registration is refused while
     * it is false.
     */
    private Boolean agreeXieyi=false;                     //是否同意隐私协议


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        //获取值
        Intent intent = getIntent();
        os = intent.getStringExtra("os");
        regId = intent.getStringExtra("regId");

        et_id = (EditText) findViewById(R.id.et_id);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_pwd = (EditText) findViewById(R.id.et_pwd);
        et_pwd_again = (EditText) findViewById(R.id.et_pwd_again);
        btn_over = (Button) findViewById(R.id.btn_over);
        rb_xieyi = (RadioButton) findViewById(R.id.rb_xieyi);
        tv_xieyi = (TextView) findViewById(R.id.tv_xieyi);

        rb_xieyi.setOnClickListener(this);
        tv_xieyi.setOnClickListener(this);
        btn_over.setOnClickListener(this);

        set_ib_back();
        set_title("注册");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.rb_xieyi:
                // The flag copies the checked state only when this view is clicked, so it changes
                // at no other time.
                if (rb_xieyi.isChecked()) {
                    agreeXieyi = true;
                }else {
                    agreeXieyi = false;
                }
                break;

            case R.id.tv_xieyi://查看隐私协议

                // Opens the agreement page in HrefActivity, passing its title and address as
                // extras.
                Intent intent = new Intent(mContext, HrefActivity.class);
                intent.putExtra("title", "隐私协议");
                intent.putExtra("href", "http://privacy.example/#/xieyisimple");
                startActivity(intent);
                break;

            case R.id.btn_over:// 注册

                String id = et_id.getText().toString().trim();
                String phone = et_phone.getText().toString().trim();
                String pwd = et_pwd.getText().toString().trim();
                String pwdAgain = et_pwd_again.getText().toString().trim();

                // Checks run in this order and stop at the first failure, so only one message is
                // shown; for example "abc12", if accepted by isLetterDigit, still fails the next
                // check because it has 5 characters, below 6.
                if(!MyCommon.isLetterDigit(id)){
                    show_msg("代驾号只能是字母或数字");
                    return;
                }else if(id.length()<6||id.length()>20){
                    show_msg("代驾号长度应在6至20之间");
                    return;
                }else if (pwd.length()<6||pwd.length()>20) {
                    show_msg(getResources().getString(R.string.reg_pwd_error));
                    return;
                } else if (!pwd.equals(pwdAgain)) {
                    show_msg("两次密码不一致");
                    return;
                } else if (!MyCommon.isMobile(phone)) {
                    show_msg(getResources().getString(R.string.reg_phone_error));
                    return;
                }else if(!agreeXieyi){
                    show_msg("先阅读并同意隐私协议");
                    return;
                }

                // The sign is computed from the same time string that is sent as timeStr, so both
                // must come from this one call.
                String time = MyCommon.getTimestr();
                String sign = MyCommon.getSign(time);
                //提交到服务器
                JSONObject jsonObject = new JSONObject();
                // If a put throws, the exception is only printed and the partly filled object is
                // still posted below.
                try {
                    jsonObject.put("timeStr",time);
                    jsonObject.put("sign",sign);

                    jsonObject.put("id", id);
                    jsonObject.put("phone", phone);
                    jsonObject.put("pwd", pwd);
                    jsonObject.put("appOs", os);
                    jsonObject.put("regId", regId);
                    // deviceToken is always sent empty and osType is fixed to Android.
                    jsonObject.put("deviceToken", "");
                    jsonObject.put("osType", "Android");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String url = MyCommon.getHttpUrl("Login/RegSimple");
                // Tag 1 identifies this request when its reply reaches receive_data_json.
                com_post_data_json(url, jsonObject, 1);
                break;
        }
    }

    /**
     * 初始化数据库
     * @param userCode 用户编码
     */
    private void init_database(String userCode){
        //初始化数据库数据
        Uri uri = Uri.parse("content://" + MyCommon.db_authority + "/" + MyCommon.db_table_name);
        // Queries the whole table, and only an empty table gets a seed row; an existing row is
        // kept and has its UserCode rewritten by update_database.
        Cursor cursor = getContentResolver().query(uri,null,null,null,null);
        //如果记录为0，执行插入操作
        if(cursor.getCount()==0){
            ContentValues values = new ContentValues();
            // Tag holds MyCommon.db_tag, the same value update_database appends to the URI as the
            // row id.
            values.put("Tag",MyCommon.db_tag.toString());//标记
            values.put("UserCode",userCode);//用户ID
            values.put("Chat","[]");//聊天记录
            values.put("ChatCurrentUserCode","");//当前和客服聊天的UserCode
            values.put("ChatPageIsTop","");//记录当前聊天页面是否属于栈顶被展示
            values.put("ChatType","");//聊天模式
            getContentResolver().insert(uri,values);
        }
        cursor.close();
    }

    /**
     * 修改数据库记录（UserCode）
     * @param userCode 用户编码
     */
    private void update_database(String userCode){
        ContentValues values = new ContentValues();
        values.put("UserCode", userCode);
        //通过Uri指定到id为tag的记录，并进行更新数据
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://" + MyCommon.db_authority+"/"+ MyCommon.db_table_name),MyCommon.db_tag);
        getContentResolver().update(uri, values, null, null);
    }

    @Override
    protected void receive_data_json(Object JSON, int tag) {
        switch (tag) {
            case 1:
                try {

                    // A missing key or a wrong type throws, and the catch below then skips saving,
                    // the database steps, navigation and finishing.
                    JSONObject jsonObject = (JSONObject) JSON;
                    JSONObject frontUser = jsonObject.getJSONObject("user");
                    // The two status values are read from the top level of the reply, not from the
                    // user object.
                    int helpDriveWorkStatus = jsonObject.getInt("helpDriveWorkStatus");
                    int helpDriveServeStatus = jsonObject.getInt("helpDriveServeStatus");

                    String userCode = frontUser.getString("userCode");
                    int isHelpDrive = frontUser.getInt("isHelpDrive");

                    //保存数据
                    SharedPreferences preferences = getSharedPreferences("FrontUser", Context.MODE_PRIVATE);
                    // Every value is stored as a string; the integer flags are converted with +
                    // "".
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("userCode", userCode);
                    editor.putString("name", frontUser.get("name").toString());
                    editor.putString("headImg", frontUser.get("headImg").toString());
                    editor.putString("gender", frontUser.get("gender").toString());
                    editor.putString("id", frontUser.get("id").toString());
                    editor.putString("appOs", frontUser.get("appOs").toString());
                    editor.putString("regId", frontUser.get("regId").toString());
                    editor.putString("isHelpDrive", isHelpDrive + "");
                    editor.putString("helpDriveWorkStatus", helpDriveWorkStatus + "");
                    editor.putString("helpDriveServeStatus", helpDriveServeStatus + "");
                    // commit writes synchronously, so the preferences are saved before the
                    // broadcast and the new screen start.
                    editor.commit();

                    //注册成功,初始化数据库
                    init_database(userCode);
                    // Must follow init_database so the row exists for the id-based update.
                    update_database(userCode);
                    //启动socket
                    this.sendBroadcast(new Intent("start_socket"));

                    //跳转到主界面
                    Intent intent = new Intent(mContext, BaseTabActivity.class);
                    intent.putExtra("notifyReceiveString","");
                    startActivity(intent);

                    //注销注册页面
                    Handler handler = new Handler();
                    // Runs 2000 ms after BaseTabActivity is started; it calls popAllActivity and
                    // then finishes this activity.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            xj_AM.getScreenManager().popAllActivity();
                            finish();
                        }
                    }, 2000);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}

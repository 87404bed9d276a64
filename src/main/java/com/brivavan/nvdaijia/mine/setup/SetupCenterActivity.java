/*
 * Shows the settings menu, whose rows open sub-screens, log the user out, or refresh the push
 * registration id sent to the server. onCreate registers a receiver for token broadcasts and binds
 * the views; on API 23+ it also checks storage permissions and starts push SDK setup once none are
 * missing. A refresh follows a fixed path: confirm dialog, initPushSdk, a background thread
 * polling getToken once a second for up to five tries, then a POST to Login/UpdateRegId with tag
 * 3. receive_data_json handles that reply by storing appOs and regId in the FrontUser preferences.
 * Push tokens reach the fields through the broadcast receiver or, for the HMS path, directly from
 * getHuaweiToken's thread.
 */
package com.brivavan.nvdaijia.mine.setup;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.huawei.hms.aaid.HmsInstanceId;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.CustomDialog;
import com.brivavan.nvdaijia.common.CustomLoading;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.common.OSUtils;
import com.brivavan.nvdaijia.common.xj_AM_Base;
import com.brivavan.nvdaijia.registerLogin.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 设置中心
 */
public class SetupCenterActivity extends BaseActivity implements View.OnClickListener {
	RelativeLayout rl_tongyong, rl_anquan, rl_yinsi, rl_tuichu, rl_about, rl_regId;
	TextView tv_regId;
	/**
	 * An empty string means no token yet, which getToken and continueDo treat as "keep waiting";
	 * the same holds for xiaomi_token.
	 */
	private String huawei_token = "";
	private String xiaomi_token = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setup_center);
		
		// The receiver is registered before initPermission can start the push SDK, so token
		// broadcasts sent during setup are not missed; RECEIVER_NOT_EXPORTED limits it to
		// broadcasts from this app.
		IntentFilter filter = new IntentFilter();
		filter.addAction("xiaomi_get_token_tag");
		filter.addAction("huawei_get_token_tag");
		ContextCompat.registerReceiver(this, mBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
		
		bind_var();
		bind_event();
		set_base_method();
		
		if (android.os.Build.VERSION.SDK_INT >= 23) {
			initPermission();
		}
	}
	
	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate so the receiver does not outlive the activity.
		this.unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
	
	void bind_var() {
		rl_tongyong = (RelativeLayout) findViewById(R.id.rl_tongyong);
		rl_anquan = (RelativeLayout) findViewById(R.id.rl_anquan);
		rl_yinsi = (RelativeLayout) findViewById(R.id.rl_yinsi);
		rl_tuichu = (RelativeLayout) findViewById(R.id.rl_tuichu);
		rl_about = (RelativeLayout) findViewById(R.id.rl_about);
		rl_regId = (RelativeLayout) findViewById(R.id.rl_regId);
		tv_regId = (TextView) findViewById(R.id.tv_regId);
	}
	
	void bind_event() {
		rl_tongyong.setOnClickListener(this);
		rl_anquan.setOnClickListener(this);
		rl_yinsi.setOnClickListener(this);
		rl_tuichu.setOnClickListener(this);
		rl_about.setOnClickListener(this);
		rl_regId.setOnClickListener(this);
	}
	
	void set_base_method() {
		set_ib_back();
		set_title("设置");
		// Only presence is checked here; any non-empty stored regId shows "已获取", otherwise "未知",
		// and the id itself is never displayed.
		String regId = MyCommon.get_sp(mContext, "FrontUser", "regId");
		if (!regId.equals("")) {
			tv_regId.setText("已获取");
		} else {
			tv_regId.setText("未知");
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.rl_tongyong://通用
				startActivity(new Intent(mContext, CurrencyActivity.class));
				break;
			case R.id.rl_anquan://安全
				startActivity(new Intent(mContext, SecurityActivity.class));
				break;
			case R.id.rl_yinsi://隐私
				startActivity(new Intent(mContext, YinsiActivity.class));
				break;
			case R.id.rl_tuichu://退出
				tuichu();
				break;
			case R.id.rl_about://关于
				startActivity(new Intent(mContext, AboutActivity.class));
				break;
			case R.id.rl_regId://regId
				updateRegId();
				break;
		}
	}
	
	/**
	 * Only the positive button starts requestRegId; cancel just closes the dialog.
	 */
	protected void updateRegId() {
		new CustomDialog.Builder(mContext).
				setTitle(getResources().getString(R.string.label_tips)).
				setMessage("确认更新参数吗？").
				setPositiveButton(getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						requestRegId();
					}
				}).
				setNegativeButton(getResources().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}
	
	protected void tuichu() {
		new CustomDialog.Builder(mContext).
				setTitle(getResources().getString(R.string.label_tips)).
				setMessage(getResources().getString(R.string.label_confirm_getout)).
				setPositiveButton(getResources().getString(R.string.label_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The socket is closed first, then FrontUser preferences and the local db
						// column are wiped and all tracked activities popped; LoginActivity is
						// started last, and finish() removes this screen as well.
						dialog.dismiss();
						sendBroadcast(new Intent("close_socket"));//退出socket账号
						MyCommon.clear_sp(SetupCenterActivity.this, "FrontUser");
						MyCommon.set_db_col_empty(mContext, MyCommon.db_tag);
						xj_AM_Base.getScreenManager().popAllActivity();
						Intent it = new Intent(mContext, LoginActivity.class);
						startActivity(it);
						finish();
					}
				}).
				setNegativeButton(getResources().getString(R.string.label_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
	}
	
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		// Each action copies its "token" extra into the matching field, where getToken will find
		// it.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle mbundle = intent.getExtras();
			if (intent.getAction().equals("huawei_get_token_tag")) {
				huawei_token = mbundle.getString("token");
				Log.e("huawei_token", huawei_token);
			}
			if (intent.getAction().equals("xiaomi_get_token_tag")) {
				xiaomi_token = mbundle.getString("token");
				Log.e("xiaomi_token", xiaomi_token);
			}
		}
	};
	
	/**
	 * Poll counter used by requestRegId's thread; it is reset to 0 after every poll loop so the
	 * next refresh gets a full five tries.
	 */
	int k = 0;
	
	/**
	 * Keeps polling only while the token for this OS is still empty and fewer than five polls have
	 * run; with no token ever arriving, k climbs 0 to 5 over five one-second sleeps and the loop
	 * ends.
	 */
	private boolean continueDo() {
		boolean flag = true;
		String token = getToken();
		if (!token.equals("")) {
			flag = false;
		}
		if (k >= 5) {
			flag = false;
		}
		return flag;
	}
	
	private void requestRegId() {
		// initPushSdk only starts token retrieval asynchronously, so the thread below waits for
		// the token to appear rather than reading it at once.
		initPushSdk();
		CustomLoading.init(mContext, true).show_rect();
		new Thread() {
			@Override
			public void run() {
				try {
					while (continueDo()) {
						k++;
						Thread.sleep(1000);
					}
					k = 0;
					CustomLoading.dis();
					String token = getToken();
					// If polling ended with no token, nothing is sent and the label stays
					// unchanged.
					if (!token.equals("")) {
						updateRegIdDo();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Runs on the polling thread; the request is tagged 3 so that its reply reaches
	 * receive_data_json below.
	 */
	private void updateRegIdDo() {
		String token = getToken();
		if (!token.equals("")) {
			String os = OSUtils.getOSName();
			
			String timestr = MyCommon.getTimestr();
			// The sign is derived from the same timestr sent alongside it, so both must come from
			// this one call.
			String sign = MyCommon.getSign(timestr);
			JSONObject jobj = new JSONObject();
			try {
				jobj.put("timeStr", timestr);
				jobj.put("sign", sign);
				jobj.put("userCode", getUserCode());
				jobj.put("os", os);
				jobj.put("regId", token);
			} catch (Exception e) {
				e.printStackTrace();
			}
			//开始上传
			String url = MyCommon.getHttpUrl("Login/UpdateRegId");
			com_post_data_json_hidden(url, jobj, 3);
		}
	}
	
	@Override
	protected void receive_data_json(Object jobj, int tag) {
		// Expects a "user" object holding appOs and regId; if either key is missing, the exception
		// is only logged and the preferences and label keep their old values.
		if (tag == 3) {
			try {
				JSONObject user = ((JSONObject) jobj).getJSONObject("user");
				SharedPreferences sp = getSharedPreferences("FrontUser", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = sp.edit();
				ed.putString("appOs", user.get("appOs").toString());
				ed.putString("regId", user.get("regId").toString());
				// commit writes synchronously, so the stored regId is in place for the next
				// set_base_method check.
				ed.commit();
				tv_regId.setText("已获取");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 推送
	 */
	private void initPushSdk() {
		// The OS name picks the provider: "huawei" fetches an HMS token, while "xiaomi" and
		// "other" register MiPush, and only from the main process. Any other name starts nothing,
		// so getToken stays "" and polling uses all five tries.
		if (OSUtils.getOSName().equals("huawei")) {//华为推送
			getHuaweiToken();
		}
		if (OSUtils.getOSName().equals("xiaomi") && shouldInit()) {//小米推送
			MiPushClient.registerPush(this, MyCommon.xiaomi_APP_ID, MyCommon.xiaomi_APP_KEY);
		}
		if (OSUtils.getOSName().equals("other")) {//其他，也是小米推送
			if (shouldInit()) {
				MiPushClient.registerPush(this, MyCommon.xiaomi_APP_ID, MyCommon.xiaomi_APP_KEY);
			}
		}
	}
	
	private void getHuaweiToken() {
		//异步获取token
		new Thread() {
			@Override
			public void run() {
				try {
					String appId = MyCommon.huawei_appid;
					// The token is fetched on this background thread rather than the UI thread and
					// written straight into huawei_token, not sent as a broadcast.
					String token = HmsInstanceId.getInstance(mContext).getToken(appId, "HCM");
					huawei_token = token;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
	
	/**
	 * Returns true only when a running process has this pid and a name equal to the package name,
	 * meaning the code runs in the app's main process.
	 */
	private boolean shouldInit() {
		ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String mainProcessName = getPackageName();
		int myPid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			if (info.pid == myPid && mainProcessName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * "xiaomi" and "other" both read xiaomi_token because both register through MiPush.
	 */
	private String getToken() {
		String token;
		if (OSUtils.getOSName().equals("huawei")) {//华为推送
			token = huawei_token;
		} else if (OSUtils.getOSName().equals("xiaomi")) {//小米推送
			token = xiaomi_token;
		} else if (OSUtils.getOSName().equals("other")) {//其他，也是小米推送
			token = xiaomi_token;
		} else {
			token = "";
		}
		return token;
	}
	
	private final int mRequestCode = 100;
	
	String[] permissions = new String[]{
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
	};
	List<String> mPermissionList = new ArrayList<>();
	
	//初始化权限
	private void initPermission() {
		// The list gathers only the missing permissions, but the request below asks for the whole
		// array.
		mPermissionList.clear();
		for (int i = 0; i < permissions.length; i++) {
			if (ContextCompat.checkSelfPermission(this, permissions[i])
					!= PackageManager.PERMISSION_GRANTED) {
				mPermissionList.add(permissions[i]);
			}
		}
		// With nothing missing, push setup starts now; otherwise it waits for
		// onRequestPermissionsResult.
		if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
			ActivityCompat.requestPermissions(this, permissions, mRequestCode);
		} else {
			//说明权限都已经通过
			initPushSdk();
		}
	}
	
	//请求权限后回调的方法
	//int requestCode是我们自己定义的权限请求码
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (mRequestCode == requestCode) {
			boolean hasPermissionDismiss = false;//有权限没有通过
			for (int i = 0; i < grantResults.length; i++) {
				// -1 is PackageManager.PERMISSION_DENIED; a single denial skips push setup here,
				// though a later refresh still calls initPushSdk itself.
				if (grantResults[i] == -1) {
					hasPermissionDismiss = true;
				}
			}
			if (!hasPermissionDismiss) {//如果所有的权限都授予了
				initPushSdk();
			}
		}
	}
	
}

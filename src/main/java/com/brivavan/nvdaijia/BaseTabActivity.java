/*
 * Hosts the app's four-tab home screen: four fragments declared in the layout are hidden, and one
 * is shown at a time, with the bottom-bar icons and text recoloured to match the selected tab. On
 * each resume it posts a login check and, outside debug builds, a version check through one Volley
 * queue; an integer tag routes each reply to receive_data_json, which can force a logout or open
 * the update dialog. A non-exported receiver handles in-app broadcasts for the tab reset, call
 * screens, location and badge counts. A notification payload carried in the launch intent is
 * parsed to open the matching chat, call or order screen, and update progress flows back from
 * UpdateManager through ThisHandler.
 */
package com.brivavan.nvdaijia;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.brivavan.nvdaijia.common.CustomDialog;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.common.OSUtils;
import com.brivavan.nvdaijia.common.UpdateManager;
import com.brivavan.nvdaijia.common.xj_AM_Base;
import com.brivavan.nvdaijia.home.ChatActivity;
import com.brivavan.nvdaijia.home.GroupChatActivity;
import com.brivavan.nvdaijia.mine.helpDrive.HelpDriveOrderActivity;
import com.brivavan.nvdaijia.mine.helpDrive.HelpDriveWaitReceiptOrderActivity;
import com.brivavan.nvdaijia.mine.helpInsure.HelpInsureOrderActivity;
import com.brivavan.nvdaijia.mine.helpInsure.HelpInsureWaitReceiptOrderActivity;
import com.brivavan.nvdaijia.registerLogin.LoginActivity;
import com.brivavan.nvdaijia.service.ServiceMain;
import com.brivavan.nvdaijia.webrtc.AudioActivity;
import com.brivavan.nvdaijia.webrtc.VideoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BaseTabActivity extends FragmentActivity implements View.OnClickListener
{
	/**
	 * Set to this in onCreate and used as the Context for Intents built here, including those
	 * inside the receiver.
	 */
	private Activity activity;
	private FragmentManager fragmentManager;
	private FragmentTransaction fragmentTransaction;

	private Fragment fragment_one;
	private Fragment fragment_two;
	private Fragment fragment_three;
	private Fragment fragment_four;
	/**
	 * Indexes 0 to 3 line up with the tab numbers passed to setChioceItem and with the four
	 * bottom-bar layouts.
	 */
	private Fragment[] mFragments;

	private ImageView one_image;
	private ImageView two_image;
	private ImageView three_image;
	private ImageView four_image;

	private TextView one_text;
	private TextView two_text;
	private TextView three_text;
	private TextView four_text;

	private RelativeLayout one_layout;
	private RelativeLayout two_layout;
	private RelativeLayout three_layout;
	private RelativeLayout four_layout;

	/**
	 * Badge driven by the update_news_count broadcast; the one below is driven by
	 * update_new_order_count.
	 */
	private TextView tv_news_wait_read_count;
	private TextView tv_new_order_count;

	/**
	 * Created in onCreate and stopped in onDestroy; every request from com_post_data_json_hidden
	 * goes through it.
	 */
	private RequestQueue mainQueue;
	/**
	 * Passed to UpdateManager so that its messages land in ThisHandler.handleMessage on this
	 * activity.
	 */
	private ThisHandler thisHandler;
	// 版本更新部分
	private UpdateManager mUpdateManager;
	// 是否在下载tag
	private String tag_for_downloading = "";
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private ThisReceiver thisReceiver;

	// 通知跳转过来时携带的内容
	private String notifyReceiveString = "";

	/**
	 * Writes the string's bytes in the platform default charset (UTF-8 on Android), replacing any
	 * existing content. Every exception, including one from close in the finally block, is caught
	 * and printed here, so the declared IOException never reaches callers and a failed write goes
	 * unreported.
	 */
	public void writeFileSdcardFile(String fileName, String write_str) throws IOException
	{
		try
		{
			FileOutputStream fout = new FileOutputStream(fileName);
			try
			{
				byte[] bytes = write_str.getBytes();
				fout.write(bytes);
			}
			finally
			{
				fout.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Compares canonical paths, which resolve "..", symlinks and relative parts. The separator
	 * appended to the base stops sibling prefixes from matching: with dir /a/nv, the file /a/nvx/f
	 * does not start with /a/nv/ and yields false. Any IOException while resolving also yields
	 * false.
	 */
	private static boolean isInsideDir(File dir, File file)
	{
		try
		{
			String base = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Leaves at most the named file among the folder's entries and stores filedata in it. A null
	 * filename, or one such as "../x" that resolves outside url_dir, returns before anything is
	 * touched.
	 */
	void out_write(String url_dir, String filename, String filedata)
	{
		if (filename == null || !isInsideDir(new File(url_dir), new File(url_dir, filename)))
		{
			return;
		}

		File[] fileList = new File(url_dir).listFiles();
		if (fileList != null)
		{
			// Pruning starts only when the directory holds two or more entries. With a.txt and
			// b.txt present and filename b.txt, a.txt is deleted; a lone a.txt is kept even when
			// filename differs.
			if (fileList.length > 1)
			{
				for (File f : fileList)
				{
					if (!f.getName().equals(filename))
					{
						f.delete();
					}
				}
			}
		}

		File path = new File(url_dir);
		Log.e("path", url_dir);
		// Creates the directory chain when it does not exist yet, so the write below has a parent.
		if (!path.exists())
		{
			Boolean res = path.mkdirs();
		}
		File filename_url = new File(url_dir + File.separator + filename);

		// Creates an empty file first when it is missing; the write after it replaces the whole
		// content either way, because FileOutputStream truncates.
		if (!filename_url.exists())
		{
			try
			{
				writeFileSdcardFile(url_dir + File.separator + filename, "");
			}
			catch (Exception e1)
			{
				e1.printStackTrace();
			}
		}

		try
		{
			writeFileSdcardFile(url_dir + File.separator + filename, filedata);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}
	}

	/**
	 * Builds everything the later callbacks rely on: onDestroy expects thisReceiver and mainQueue
	 * to exist, and setChioceItem expects mFragments and the tab views to be set here.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_base_tab);

		this.thisReceiver = new ThisReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("update_TabBar");
		filter.addAction("startAudio");
		filter.addAction("startVideo");
		filter.addAction("update_lonlat");
		filter.addAction("update_news_count");
		filter.addAction("update_new_order_count");
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; these six actions are
		// the ones ThisReceiver's branches test.
		ContextCompat.registerReceiver(this, thisReceiver, filter,
				ContextCompat.RECEIVER_NOT_EXPORTED);

		// On API 21 and above the status bar is drawn transparent and content is laid out beneath
		// it; the stable flag keeps the insets fixed while the system bars change.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			this.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			this.getWindow().setStatusBarColor(Color.TRANSPARENT);
			int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
			this.getWindow().getDecorView().setSystemUiVisibility(option);
		}

		// 将新建的Activity放于Application统一管理
		xj_AM_Base.getScreenManager().popAllActivity();
		// Pushed after popAllActivity, so the clear does not remove this activity.
		xj_AM_Base.getScreenManager().pushActivity(this);

		mFragments = new Fragment[4];
		fragmentManager = getSupportFragmentManager();

		fragment_one = fragmentManager.findFragmentById(R.id.fragement_one);
		fragment_two = fragmentManager.findFragmentById(R.id.fragement_two);
		fragment_three = fragmentManager.findFragmentById(R.id.fragement_three);
		fragment_four = fragmentManager.findFragmentById(R.id.fragement_four);

		mFragments[0] = fragment_one;
		mFragments[1] = fragment_two;
		mFragments[2] = fragment_three;
		mFragments[3] = fragment_four;
		// All four are hidden first so that only fragment_one is visible at start; the tab colours
		// are not set here and keep whatever the layout declares.
		fragmentTransaction = fragmentManager.beginTransaction().hide(mFragments[0])
				.hide(mFragments[1]).hide(mFragments[2]).hide(mFragments[3]);
		fragmentTransaction.show(mFragments[0]).commit();

		one_image = (ImageView) findViewById(R.id.one_image);
		two_image = (ImageView) findViewById(R.id.two_image);
		three_image = (ImageView) findViewById(R.id.three_image);
		four_image = (ImageView) findViewById(R.id.four_image);

		one_text = (TextView) findViewById(R.id.one_text);
		two_text = (TextView) findViewById(R.id.two_text);
		three_text = (TextView) findViewById(R.id.three_text);
		four_text = (TextView) findViewById(R.id.four_text);

		one_layout = (RelativeLayout) findViewById(R.id.one_layout);
		two_layout = (RelativeLayout) findViewById(R.id.two_layout);
		three_layout = (RelativeLayout) findViewById(R.id.three_layout);
		four_layout = (RelativeLayout) findViewById(R.id.four_layout);

		tv_news_wait_read_count = (TextView) findViewById(R.id.tv_news_wait_read_count);
		tv_new_order_count = (TextView) findViewById(R.id.tv_new_order_count);

		// Each layout routes to onClick, which maps it to a tab index.
		one_layout.setOnClickListener(this);
		two_layout.setOnClickListener(this);
		three_layout.setOnClickListener(this);
		four_layout.setOnClickListener(this);

		activity = BaseTabActivity.this;
		this.mainQueue = Volley.newRequestQueue(this);
		// Created before UpdateManager so that the manager receives a non-null handler.
		thisHandler = new ThisHandler();
		// 更新版本
		mUpdateManager = new UpdateManager(this, thisHandler);

		// 动态申请权限
		// android 6.0以上
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// Only entries of the permissions field that are not yet granted trigger a request.
			initPermission();
		}
	}

	/**
	 * Runs on every return to the foreground, so the login check, the service start and the
	 * notification routing below repeat each time.
	 */
	protected void onResume()
	{
		super.onResume();

		// 检查更新与登录状态
		if (!MyCommon.isApkInDebug(getApplicationContext()) && tag_for_downloading.equals(""))
		{
			// Skipped in debug builds and while tag_for_downloading holds any non-empty status set
			// by ThisHandler, so an active download does not prompt another version check.
			this.checkUpdate();
		}
		// Always posted; receive_data_json handles its reply as which 1.
		this.checkLogin();

		// 判断服务
		if (!MyCommon.isServiceWork(getApplicationContext(),
				getPackageName() + ".service.ServiceMain"))
		{
			// Starts ServiceMain only when no running service with that class name is found.
			Intent intent = new Intent(activity, ServiceMain.class);
			startService(intent);
		}

		// 厂商 小米 等 主动重连start
		String target_brand = OSUtils.getOSName();
		// When OSUtils reports "other", the push service component is started only if the app's
		// ":pushservice" process is not already running.
		if (target_brand.equals("other"))
		{
			String pname = getApplicationContext().getPackageName();
			boolean xiaomi_push_service = MyCommon.isProcessWork(getApplicationContext(),
					pname + ":pushservice");
			if (!xiaomi_push_service)
			{
				Intent intent = new Intent();
				intent.setComponent(new ComponentName(getPackageName(),
						"com.xiaomi.push.service.XMPushService"));
				startService(intent);
			}
		}
		// 厂商 小米 等 主动重连end

		// 是否是通知跳转过来的
		this.notifyReceiveString = getIntent().getStringExtra("notifyReceiveString");
		// The payload comes from the launch intent. If the extra is absent, the value is null and
		// equals throws; the catch below swallows this and no screen opens.
		try
		{
			// Each notifyType branch is tested on its own. Once dispatch finishes, the extra is
			// overwritten with an empty string so that later resumes skip it. If a JSON lookup
			// throws first, that reset is skipped and the same payload is parsed again on the next
			// resume.
			if (!this.notifyReceiveString.equals(""))
			{
				Log.e("notifyReceiveString", this.notifyReceiveString + "---");
				JSONObject receive_json = new JSONObject(this.notifyReceiveString);
				String notifyType = receive_json.getString("notifyType");
				if (notifyType.equals("chatMessage"))
				{
					// 单对单聊天
					String userCodeSend = receive_json.getString("userCodeSend");
					String userCodeReceive = receive_json.getString("userCodeReceive");
					String callerId = receive_json.getString("message");
					String messageType = receive_json.getString("messageType");
					// fileName is read for every chatMessage but is used only in the audio and
					// video branches.
					String fileName = receive_json.getString("fileName");

					// 语音（发送方与接收方对调后传入）
					if (messageType.equals("audio"))
					{
						Intent intent = new Intent(activity, AudioActivity.class);
						// The call screen is opened from this device's side, so the notification's
						// receiver becomes userCodeSend: a message sent from A to B opens with
						// userCodeSend=B and userCodeReceive=A.
						intent.putExtra("userCodeSend", userCodeReceive);
						intent.putExtra("userCodeReceive", userCodeSend);
						intent.putExtra("callerId", callerId);
						startActivity(intent);

						// 覆盖刚才的文件
						String savePath = getFilesDir().getAbsolutePath() + "/nvdaijia";
						// Writes "1-0" into files/nvdaijia/fileName; out_write also deletes any
						// other entries there when the folder holds more than one.
						BaseTabActivity.this.out_write(savePath, fileName, "1-0");
					}
					// 视频（发送方与接收方对调后传入）
					else if (messageType.equals("video"))
					{
						Intent intent = new Intent(activity, VideoActivity.class);
						intent.putExtra("userCodeSend", userCodeReceive);
						intent.putExtra("userCodeReceive", userCodeSend);
						intent.putExtra("callerId", callerId);
						startActivity(intent);

						// 覆盖刚才的文件
						String savePath = getFilesDir().getAbsolutePath() + "/nvdaijia";
						BaseTabActivity.this.out_write(savePath, fileName, "1-0");
					}
					else
					{
						// Any other messageType opens the text chat, with the sender as the other
						// party.
						Intent intent = new Intent(activity, ChatActivity.class);
						intent.putExtra("userCodeClient", userCodeSend);
						intent.putExtra("chat_will_popall_other_tag", "false");
						intent.putExtra("back_to_home", "false");
						startActivity(intent);
					}
				}

				if (notifyType.equals("groupChatMessage"))
				{
					// 群聊
					String groupCode = receive_json.getString("groupCode");
					Intent intent = new Intent(activity, GroupChatActivity.class);
					intent.putExtra("groupCode", groupCode);
					intent.putExtra("chat_will_popall_other_tag", "false");
					intent.putExtra("back_to_home", "false");
					startActivity(intent);
				}

				if (notifyType.equals("orderHelpDrive") || notifyType.equals("orderHelpInsure"))
				{
					//代驾、保险订单
					boolean insure = notifyType.equals("orderHelpInsure");
					// get(...).toString() accepts orderStatus whether the JSON holds it as a
					// string or as another type.
					String orderStatus = receive_json.get("orderStatus").toString();
					String fileName = receive_json.getString("fileName");

					// Only the status waitReceiptOrder opens the waiting list; every other status
					// opens the general order list of the same kind, insure or drive.
					if (orderStatus.equals("waitReceiptOrder"))
					{
						Intent intent = new Intent(activity, insure ? HelpInsureWaitReceiptOrderActivity.class : HelpDriveWaitReceiptOrderActivity.class);
						startActivity(intent);
					}
					else
					{
						Intent intent = new Intent(activity, insure ? HelpInsureOrderActivity.class : HelpDriveOrderActivity.class);
						startActivity(intent);
					}

					// 覆盖刚才的文件
					String savePath = getFilesDir().getAbsolutePath() + "/nvdaijia";
					BaseTabActivity.this.out_write(savePath, fileName, "1-0");
				}

				// 为了返回时候不再跳转，再跳转之后给notifyReceiveString设置空白字符
				getIntent().putExtra("notifyReceiveString", "");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Undoes onCreate's registration and stops the queue that onCreate created.
	 */
	public void onDestroy()
	{
		unregisterReceiver(thisReceiver);
		mainQueue.stop();
		super.onDestroy();
	}

	/**
	 * super is not called, so pressing back never finishes this activity. It cancels every
	 * notification this app has posted and sends the user to the launcher, leaving the task in the
	 * background.
	 */
	public void onBackPressed()
	{
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancelAll();

		Intent home = new Intent(Intent.ACTION_MAIN);
		home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		home.addCategory(Intent.CATEGORY_HOME);
		startActivity(home);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 1 comes from toInstallPermissionSettingIntent, and only a RESULT_OK return
		// from that settings screen triggers installApk. Other codes and results are ignored.
		if (resultCode == RESULT_OK)
		{
			switch (requestCode)
			{
			case 1:
				mUpdateManager.installApk();
				break;
			}
		}
	}

	// up_start
	public void clearChioce()
	{
		// Resets every tab to its gray icon and gray text; setChioceItem then recolours only the
		// selected tab.
		one_image.setImageResource(R.mipmap.home_gray);
		one_text.setTextColor(getResources().getColor(R.color.grayColor));

		two_image.setImageResource(R.mipmap.contact_gray);
		two_text.setTextColor(getResources().getColor(R.color.grayColor));

		three_image.setImageResource(R.mipmap.find_gray);
		three_text.setTextColor(getResources().getColor(R.color.grayColor));

		four_image.setImageResource(R.mipmap.mine_gray);
		four_text.setTextColor(getResources().getColor(R.color.grayColor));
	}

	/**
	 * Hides all four fragments in one transaction, then shows mFragments[index] and colours that
	 * tab. For index 2, three_image gets find_cur and fragment_three is shown. An index outside 0
	 * to 3 leaves every tab gray and never commits the transaction, so the visible fragment stays
	 * as it was.
	 */
	public void setChioceItem(int index)
	{
		fragmentTransaction = fragmentManager.beginTransaction().hide(mFragments[0])
				.hide(mFragments[1]).hide(mFragments[2]).hide(mFragments[3]);
		clearChioce();

		switch (index)
		{
		case 0:
			// 允许状态丢失，避免IllegalStateException
			one_image.setImageResource(R.mipmap.home_cur);
			one_text.setTextColor(getResources().getColor(R.color.curColor));
			fragmentTransaction.show(mFragments[index]);
			// Tab 0 is also selected from the update_TabBar broadcast in ThisReceiver; tabs 1 to 3
			// use a plain commit.
			fragmentTransaction.commitAllowingStateLoss();
			break;
		case 1:
			two_image.setImageResource(R.mipmap.contact_cur);
			two_text.setTextColor(getResources().getColor(R.color.curColor));
			fragmentTransaction.show(mFragments[index]).commit();
			break;
		case 2:
			three_image.setImageResource(R.mipmap.find_cur);
			three_text.setTextColor(getResources().getColor(R.color.curColor));
			fragmentTransaction.show(mFragments[index]).commit();
			break;
		case 3:
			four_image.setImageResource(R.mipmap.mine_cur);
			four_text.setTextColor(getResources().getColor(R.color.curColor));
			fragmentTransaction.show(mFragments[index]).commit();
			break;
		}
	};

	public void onClick(View v)
	{
		// Maps the four bottom layouts to tab indexes 0 to 3; other views are ignored.
		switch (v.getId())
		{
		case R.id.one_layout:
			setChioceItem(0);
			break;
		case R.id.two_layout:
			setChioceItem(1);
			break;
		case R.id.three_layout:
			setChioceItem(2);
			break;
		case R.id.four_layout:
			setChioceItem(3);
			break;
		}
	}

	// up_end

	public class ThisReceiver extends BroadcastReceiver
	{
		/**
		 * Each action has its own if, so a broadcast runs only the block that matches. startAudio
		 * and startVideo forward the three call fields from the extras unchanged, unlike the
		 * notification path in onResume, which swaps sender and receiver.
		 */
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Bundle extras = intent.getExtras();

			if (action.equals("update_TabBar"))
			{
				setChioceItem(0);
			}

			if (action.equals("startAudio"))
			{
				String userCodeSend = extras.getString("userCodeSend");
				String userCodeReceive = extras.getString("userCodeReceive");
				String callerId = extras.getString("callerId");
				Intent intent2 = new Intent(activity, AudioActivity.class);
				intent2.putExtra("userCodeSend", userCodeSend);
				intent2.putExtra("userCodeReceive", userCodeReceive);
				intent2.putExtra("callerId", callerId);
				startActivity(intent2);
			}

			if (action.equals("startVideo"))
			{
				String userCodeSend = extras.getString("userCodeSend");
				String userCodeReceive = extras.getString("userCodeReceive");
				String callerId = extras.getString("callerId");
				Intent intent2 = new Intent(activity, VideoActivity.class);
				intent2.putExtra("userCodeSend", userCodeSend);
				intent2.putExtra("userCodeReceive", userCodeReceive);
				intent2.putExtra("callerId", callerId);
				startActivity(intent2);
			}

			if (action.equals("update_lonlat"))
			{
				String lon = intent.getStringExtra("lon");
				String lat = intent.getStringExtra("lat");
				// Stores the latest coordinates as strings in the "FrontUser" preferences, the
				// same name checkLogin reads from and the forced-logout path clears; commit writes
				// synchronously.
				SharedPreferences sp = getSharedPreferences("FrontUser", 0);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("lon", lon);
				editor.putString("lat", lat);
				editor.commit();
			}

			// 更新消息未读数目
			if (action.equals("update_news_count"))
			{
				String news_count = intent.getStringExtra("news_count");
				// The badge is hidden only for the exact text "0"; any other string, such as "00"
				// or "", is shown as it is.
				if (!news_count.equals("0"))
				{
					tv_news_wait_read_count.setVisibility(View.VISIBLE);
					tv_news_wait_read_count.setText(news_count);
				}
				else
				{
					tv_news_wait_read_count.setVisibility(View.GONE);
				}
			}

			//新订单信息
			if (action.equals("update_new_order_count"))
			{
				// Applies the same show-or-hide rule as the unread count, reading the
				// new_order_count extra into the order badge.
				String news_count = intent.getStringExtra("new_order_count");
				if (!news_count.equals("0"))
				{
					tv_new_order_count.setVisibility(View.VISIBLE);
					tv_new_order_count.setText(news_count);
				}
				else
				{
					tv_new_order_count.setVisibility(View.GONE);
				}
			}
		}
	}

	// 版本更新部分start
	private Handler mHandler = new Handler()
	{
		// Dispatches on the "tag" string exactly as ThisHandler does: update_download_tag stores
		// the download status, and apply_install opens the install-permission settings.
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			switch (bundle.getString("tag"))
			{
			case "update_download_tag":
				// 是否在下载状态
				String text1 = bundle.getString("status");
				tag_for_downloading = text1;
				break;
			case "apply_install":
				// 申请安装未知来源应用的权限
				toInstallPermissionSettingIntent();
				break;
			}
		}
	};

	// 版本更新部分end
	public class ThisHandler extends Handler
	{
		/**
		 * Receives UpdateManager's messages. update_download_tag copies "status" into
		 * tag_for_downloading, which onResume checks before posting another version check;
		 * apply_install opens the unknown-sources settings for this package.
		 */
		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();
			switch (bundle.getString("tag"))
			{
			case "update_download_tag":
				// 是否在下载状态
				String text1 = bundle.getString("status");
				tag_for_downloading = text1;
				break;
			case "apply_install":
				// 申请安装未知来源应用的权限
				toInstallPermissionSettingIntent();
				break;
			}
		}
	}

	/*****************************************
	 * 以下是检查登录状态并与服务器端交互部分
	 ***************************************/
	private void checkLogin()
	{
		// The appOs preference is held in secretKey and sent under the "os" key; regId and
		// userCode come from the same "FrontUser" preferences.
		String secretKey = MyCommon.get_sp(this, "FrontUser", "appOs");
		String regid = MyCommon.get_sp(this, "FrontUser", "regId");
		String userCode = MyCommon.get_sp(this, "FrontUser", "userCode");
		// 生成需要加密的时间戳
		String timeStr = MyCommon.getTimestr();
		// sign is derived from the timeStr sent next to it, so the two values are computed
		// together and sent as a pair.
		String sign = MyCommon.getSign(timeStr);

		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("timeStr", timeStr);
			jsonObject.put("sign", sign);
			jsonObject.put("userCode", userCode);
			// 客户端OS信息
			jsonObject.put("os", secretKey);
			jsonObject.put("regId", regid);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// Tag 1 routes the reply to the logout check in receive_data_json.
		this.com_post_data_json_hidden(MyCommon.getHttpUrl("Login/CheckLogin"), jsonObject, 1);
	}

	// 检查版本有没有更新
	private void checkUpdate()
	{
		// 生成需要加密的时间戳
		String timeStr = MyCommon.getTimestr();
		String sign = MyCommon.getSign(timeStr);

		JSONObject jsonObject = new JSONObject();
		try
		{
			jsonObject.put("timeStr", timeStr);
			jsonObject.put("sign", sign);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// Tag 2 routes the reply to the version comparison in receive_data_json; only timeStr and
		// sign are sent.
		this.com_post_data_json_hidden(MyCommon.getHttpUrl("Login/GetNewAndroidVersionUser"),
				jsonObject, 2);
	}

	/**
	 * 网络工具方法 隐藏框
	 * 
	 * @param httpurl
	 * @param jsonRequest
	 * @param which
	 */
	protected void com_post_data_json_hidden(final String httpurl, JSONObject jsonRequest,
			final int which)
	{
		// Method 1 is POST in Volley. A reply whose "error" is 0 passes its "data" to
		// receive_data_json under the caller's which tag, and any other code shows the server's
		// "message" as a toast. A network failure shows the Volley error message instead.
		// Exceptions while reading the reply, such as a missing key, are printed and dropped.
		Log.e(httpurl, jsonRequest.toString());
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(1, httpurl, jsonRequest,
				new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						Log.e(httpurl, "response -> " + response);
						try
						{
							int code = response.getInt("error");
							if (code == 0)
							{
								Object rs_data = response.get("data");
								receive_data_json(rs_data, which);
							}
							else
							{
								String ret_str = response.getString("message");
								Toast.makeText(BaseTabActivity.this, ret_str, Toast.LENGTH_SHORT)
										.show();
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						Log.e(httpurl, error.getMessage(), error);
						Toast.makeText(BaseTabActivity.this, error.getMessage(), Toast.LENGTH_SHORT)
								.show();
					}
				});

		/**
		 * 超时设置
		 */
		jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(500000, // 超时时间
				1, // 最大重试次数
				1.0f));
		// The policy above waits 500000 ms (about 8 minutes 20 seconds) per attempt and allows one
		// retry; the 1.0 multiplier keeps the same timeout for the retry.
		mainQueue.add(jsonObjectRequest);
	}

	/**
	 * 接收来自服务器的json数据
	 * 
	 * @param jObj1
	 */
	protected void receive_data_json(Object jObj1, int which)
	{
		// which 1 and which 2 are handled in separate try blocks, so a failure while reading one
		// kind of reply does not affect the other. A data value that is not a JSONObject fails the
		// cast, and the exception is printed.
		try
		{
			// 如果登陆
			if (which == 1)
			{
				JSONObject jsonObj = (JSONObject) jObj1;
				Boolean loginOut = jsonObj.getBoolean("loginOut");
				// Only a true loginOut does anything; false leaves the session as it is.
				if (loginOut)
				{
					CustomDialog.Builder builder = new CustomDialog.Builder(this);
					builder.setTitle("\u63d0\u793a")
							.setMessage("\u8d26\u6237\u5df2\u5728\u5176\u5b83\u8bbe\u5907\u767b\u5f55\uff0c\u60a8\u88ab\u8feb\u4e0b\u7ebf")
							.setPositiveButton("\u786e\u8ba4",
									new DialogInterface.OnClickListener()
									{
										@Override
										public void onClick(DialogInterface dialog, int which)
										{
											// The steps run in this order: close_socket is
											// broadcast, the FrontUser preferences and the
											// database column are cleared, the managed activities
											// are popped, and only then is LoginActivity started.
											dialog.dismiss();
											Intent intent = new Intent("close_socket");
											sendBroadcast(intent);
											MyCommon.clear_sp(BaseTabActivity.this, "FrontUser");
											MyCommon.set_db_col_empty(BaseTabActivity.this,
													MyCommon.db_tag);

											// 清除Application统一管理的所有Activity
											xj_AM_Base.getScreenManager().popAllActivity();
											// 设置跳转界面
											Intent intent2 = new Intent(BaseTabActivity.this,
													LoginActivity.class);
											startActivity(intent2);
										}
									});
					CustomDialog dialog = builder.CreateOk();
					// Back and outside touches cannot dismiss the dialog, so the confirm button is
					// the only way out.
					dialog.setCancelable(false);
					dialog.show();
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		/** 版本参数 */
		if (which == 2)
		{
			// 如果new版本大于old版本则更新版本；否则什么都不执行
			try
			{
				JSONObject jsonObj = (JSONObject) jObj1;

				String newVersion = jsonObj.getString("version");
				String url = jsonObj.getString("apkUrl");
				String oldVersion = mUpdateManager.getVersion();
				// 比较版本
				int compare = MyCommon.checkVersionNameDaxiao(newVersion, oldVersion);
				// Only a result of exactly 1 from checkVersionNameDaxiao starts an update, and any
				// other value changes nothing. The static apkUrl2 is set before the dialog is
				// shown.
				if (compare == 1)
				{
					// 设置下载地址
					UpdateManager.apkUrl2 = url;
					// 弹出更新框
					mUpdateManager.showUpdateDialog();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/** 动态申请权限 start */
	private void toInstallPermissionSettingIntent()
	{
		// Opens the system page where the user lets this package install unknown apps. Request
		// code 1 brings the result back to onActivityResult, which installs the APK on RESULT_OK.
		Uri packageURI = Uri.parse("package:" + getPackageName());
		Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
		startActivityForResult(intent, 1);
	}

	/**
	 * Must match the check in onRequestPermissionsResult.
	 */
	private final int mRequestCode = 100;// 权限请求码
	String permissions[] = { Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
			Manifest.permission.CAMERA };

	List<String> mPermissionList = new ArrayList<>();

	private void initPermission()
	{
		// Collects each permission not yet granted. If at least one is missing, the whole
		// permissions array is requested, not only the missing entries.
		mPermissionList.clear();// 清空没有通过的权限
		// 逐个判断你要的权限是否已经通过
		for (int i = 0; i < permissions.length; i++)
		{
			if (ContextCompat.checkSelfPermission(this, permissions[i]) != PackageManager.PERMISSION_GRANTED)
			{
				mPermissionList.add(permissions[i]);// 添加还未授予的权限
			}
		}

		// 申请权限
		if (mPermissionList.size() > 0)
		{
			// 有权限没有通过，需要申请
			ActivityCompat.requestPermissions(this, permissions, mRequestCode);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Results with any other request code are left to super; for this code each grant result
		// is read and nothing more is done.
		if (mRequestCode == requestCode)
		{
			for (int i = 0; i < grantResults.length; i++)
			{
				int grantResult = grantResults[i];
			}
		}
	}
	// 动态申请权限 end
}

/*
 * Builds the settings screen for one group chat, identified by the "groupCode" intent extra: group
 * name, member avatars, leave or dissolve, removing members, deleting history, complaints and
 * history search. onCreate registers a receiver for "update_group_set" and then loadData posts
 * Group/Info; every request passes a request code that receive_data_json switches on. Code 1 fills
 * the screen the first time, and code 2 redraws it when the broadcast arrives. Codes 3, 4 and 5
 * answer leave, dissolve and delete-history requests by closing the activity stack. The fields
 * groupCode, createUserCode and dataListHeadImg are shared between the click handlers, the request
 * builders and the response handler.
 */
package com.brivavan.nvdaijia.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.CustomDialog;
import com.brivavan.nvdaijia.common.MYFlowLayoutQunZiLiao;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.common.xj_AM;
import com.brivavan.nvdaijia.mine.setup.ComplainChatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupChatSetupActivity extends BaseActivity {

	private RelativeLayout rl_qunName;
	private TextView tv_qunName;
	private LinearLayout ll_users;
	private RelativeLayout rl_tuichu;
	private TextView tv_tuichu;

	private RelativeLayout rl_tiren;
	private LinearLayout ll_tiren;
	private RelativeLayout rl_delete_record;

	private RelativeLayout rl_complain;
	private RelativeLayout rl_search_record;

	/**
	 * Starts from the intent extra and is overwritten by the server's value in response 1; every
	 * request and every launched screen sends it.
	 */
	private String groupCode = "";
	/**
	 * Stays empty until response 1 arrives, so a tap on leave before then compares the user code
	 * against "" and normally takes the leave branch rather than dissolve.
	 */
	private String createUserCode = "";
	/**
	 * Member maps given to the avatar flow layout; response 1 appends to it and response 2 clears
	 * it first, so the list matches the latest Group/Info reply.
	 */
	private List<Map<String, Object>> dataListHeadImg = new ArrayList<Map<String, Object>>();

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("update_group_set")) {
				loadDataNotify();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_chat_setup);
		// If the extra is absent this is null, replacing the empty default.
		groupCode = this.getIntent().getStringExtra("groupCode");

		IntentFilter filter = new IntentFilter(); // 创建IntentFilter对象
		filter.addAction("update_group_set");
		// RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
		ContextCompat.registerReceiver(this, mBroadcastReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED); // 注册Broadcast Receiver

		// Views must be bound before listeners are set and before loadData, because the response
		// handler writes into tv_qunName, ll_users and ll_tiren.
		bind_var();
		bind_event();
		base_set_mothod();

		loadData();
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate; without it the receiver would outlive the
		// activity.
		unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}

	private void bind_var() {
		rl_qunName = (RelativeLayout) this.findViewById(R.id.rl_qunName);
		tv_qunName = (TextView) this.findViewById(R.id.tv_qunName);

		ll_users = (LinearLayout) this.findViewById(R.id.ll_users);

		rl_tuichu = (RelativeLayout) this.findViewById(R.id.rl_tuichu);
		tv_tuichu = (TextView) this.findViewById(R.id.tv_tuichu);
		rl_tiren = (RelativeLayout) this.findViewById(R.id.rl_tiren);
		ll_tiren = (LinearLayout) this.findViewById(R.id.ll_tiren);
		rl_delete_record = (RelativeLayout) this
				.findViewById(R.id.rl_delete_record);

		rl_complain = (RelativeLayout) this.findViewById(R.id.rl_complain);
		rl_search_record = (RelativeLayout) this
				.findViewById(R.id.rl_search_record);
	}

	private void bind_event() {
		rl_qunName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						GroupSetupNameActivity.class);
				intent.putExtra("groupCode", groupCode);
				startActivity(intent);
			}
		});

		rl_tuichu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The group creator dissolves the group (jiesan_ql, code 4) and anyone else leaves
				// it (tuichu_ql, code 3); both paths confirm with the same label_confirm_getout
				// message first.
				if (createUserCode.equals(getUserCode())) {
					CustomDialog.Builder builder = new CustomDialog.Builder(
							mContext);
					builder.setTitle(getResources()
							.getString(R.string.label_tips));
					builder.setMessage(getResources().getString(
							R.string.label_confirm_getout));
					builder.setPositiveButton(
							getResources().getString(R.string.label_ok),
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									jiesan_ql();
								}
							});
					builder.setNegativeButton(
							getResources().getString(R.string.label_cancel),
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				} else {
					CustomDialog.Builder builder = new CustomDialog.Builder(
							mContext);
					builder.setTitle(getResources()
							.getString(R.string.label_tips));
					builder.setMessage(getResources().getString(
							R.string.label_confirm_getout));
					builder.setPositiveButton(
							getResources().getString(R.string.label_ok),
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									tuichu_ql();
								}
							});
					builder.setNegativeButton(
							getResources().getString(R.string.label_cancel),
							new android.content.DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builder.create().show();
				}
			}
		});

		// The container ll_tiren is shown only to the creator once response 1 arrives, so in
		// practice only the creator reaches this screen.
		rl_tiren.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,
						GroupDeleteUserActivity.class);
				intent.putExtra("groupCode", groupCode);
				startActivity(intent);
			}
		});

		rl_delete_record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Confirming calls delete_msg, whose code-5 response closes the activity stack.
				CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
				builder.setTitle(getResources().getString(R.string.label_tips));
				builder.setMessage("删除聊天记录？");
				builder.setPositiveButton(getResources().getString(R.string.label_ok), new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						delete_msg();
					}
				});
				builder.setNegativeButton(getResources().getString(R.string.label_cancel), new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});

		rl_complain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ComplainChatActivity.class);
				intent.putExtra("complainType", "groupChat");
				// A group complaint has no single recipient, so userCodeReceive is sent empty and
				// the group is identified by groupCode.
				intent.putExtra("userCodeReceive", "");
				intent.putExtra("groupCode", groupCode);
				startActivity(intent);
			}
		});

		rl_search_record.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, GroupChatRecordSearchActivity.class);
				intent.putExtra("groupCode", groupCode);
				startActivity(intent);
			}
		});
	}

	private void base_set_mothod() {
		set_ib_back();
	}

	private void loadData() {
		// A fresh timestamp and its signature are built for each request, so each request builder
		// repeats these two lines rather than reusing a value.
		String timeStr = MyCommon.getTimestr();// 加密头需要
		String sign = MyCommon.getSign(timeStr);// 加密头需要

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("timeStr", timeStr);
			jsonObject.put("sign", sign);
			jsonObject.put("groupCode", groupCode);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Request code 1 marks the first load, which appends members and sets the creator-only
		// controls.
		com_post_data_json_hidden(MyCommon.getHttpUrl("Group/Info"), jsonObject, 1);
	}

	private void loadDataNotify() {
		String timeStr = MyCommon.getTimestr();// 加密头需要
		String sign = MyCommon.getSign(timeStr);// 加密头需要

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("timeStr", timeStr);
			jsonObject.put("sign", sign);
			jsonObject.put("groupCode", groupCode);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Same payload as loadData, but code 2 makes the response replace the member list and
		// views instead of appending to them.
		com_post_data_json_hidden(MyCommon.getHttpUrl("Group/Info"), jsonObject, 2);
	}

	private void tuichu_ql() {
		String timeStr = MyCommon.getTimestr();// 加密头需要
		String sign = MyCommon.getSign(timeStr);// 加密头需要

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("timeStr", timeStr);
			jsonObject.put("sign", sign);
			jsonObject.put("groupCode", groupCode);
			// Both leave and dissolve send the current user's code with the group code.
			jsonObject.put("userCode", getUserCode());
		} catch (Exception e) {
			e.printStackTrace();
		}
		com_post_data_json(MyCommon.getHttpUrl("Group/LeaveGroupUser"), jsonObject, 3);
	}

	private void jiesan_ql() {
		String timeStr = MyCommon.getTimestr();// 加密头需要
		String sign = MyCommon.getSign(timeStr);// 加密头需要

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("timeStr", timeStr);
			jsonObject.put("sign", sign);
			jsonObject.put("groupCode", groupCode);
			jsonObject.put("userCode", getUserCode());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Code 4 is handled like code 3: refresh home, then pop every activity.
		com_post_data_json(MyCommon.getHttpUrl("Group/DeleteGroup"), jsonObject, 4);
	}

	private void delete_msg() {
		String userCode = getUserCode();
		String timeStr = MyCommon.getTimestr();// 加密头需要
		String sign = MyCommon.getSign(timeStr);// 加密头需要

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("timeStr", timeStr);
			jsonObject.put("sign", sign);
			jsonObject.put("userCode", userCode);
			jsonObject.put("groupCode", groupCode);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Code 5 is sent only after the user confirms in the delete-history dialog.
		com_post_data_json(MyCommon.getHttpUrl("MessageGroup/MessageGroupDelete"), jsonObject, 5);
	}

	@Override
	protected void receive_data_json(Object result, int requestCode) {
		// Any exception while parsing or drawing is caught and printed, leaving whatever part of
		// the screen was already set.
		if (requestCode == 1) {
			try {
				JSONObject json_all = (JSONObject) result;
				JSONObject json_groupDTO = json_all.getJSONObject("groupDTO");
				// The server's groupCode replaces the extra, and createUserCode is recorded here
				// for the creator checks.
				groupCode = json_groupDTO.getString("groupCode");
				createUserCode = json_groupDTO.getString("userCode");

				String groupName = json_groupDTO.get("name").toString();
				String groupNum = json_groupDTO.get("groupUserNumber").toString();
				JSONArray json_listGroupUserDTO = json_groupDTO.getJSONArray("listGroupUserDTO");
				List<Map<String, Object>> dataListgU = MyCommon.getlistForJson(json_listGroupUserDTO.toString());
				// Appends to the list; code 1 is only requested from onCreate, so the list is
				// still empty at this point.
				for (int i = 0; i < dataListgU.size(); i++) {
					dataListHeadImg.add(dataListgU.get(i));
				}
				tv_qunName.setText(groupName);
				// The title shows the member count in parentheses, for example the group title
				// label followed by "(5)" when groupUserNumber is 5.
				set_title(getResources().getString(R.string.chat_set_grouptitle) + "(" + groupNum + ")");
				MYFlowLayoutQunZiLiao fl = new MYFlowLayoutQunZiLiao(mContext, dataListHeadImg, groupCode);
				// Added without clearing ll_users, so this relies on the container starting empty.
				ll_users.addView(fl);

				// For the creator the remove-members row is shown and the leave row reads as
				// dissolve; for others the row is hidden and reads as leave.
				if (createUserCode.equals(getUserCode())) {
					ll_tiren.setVisibility(View.VISIBLE);
					tv_tuichu.setText(getResources().getString(R.string.chat_set_dissolution));
				} else {
					ll_tiren.setVisibility(View.GONE);
					tv_tuichu.setText(getResources().getString(R.string.chat_set_go_out));
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// The refresh does not touch groupCode, createUserCode or the creator-only controls, which
		// keep the state from response 1.
		if (requestCode == 2) {
			try {
				JSONObject json_all = (JSONObject) result;
				JSONObject json_groupDTO = json_all.getJSONObject("groupDTO");

				String groupName = json_groupDTO.get("name").toString();
				String groupNum = json_groupDTO.get("groupUserNumber").toString();
				JSONArray json_listGroupUserDTO = json_groupDTO.getJSONArray("listGroupUserDTO");
				List<Map<String, Object>> dataListgU = MyCommon.getlistForJson(json_listGroupUserDTO.toString());

				dataListHeadImg.clear();
				for (int i = 0; i < dataListgU.size(); i++) {
					dataListHeadImg.add(dataListgU.get(i));
				}
				tv_qunName.setText(groupName);
				set_title(getResources().getString(R.string.chat_set_grouptitle) + "(" + groupNum + ")");

				MYFlowLayoutQunZiLiao fl = new MYFlowLayoutQunZiLiao(mContext, dataListHeadImg, groupCode);
				// Old views are removed before the new flow layout is added, so exactly one avatar
				// layout stays on screen after each refresh.
				ll_users.removeAllViews();
				ll_users.addView(fl);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (requestCode == 3) {
			// The response body is not read; the home screen is told to refresh and every activity
			// the manager tracks is closed.
			sendBroadcast(new Intent("update_home"));
			xj_AM.getScreenManager().popAllActivity();
		}

		if (requestCode == 4) {
			sendBroadcast(new Intent("update_home"));
			xj_AM.getScreenManager().popAllActivity();
		}

		if (requestCode == 5) {
			try {
				// The cast means only a JSONObject result reaches popAllActivity; any other result
				// throws, is caught and printed, and the screens stay open.
				JSONObject json_all = (JSONObject) result;
				xj_AM.getScreenManager().popAllActivity();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

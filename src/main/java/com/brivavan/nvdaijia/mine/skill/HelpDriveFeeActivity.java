/*
 * Shows and edits the user's help-drive fees: a start price with its free kilometres, an add price
 * and a most price. Each onResume posts to HelpDrive/Get, and the tag 1 reply fills the four int
 * fields and their labels. Any of the three rows opens one dialog prefilled with all four values.
 * Confirming parses them and posts to HelpDrive/UpdateFee, and the tag 2 reply triggers another
 * fetch, so the screen shows what the server stored.
 */
package com.brivavan.nvdaijia.mine.skill;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.CustomDialog;
import com.brivavan.nvdaijia.common.MyCommon;

import org.json.JSONObject;

public class HelpDriveFeeActivity extends BaseActivity {

	TextView tv_start, tv_start_price, tv_add_price, tv_most_price;
	RelativeLayout rl_start, rl_add, rl_most;

	/**
	 * These hold the last values from the HelpDrive/Get reply and are 0 until it arrives. The
	 * dialog is prefilled from them, so opening it before the reply shows zeros.
	 */
	int startPrice = 0;
	int freeKilometre = 0;
	int addPrice = 0;
	int mostPrice = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_drive_fee);

		bind_var();
		bind_event();
		base_set_mothod();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Fetching here rather than in onCreate reloads the fees each time the screen comes back
		// to the front.
		getInfo();
	}

	void bind_var() {
		rl_start = (RelativeLayout) findViewById(R.id.rl_start);
		rl_add = (RelativeLayout) findViewById(R.id.rl_add);
		rl_most = (RelativeLayout) findViewById(R.id.rl_most);

		tv_start = (TextView) findViewById(R.id.tv_start);
		tv_start_price = (TextView) findViewById(R.id.tv_start_price);
		tv_add_price = (TextView) findViewById(R.id.tv_add_price);
		tv_most_price = (TextView) findViewById(R.id.tv_most_price);
	}

	void bind_event() {
		// All three rows open the same dialog, which edits all four values at once.
		rl_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view_dialog();
			}
		});
		rl_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view_dialog();
			}
		});
		rl_most.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				view_dialog();
			}
		});
	}

	void base_set_mothod() {
		set_ib_back();
		set_title("代驾费用设置");
	}

	void view_dialog() {
		// A fresh layout is inflated on each call, so edits typed into a cancelled dialog are not
		// kept.
		View layout = View
				.inflate(mContext, R.layout.activity_help_drive_fee_pop,
						null);

		final EditText et_startPrice = (EditText) layout
				.findViewById(R.id.et_startPrice);
		final EditText et_freeKilometre = (EditText) layout
				.findViewById(R.id.et_freeKilometre);
		final EditText et_addPrice = (EditText) layout
				.findViewById(R.id.et_addPrice);
		final EditText et_mostPrice = (EditText) layout
				.findViewById(R.id.et_mostPrice);

		et_startPrice.setText(startPrice + "");
		et_freeKilometre.setText(freeKilometre + "");
		et_addPrice.setText(addPrice + "");
		et_mostPrice.setText(mostPrice + "");

		new CustomDialog.Builder(mContext).setTitle("费用设置")
				.setContentView(layout)
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setPositiveButton("确认", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Empty, non-numeric or out-of-int-range text makes parseInt throw; the
						// dialog then stays open and save is not reached.
						int sp, fk, ap, mp;
						try {
							sp = Integer
									.parseInt(et_startPrice.getText().toString());
							fk = Integer.parseInt(et_freeKilometre.getText()
									.toString());
							ap = Integer
									.parseInt(et_addPrice.getText().toString());
							mp = Integer
									.parseInt(et_mostPrice.getText().toString());
						} catch (NumberFormatException e) {
							Toast.makeText(mContext, "请输入有效的数字",
									Toast.LENGTH_SHORT).show();
							return;
						}
						// The dialog closes only after all four values parse. Values such as "-5"
						// parse and are sent as typed, since no range check is made here.
						dialog.dismiss();

						save(sp, fk, ap, mp);
					}
				}).create().show();
	}

	private void getInfo() {
		String timeStr = MyCommon.getTimestr();
		String sign = MyCommon.getSign(timeStr);

		JSONObject json = new JSONObject();
		try {
			json.put("timeStr", timeStr);
			json.put("sign", sign);
			json.put("userCode", getUserCode());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A fresh timestamp and sign go with each request; the reply returns as tag 1.
		com_post_data_json_hidden(MyCommon.getHttpUrl("HelpDrive/Get"), json, 1);
	}

	private void save(int sp, int fk, int ap, int mp) {
		String timeStr = MyCommon.getTimestr();
		String sign = MyCommon.getSign(timeStr);

		JSONObject json = new JSONObject();
		try {
			json.put("timeStr", timeStr);
			json.put("sign", sign);
			json.put("userCode", getUserCode());
			json.put("startPrice", sp);
			json.put("freeKilometre", fk);
			json.put("addPrice", ap);
			json.put("mostPrice", mp);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The reply returns as tag 2, which starts a new fetch.
		com_post_data_json_hidden(MyCommon.getHttpUrl("HelpDrive/UpdateFee"),
				json, 2);
	}

	@Override
	protected void receive_data_json(Object json, int tag_code) {
		if (tag_code == 1) {
			try {
				JSONObject seminar = ((JSONObject) json)
						.getJSONObject("helpDrive");

				// getInt throws on a missing or non-numeric key. The labels are set only after all
				// four reads, so a failed read leaves every label unchanged, while the fields read
				// before it are already updated.
				startPrice = seminar.getInt("startPrice");
				freeKilometre = seminar.getInt("freeKilometre");
				addPrice = seminar.getInt("addPrice");
				mostPrice = seminar.getInt("mostPrice");

				// Example: with freeKilometre 5 and startPrice 30, the labels read 起步价(5公里以内) and
				// 30元.
				tv_start.setText("起步价(" + freeKilometre + "公里以内)");
				tv_start_price.setText(startPrice + "元");
				tv_add_price.setText(addPrice + "元");
				tv_most_price.setText(mostPrice + "元");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (tag_code == 2) {
			try {
				JSONObject seminar = ((JSONObject) json);

				// The fees are fetched again instead of reusing the sent values, so the labels
				// show what the server returned.
				getInfo();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

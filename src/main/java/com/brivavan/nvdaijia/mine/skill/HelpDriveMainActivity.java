/*
 * Menu screen for the help-drive skill. One row opens ViewHelpDriveActivity, the other opens
 * HelpDriveFeeActivity, and neither passes extras.
 */
package com.brivavan.nvdaijia.mine.skill;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;

public class HelpDriveMainActivity extends BaseActivity {

	RelativeLayout rl_drive_info, rl_drive_fee;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help_drive_main);

		rl_drive_info = (RelativeLayout) findViewById(R.id.rl_drive_info);
		rl_drive_fee = (RelativeLayout) findViewById(R.id.rl_drive_fee);

		rl_drive_info.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext,
						ViewHelpDriveActivity.class));
			}
		});
		rl_drive_fee.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(mContext, HelpDriveFeeActivity.class));
			}
		});

		// The back button and title come from BaseActivity helpers, called after the content view
		// is set.
		set_ib_back();
		set_title("代驾技能");
	}
}

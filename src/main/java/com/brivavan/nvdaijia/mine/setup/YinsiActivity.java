/*
 * Privacy settings screen with a back button, the title "隐私" and a single row that opens the
 * blacklist screen.
 */
package com.brivavan.nvdaijia.mine.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;

/**
 * 隐私
 */
public class YinsiActivity extends BaseActivity {
	private RelativeLayout rl_blacklist;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yinsi);
		
		rl_blacklist = (RelativeLayout) findViewById(R.id.rl_blacklist);
		
		// bind events
		rl_blacklist.setOnClickListener(l);
		
		set_ib_back();
		set_title("隐私");
	}
	
	/**
	 * Only rl_blacklist is given this listener, so the switch handles just that id.
	 */
	View.OnClickListener l = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.rl_blacklist://黑名单
					startActivity(new Intent(mContext, BlacklistActivity.class));
					break;
			}
		}
	};
}

/*
 * Video call page that only sets its layout, a back button that closes it, and a fixed title.
 */
package com.brivavan.nvdaijia;

import android.os.Bundle;

/**
 * 小米推送透传消息的全屏通知页：来电提醒，可返回关闭
 */
public class VideoCallActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_call);
        base_set_mothod();
    }

    private void base_set_mothod() {
        set_ib_back();
        set_title("视频通话");
    }
}

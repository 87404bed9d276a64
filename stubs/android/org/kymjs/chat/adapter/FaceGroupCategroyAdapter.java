// Stand-in for the chat emoji/function panel: pages of the group chat panel (no call buttons).
package org.kymjs.chat.adapter;

import androidx.fragment.app.FragmentManager;

public class FaceGroupCategroyAdapter extends FaceCategroyAdapter {

    public FaceGroupCategroyAdapter(FragmentManager fm, int layoutType) {
        super(fm, layoutType, new String[]{"相册", "拍照", "名片", "位置"});
    }
}

// Stand-in for the chat emoji/function panel: pages of the one-to-one chat panel (emoji and face folders, or the function buttons).
package org.kymjs.chat.adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import org.kymjs.chat.OnOperationListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * layoutType 1: an emoji page, then one page per face folder; layoutType 2: one page of function
 * buttons. The chat screens build a new adapter on each switch over the same FragmentManager, so
 * page ids include the layout type: a page of the other type is never taken for this one.
 */
public class FaceCategroyAdapter extends FragmentPagerAdapter {
    static final int LAYOUT_TYPE_MORE = 2;

    private final int layoutType;
    private final String[] functions;
    private final List<String> faceFolders = new ArrayList<>();
    private OnOperationListener listener;

    public FaceCategroyAdapter(FragmentManager fm, int layoutType) {
        this(fm, layoutType, new String[]{"相册", "拍照", "语音通话", "视频通话", "名片", "位置"});
    }

    FaceCategroyAdapter(FragmentManager fm, int layoutType, String[] functions) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.layoutType = layoutType;
        this.functions = functions;
    }

    public void setOnOperationListener(OnOperationListener listener) {
        this.listener = listener;
    }

    /** faceFolderPaths: folders of face pictures, one page each after the emoji page. */
    public void refresh(List<String> faceFolderPaths) {
        faceFolders.clear();
        if (faceFolderPaths != null) {
            faceFolders.addAll(faceFolderPaths);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return layoutType == LAYOUT_TYPE_MORE ? 1 : 1 + faceFolders.size();
    }

    @Override
    public Fragment getItem(int position) {
        if (layoutType == LAYOUT_TYPE_MORE) {
            return PanelPageFragment.functions(functions);
        }
        if (position == 0) {
            return PanelPageFragment.emoji();
        }
        return PanelPageFragment.faces(faceFolders.get(position - 1));
    }

    @Override
    public long getItemId(int position) {
        return layoutType * 1000L + position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PanelPageFragment page = (PanelPageFragment) super.instantiateItem(container, position);
        page.setOnOperationListener(listener);
        return page;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (layoutType == LAYOUT_TYPE_MORE) {
            return "更多";
        }
        return position == 0 ? "表情" : new File(faceFolders.get(position - 1)).getName();
    }
}

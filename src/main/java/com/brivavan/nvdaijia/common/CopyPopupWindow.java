/*
 * Shows a small copy popup under a TextView on long press and puts the TextView's full text on the
 * clipboard when the popup's copy item is tapped. The constructor stores the TextView and context.
 * init() builds the popup from the copy layout and attaches the long-press, copy-click and dismiss
 * listeners. changePopupWindowState() then toggles the popup. init() must run before any toggle,
 * because popNameCopy is created only there, and while the popup is up the TextView is tinted
 * bodyColor.
 */
package com.brivavan.nvdaijia.common;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brivavan.nvdaijia.R;

/**
 *  长按复制
 *
 * */
public class CopyPopupWindow extends PopupWindow {

    private TextView textView;
    private Context context;
    private PopupWindow popNameCopy;
    LayoutInflater inflater;

    public CopyPopupWindow(TextView textView, Context context) {
        this.textView = textView;
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    // 初始化弹出窗口
    public void init() {
        View parent = inflater.inflate(R.layout.copy, null, false);
        // The last argument makes the popup focusable, and WRAP_CONTENT lets it take the copy
        // layout's own size.
        popNameCopy = new PopupWindow(parent, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, true);

        popNameCopy.setAnimationStyle(R.style.MenuAnimationFade);
        popNameCopy.setBackgroundDrawable(new BitmapDrawable());
        popNameCopy.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                popNameCopy.dismiss();
                // Runs however the popup closes, including outside touches, so the highlight set
                // on long press is cleared in each case.
                textView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
            }
        });

        // 复制内容
        TextView tvCopy = (TextView) parent.findViewById(R.id.tv_copy);
        tvCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is showing whenever its item can be tapped, so this call takes the
                // dismiss branch before the text is copied.
                changePopupWindowState();

                String str = textView.getText().toString();
                ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the whole text of the TextView, not a selection.
                cm.setText(str);
                Toast.makeText(context, "复制成功", Toast.LENGTH_SHORT).show();
            }
        });

        // 长按
        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                textView.setBackgroundColor(context.getResources().getColor(R.color.bodyColor));
                changePopupWindowState();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });


    }

    /**
     * 控制弹窗状态
     */
    public void changePopupWindowState() {
        if (popNameCopy.isShowing()) {
            popNameCopy.dismiss();
            textView.setBackgroundColor(context.getResources().getColor(R.color.transparent));
        } else {

            // A fresh inflate of the same layout, measured with unspecified specs (0, 0), gives
            // the popup's natural width for centering.
            View inflate = this.inflater.inflate(R.layout.copy, null, false);
            inflate.measure(0, 0);
            int wPopupWindow = inflate.getMeasuredWidth();

            // Centers the popup under the TextView using integer halves: a 300 px TextView and a
            // 120 px popup give an x offset of 150 - 60 = 90.
            popNameCopy.showAsDropDown(textView,(int)((textView.getWidth()/2)-(wPopupWindow/2)),0);//自适应

        }
    }

    /**
     *
     * @param anchorView  呼出window的view
     * @param contentView   window的内容布局
     * @return  window显示的左上角的xOff,yOff坐标
     */
    private static int[] calculatePopWindowPos(final View anchorView, final View contentView) {
        final int windowPos[] = new int[2];
        final int anchorLoc[] = new int[2];
        // 获取锚点View在屏幕上的左上角坐标位置
        anchorView.getLocationOnScreen(anchorLoc);
        final int anchorHeight = anchorView.getHeight();
        // 获取屏幕的高宽
        final int screenHeight = getScreenHeight(anchorView.getContext());
        final int screenWidth = getScreenWidth(anchorView.getContext());
        contentView.measure(0, 0);
        // 计算contentView的高宽
        final int windowHeight = contentView.getMeasuredHeight();
        final int windowWidth = contentView.getMeasuredWidth();
        // 判断需要向上弹出还是向下弹出显示
        final boolean isNeedShowUp = (screenHeight - anchorLoc[1] - anchorHeight < windowHeight);
        if (isNeedShowUp) {
            // x is screenWidth - windowWidth in both branches, so the window's right edge meets
            // the screen's right edge.
            windowPos[0] = screenWidth - windowWidth;
            windowPos[1] = anchorLoc[1] - windowHeight;
        } else {
            windowPos[0] = screenWidth - windowWidth;
            windowPos[1] = anchorLoc[1] + anchorHeight;
        }
        return windowPos;
    }

    /**
     * Get screen height
     */
    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * 获取屏幕的宽度px
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

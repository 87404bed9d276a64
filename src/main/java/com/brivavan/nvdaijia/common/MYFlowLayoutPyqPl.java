/*
 * Builds the comment lines under one moment post: each map in the list becomes a TextView with the
 * names colored, added in list order. The flow layout base class measures and places them. The
 * user code stored in SharedPreferences is read once, and a click compares it with the comment
 * author to choose between the delete and reply broadcasts.
 */
package com.brivavan.nvdaijia.common;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivavan.nvdaijia.R;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * 朋友圈一条动态下的评论列表，一条评论一行："张三: 内容" 或 "张三 回复 李四: 内容"。
 * 点自己的评论发广播 "delete_pinglun"（pyq_item_id = momentCode, pl_item_id = momentCommentCode），
 * 点别人的评论发广播 "huifu_pinglun"（pyq_item_id = momentCode, to_uid = 评论人的 userCode）。
 * 换行和排列沿用父类 MYFlowLayoutPYQuan（onMeasure/onLayout/LayoutParams），这里只建子 View。
 */
public class MYFlowLayoutPyqPl extends MYFlowLayoutPYQuan {

    private Context mContext;

    /**
     * Each entry is one comment: momentCommentCode, momentCode, userCode, userName, toUserCode,
     * toUserName ("" for a top-level comment) and msg.
     */
    public MYFlowLayoutPyqPl(Context mContext, List<Map<String, Object>> list) {
        super(mContext);

        this.mContext = mContext;

        // Read once at construction; if no one is logged in this is "", so only comments with an
        // empty or missing userCode count as one's own.
        final String userCodeSelf = MyCommon.get_sp(mContext, "FrontUser", "userCode");
        int nameColor = mContext.getResources().getColor(R.color.curColor);

        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> item = list.get(i);
            final String momentCode = getString(item, "momentCode");
            final String momentCommentCode = getString(item, "momentCommentCode");
            final String userCode = getString(item, "userCode");
            String userName = getString(item, "userName");
            String toUserName = getString(item, "toUserName");
            String msg = getString(item, "msg");

            SpannableStringBuilder ssb = new SpannableStringBuilder();
            appendName(ssb, userName, nameColor);
            // An empty toUserName gives a top-level line. With userName A, toUserName B and msg
            // hi, the text is "A 回复 B: hi", with A and B in curColor.
            if (!toUserName.equals("")) {
                ssb.append(" 回复 ");
                appendName(ssb, toUserName, nameColor);
            }
            ssb.append(": ");
            ssb.append(msg);

            TextView textView = new TextView(mContext);
            textView.setText(ssb);
            textView.setTextColor(mContext.getResources().getColor(R.color.black));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            // MATCH_PARENT width puts every comment on its own line.
            MYFlowLayoutPYQuan.LayoutParams layoutParams = new MYFlowLayoutPYQuan.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Margins are raw pixels, not dp, so the gap shrinks on denser screens.
            layoutParams.topMargin = 2;
            layoutParams.bottomMargin = 2;
            textView.setLayoutParams(layoutParams);
            addView(textView);

            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The receivers are registered not exported, so the broadcast stays inside
                    // this app.
                    if (userCodeSelf.equals(userCode)) {
                        Intent intent = new Intent("delete_pinglun");
                        intent.setPackage(MYFlowLayoutPyqPl.this.mContext.getPackageName());
                        intent.putExtra("pyq_item_id", momentCode);
                        intent.putExtra("pl_item_id", momentCommentCode);
                        MYFlowLayoutPyqPl.this.mContext.sendBroadcast(intent);
                    } else {
                        Intent intent = new Intent("huifu_pinglun");
                        intent.setPackage(MYFlowLayoutPyqPl.this.mContext.getPackageName());
                        intent.putExtra("pyq_item_id", momentCode);
                        intent.putExtra("to_uid", userCode);
                        MYFlowLayoutPyqPl.this.mContext.sendBroadcast(intent);
                    }
                }
            });
        }
    }

    /**
     * SPAN_EXCLUSIVE_EXCLUSIVE keeps text appended later (" 回复 ", ": ", msg) from inheriting the
     * name color; an empty name adds a zero-length span.
     */
    private static void appendName(SpannableStringBuilder ssb, String name, int color) {
        int start = ssb.length();
        ssb.append(name);
        ssb.setSpan(new ForegroundColorSpan(color), start, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * A missing key or a JSON null reads as "".
     */
    private static String getString(Map<String, Object> item, String key) {
        Object value = item.get(key);
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        // Non-string JSON values are converted with toString, so an Integer 12 becomes "12".
        return value.toString();
    }

}

/*
 * Builds the member grid of a group: each member map becomes a vertical tile with a rounded avatar
 * loaded by Glide and an ellipsized name. A final "+" tile always comes last, so an empty list
 * still shows the add tile. The flow layout base class arranges the tiles. Tile clicks open the
 * own-profile or other-user page by comparing with the stored user code, and the add tile passes
 * groupCode to the add-member page.
 */
package com.brivavan.nvdaijia.common;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.home.GroupAddUserActivity;
import com.brivavan.nvdaijia.mine.data.MineDataActivity;
import com.brivavan.nvdaijia.mine.data.UserDataActivity;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * 群聊设置页的成员头像墙：每个成员一格（头像 + 名字），最后一格 "+" 进入添加群成员。
 * 点自己的头像进入 MineDataActivity，点别人的进入 UserDataActivity。
 * 换行和排列沿用父类 MYFlowLayoutPYQuan（onMeasure/onLayout/LayoutParams），这里只建子 View。
 */
public class MYFlowLayoutQunZiLiao extends MYFlowLayoutPYQuan {

    private Context mContext;
    /**
     * Only read by the add tile's click, to tell GroupAddUserActivity which group to add to.
     */
    private String groupCode;

    /**
     * Each entry is a group member: userCode, userName and userHeadImg (a path relative to the
     * image host).
     */
    public MYFlowLayoutQunZiLiao(Context mContext, List<Map<String, Object>> list, String groupCode) {
        super(mContext);

        this.mContext = mContext;
        this.groupCode = groupCode;

        // Sizes are given in dp and multiplied by density; at density 2.0 a tile is 120 px wide
        // with a 96 px avatar and 8 px margins.
        float rate = MyCommon.getScreenRate(mContext);
        int tileWidth = (int) (60 * rate);
        int headSize = (int) (48 * rate);
        int margin = (int) (4 * rate);

        final String userCodeSelf = MyCommon.get_sp(mContext, "FrontUser", "userCode");

        for (int i = 0; i < list.size(); i++) {
            Map<String, Object> item = list.get(i);
            final String userCode = getString(item, "userCode");
            String userName = getString(item, "userName");
            String userHeadImg = getString(item, "userHeadImg");

            LinearLayout tile = newTile(tileWidth, margin);

            ImageView iv = new ImageView(mContext);
            iv.setLayoutParams(new LinearLayout.LayoutParams(headSize, headSize));
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // RoundedCorners(10) rounds by 10 px of the loaded bitmap. def_none is shown when the
            // load fails, and dontAnimate stops Glide's fade on the recycled view.
            RequestOptions options = RequestOptions.bitmapTransform(new RoundedCorners(10)).error(R.mipmap.def_none).dontAnimate();
            // Asks for a 64x64 variant by inserting a suffix before a repeated extension:
            // "h/a.jpg" loads getImgHost + "h/a.jpg_64x64.jpg". A path without an extension ends
            // in "_64x64.".
            Glide.with(mContext)
                    .load(MyCommon.getImgHost + userHeadImg + "_64x64." + MyCommon.getExtensionName(userHeadImg))
                    .apply(options)
                    .into(iv);
            tile.addView(iv);
            tile.addView(newLabel(userName));

            tile.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = MYFlowLayoutQunZiLiao.this.mContext;
                    if (userCodeSelf.equals(userCode)) {
                        Intent intent = new Intent(context, MineDataActivity.class);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, UserDataActivity.class);
                        // The two flags are passed as the string "false", not a boolean, so the
                        // receiving page must read them with getStringExtra.
                        intent.putExtra("userCodeClient", userCode);
                        intent.putExtra("chat_back_tag", "false");
                        intent.putExtra("chat_will_popall_other_tag", "false");
                        context.startActivity(intent);
                    }
                }
            });
            addView(tile);
        }

        // "+" 添加成员
        LinearLayout addTile = newTile(tileWidth, margin);
        TextView tv_add = new TextView(mContext);
        tv_add.setLayoutParams(new LinearLayout.LayoutParams(headSize, headSize));
        tv_add.setGravity(Gravity.CENTER);
        tv_add.setText("+");
        tv_add.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        tv_add.setTextColor(mContext.getResources().getColor(R.color.grayColor));
        tv_add.setBackgroundColor(mContext.getResources().getColor(R.color.bodyColor));
        addTile.addView(tv_add);
        addTile.addView(newLabel("添加"));
        addTile.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = MYFlowLayoutQunZiLiao.this.mContext;
                Intent intent = new Intent(context, GroupAddUserActivity.class);
                intent.putExtra("groupCode", MYFlowLayoutQunZiLiao.this.groupCode);
                context.startActivity(intent);
            }
        });
        addView(addTile);
    }

    /**
     * Fixed width with WRAP_CONTENT height; the flow layout wraps to a new row when the next tile
     * plus margins no longer fits.
     */
    private LinearLayout newTile(int tileWidth, int margin) {
        LinearLayout tile = new LinearLayout(mContext);
        tile.setOrientation(LinearLayout.VERTICAL);
        tile.setGravity(Gravity.CENTER_HORIZONTAL);
        MYFlowLayoutPYQuan.LayoutParams layoutParams = new MYFlowLayoutPYQuan.LayoutParams(tileWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, margin, margin, margin);
        tile.setLayoutParams(layoutParams);
        return tile;
    }

    private TextView newLabel(String text) {
        TextView tv = new TextView(mContext);
        tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        tv.setText(text);
        tv.setSingleLine(true);
        // Single line with an end ellipsis, so a long name is cut to the tile's 60 dp width
        // instead of growing the tile.
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        tv.setTextColor(mContext.getResources().getColor(R.color.grayColor));
        return tv;
    }

    /**
     * A missing key or a JSON null reads as "".
     */
    private static String getString(Map<String, Object> item, String key) {
        Object value = item.get(key);
        if (value == null || value == JSONObject.NULL) {
            return "";
        }
        return value.toString();
    }

}

/*
 * Shows the signed-in user's own profile using values cached in the FrontUser preference store,
 * not values fetched from the server. onCreate does all the work once. It binds the views and
 * wires the album row to MineAlbumActivity. It then reads the name, id, avatar path and gender,
 * loads a rounded avatar with Glide, picks the gender icon and attaches copy popups to the name
 * and id text. Nothing is read again later, so edits saved on other screens appear only when this
 * activity is created anew.
 */
package com.brivavan.nvdaijia.mine.data;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.brivavan.nvdaijia.BaseActivity;
import com.brivavan.nvdaijia.R;
import com.brivavan.nvdaijia.common.CopyPopupWindow;
import com.brivavan.nvdaijia.common.MyCommon;
import com.brivavan.nvdaijia.mine.album.MineAlbumActivity;

public class MineDataActivity extends BaseActivity {

    CopyPopupWindow copyPopupWindowRemark;
    CopyPopupWindow copyPopupWindowId;
    private ImageView iv_headimg;
    private ImageView iv_gender;
    private TextView tv_remark;
    private TextView tv_id;

    private RelativeLayout rl_xiangce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_data);
        set_ib_back();
        set_title("");

        iv_headimg=findViewById(R.id.iv_headimg);
        tv_remark=findViewById(R.id.tv_remark);
        iv_gender=findViewById(R.id.iv_gender);
        tv_id=findViewById(R.id.tv_id);

        rl_xiangce=findViewById(R.id.rl_xiangce);
        rl_xiangce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, MineAlbumActivity.class);
                startActivity(intent);
            }
        });

        // This is the same store that NameSetActivity and PhoneSetActivity write after a save. The
        // cached name is shown in the remark text view.
        String name= MyCommon.get_sp(mContext,"FrontUser","name");
        String id= MyCommon.get_sp(mContext,"FrontUser","id");
        String headImg= MyCommon.get_sp(mContext,"FrontUser","headImg");
        String gender= MyCommon.get_sp(mContext,"FrontUser","gender");

        tv_remark.setText(name);
        tv_id.setText(id);

        // If the load fails, def_none is shown. The transform rounds the corners with a 10 px
        // radius, and dontAnimate skips Glide's fade-in.
        RequestOptions requestOptions = new RequestOptions().error(R.mipmap.def_none);
        RequestOptions transform = RequestOptions.bitmapTransform(new RoundedCorners(10)).dontAnimate();
        // The 64x64 variant is requested by adding a suffix to the stored path. A headImg of
        // "u/a.png" becomes getImgHost + "u/a.png_64x64." + whatever getExtensionName returns for
        // "u/a.png".
        Glide.with(mContext).load(MyCommon.getImgHost+headImg+"_64x64."+MyCommon.getExtensionName(headImg)).apply(requestOptions).apply(transform).into(iv_headimg);
        // "未设置" and "null" hide the icon. Any other value shows it, and every value except "男"
        // gets the female icon.
        if(gender.equals("未设置")||gender.equals("null")){
            iv_gender.setVisibility(View.GONE);
        }else{
            iv_gender.setVisibility(View.VISIBLE);
            if(gender.equals("男")){
                iv_gender.setImageResource(R.mipmap.male);
            }else{
                iv_gender.setImageResource(R.mipmap.female);
            }
        }

        // Each text view gets its own CopyPopupWindow, which is constructed and then initialised.
        copyPopupWindowRemark=new CopyPopupWindow(tv_remark,mContext);
        copyPopupWindowRemark.init();
        copyPopupWindowId=new CopyPopupWindow(tv_id,mContext);
        copyPopupWindowId.init();

    }

    /**
     * Adds nothing to the base class, so returning to this screen keeps the values read in
     * onCreate.
     */
    @Override
    public void onResume(){
        super.onResume();

    }
}

package com.brivavan.nvdaijia.common;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

import com.brivavan.nvdaijia.R;

public class CustomLoading extends Dialog{



    /**
     * One shared dialog. The context and cancel flag from init() stay until dis() clears the
     * instance or init() is called with a different context.
     */
    private static CustomLoading mLoadingProgress;

    private static  Boolean isCanCancel;

    public static  CustomLoading init(Context context,boolean isCancel)
    {
        // While an instance for the same context exists, later calls with a different isCancel are ignored.
        if(mLoadingProgress==null
                || ((ContextWrapper) mLoadingProgress.getContext()).getBaseContext() != context) {
            mLoadingProgress = new CustomLoading(context, R.style.loading_dialog);
            isCanCancel = isCancel;
        }

        return mLoadingProgress;
    }
    public CustomLoading(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void show_rect()
    {

        mLoadingProgress.setCanceledOnTouchOutside(false);    //外部点击取消
        mLoadingProgress.setTitle("");
        mLoadingProgress.setContentView(R.layout.loading_rect);


        mLoadingProgress.setCancelable(isCanCancel);


        mLoadingProgress.show();
    }

    //不需要显示（消失），但并不就销毁了
    public static void hid(){
        if (mLoadingProgress != null) {
            // hide() keeps the instance, so the next init() with the same context returns this same dialog.
            mLoadingProgress.hide();
        }
    }

    public static void dis(){
        if (mLoadingProgress != null) {
            mLoadingProgress.dismiss();
            mLoadingProgress = null;
        }
    }
}

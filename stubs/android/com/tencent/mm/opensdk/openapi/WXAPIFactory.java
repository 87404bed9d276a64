// Stand-in for the WeChat open SDK: WeChat is not available here, so requests are not sent (nothing is paid).
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXAPIFactory {
    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api();
    }

    private static class Api implements IWXAPI {
        @Override
        public boolean registerApp(String appId) {
            return !TextUtils.isEmpty(appId);
        }

        /** No WeChat app to hand the request to: always false. */
        @Override
        public boolean sendReq(BaseReq req) {
            return false;
        }
    }
}

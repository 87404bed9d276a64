// Stand-in for the WeChat open SDK: WeChat is not available here, so requests are not sent (nothing is paid).
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXAPIFactory {
    /** Only tests set this: then a registered API accepts complete requests (sendReq returns true). */
    public static volatile boolean paidForTests = false;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new Api(appId);
    }

    private static class Api implements IWXAPI {
        private String appId;

        Api(String appId) {
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            if (TextUtils.isEmpty(appId)) {
                return false;
            }
            this.appId = appId;
            return true;
        }

        /** No WeChat app to hand the request to: false unless a test set paidForTests. */
        @Override
        public boolean sendReq(BaseReq req) {
            if (TextUtils.isEmpty(appId) || req == null || !req.checkArgs()) {
                return false;
            }
            return paidForTests;
        }
    }
}

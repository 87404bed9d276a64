/*
 * Maps Build.MANUFACTURER, lowercased, by substring match: Huawei or Honor gives "huawei", Xiaomi
 * or Redmi gives "xiaomi", anything else or null gives "other".
 */
package com.brivavan.nvdaijia.common;

import android.os.Build;

/**
 * 手机厂商：决定用哪家推送（华为 HMS，小米及其它 MiPush），登录时作为 appOs 传给服务器。
 */
public class OSUtils {

	public static String getOSName() {
		String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
		if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
			return "huawei";
		}
		if (manufacturer.contains("xiaomi") || manufacturer.contains("redmi")) {
			return "xiaomi";
		}
		return "other";
	}
}

/*
 * Separate static activity stack with the same lazy singleton access as xj_AM, but push never
 * prunes finished entries. The only removal empties the stack and finishes entries from the newest
 * down.
 */
package com.brivavan.nvdaijia.common;

import android.app.Activity;

import java.util.Stack;

/**
 * 底部导航页（BaseTabActivity）单独的页面栈，xj_AM.popAllActivity 不会关掉它。
 */
public class xj_AM_Base {

	private static Stack<Activity> activityStack = new Stack<>();
	private static xj_AM_Base instance;

	public static synchronized xj_AM_Base getScreenManager() {
		if (instance == null) {
			instance = new xj_AM_Base();
		}
		return instance;
	}

	public void pushActivity(Activity activity) {
		activityStack.add(activity);
	}

	public void popAllActivity() {
		while (!activityStack.isEmpty()) {
			activityStack.pop().finish();
		}
	}
}

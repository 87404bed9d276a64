/*
 * Keeps open activities on a stack held in a static field, so every caller of getScreenManager
 * works on the same list. Push first prunes entries that are already finishing or destroyed. The
 * pop methods remove entries and call finish on them: every entry, those of one exact class, or
 * all except one class.
 */
package com.brivavan.nvdaijia.common;

import android.app.Activity;

import java.util.Stack;

/**
 * 页面栈：BaseActivity 等在 onCreate 时入栈，popAllActivity 等关闭栈里的页面。
 */
public class xj_AM {

	private static Stack<Activity> activityStack = new Stack<>();
	private static xj_AM instance;

	public static synchronized xj_AM getScreenManager() {
		if (instance == null) {
			instance = new xj_AM();
		}
		return instance;
	}

	// 入栈，顺便去掉已经结束的页面
	public void pushActivity(Activity activity) {
		// Walks from the top down, so removing index i never shifts an element that is still to be
		// visited.
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			if (activityStack.get(i).isFinishing() || activityStack.get(i).isDestroyed()) {
				activityStack.remove(i);
			}
		}
		activityStack.add(activity);
	}

	// 关闭栈里所有页面
	public void popAllActivity() {
		while (!activityStack.isEmpty()) {
			activityStack.pop().finish();
		}
	}

	// 关闭某一类的页面
	public void popActivity(Class<?> cls) {
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			// equals on Class matches the exact runtime class only, so subclasses of cls are not
			// matched.
			if (activityStack.get(i).getClass().equals(cls)) {
				activityStack.remove(i).finish();
			}
		}
	}

	// 除了 cls 这一类，其余全部关闭
	public void popAllActivityExceptOne(Class<?> cls) {
		for (int i = activityStack.size() - 1; i >= 0; i--) {
			if (!activityStack.get(i).getClass().equals(cls)) {
				activityStack.remove(i).finish();
			}
		}
	}
}

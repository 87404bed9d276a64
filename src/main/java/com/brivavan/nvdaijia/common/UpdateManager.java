/*
 * Runs an in-app update: showUpdateDialog asks the user, downloadApk copies apkUrl2 into
 * update.apk under the app's files directory on a worker thread, and installApk hands that file to
 * the system installer. apkUrl2 must be set before the download starts. The page learns of
 * progress and of the install-permission need through handler messages whose Bundle holds "tag"
 * and "status". On Android 8.0 and later without that permission, the page must call installApk
 * itself once it is granted.
 */
package com.brivavan.nvdaijia.common;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：提示框 -> 下载 apkUrl2 -> 安装。下载状态与安装权限申请通过 handler 通知页面
 * （tag "update_download_tag" + status，tag "apply_install"）。
 */
public class UpdateManager {

	// 新版本下载地址
	public static String apkUrl2 = "";

	private Context mContext;
	private Handler mHandler;
	/**
	 * Fixed path, so each download overwrites the previous package.
	 */
	private File apkFile;

	public UpdateManager(Context context, Handler handler) {
		this.mContext = context;
		this.mHandler = handler;
		this.apkFile = new File(context.getFilesDir(), "update.apk");
	}

	// 当前版本名
	public String getVersion() {
		return MyCommon.getVersionName(mContext);
	}

	public void showUpdateDialog() {
		new CustomDialog.Builder(mContext).setTitle("版本更新")
				.setMessage("发现新版本，是否更新？")
				.setPositiveButton("更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						downloadApk();
					}
				})
				.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.create().show();
	}

	private void send(String tag, String status) {
		Message msg = mHandler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("tag", tag);
		bundle.putString("status", status);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private void downloadApk() {
		send("update_download_tag", "downloading");
		new Thread() {
			@Override
			public void run() {
				boolean ok = false;
				HttpURLConnection conn = null;
				InputStream in = null;
				OutputStream out = null;
				try {
					conn = (HttpURLConnection) new URL(apkUrl2).openConnection();
					in = conn.getInputStream();
					out = new FileOutputStream(apkFile);
					byte[] buf = new byte[8192];
					int len;
					while ((len = in.read(buf)) != -1) {
						out.write(buf, 0, len);
					}
					out.close();
					in.close();
					// ok turns true only after the whole body has been copied; the finally block
					// closes the streams again, which has no effect once they are closed.
					ok = true;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					try {
						if (out != null) out.close();
					} catch (Exception ignored) {
					}
					try {
						if (in != null) in.close();
					} catch (Exception ignored) {
					}
					if (conn != null) conn.disconnect();
				}
				// Sent whether or not the download worked, so the page can end its downloading
				// state either way.
				send("update_download_tag", "");
				if (ok) {
					// 8.0 以上先申请安装未知来源应用的权限，页面授权后再调 installApk
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
							&& !mContext.getPackageManager().canRequestPackageInstalls()) {
						send("apply_install", "");
					} else {
						// Posted so the install Intent is started on the handler's thread rather
						// than on the download thread.
						mHandler.post(new Runnable() {
							public void run() {
								installApk();
							}
						});
					}
				}
			}
		}.start();
	}

	public void installApk() {
		if (!apkFile.exists()) {
			return;
		}
		// The authority must match a FileProvider declared in the manifest; the content URI plus
		// the read grant lets the installer open a file kept in private storage.
		Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".FILE_PROVIDER_PATHS", apkFile);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		mContext.startActivity(intent);
	}
}

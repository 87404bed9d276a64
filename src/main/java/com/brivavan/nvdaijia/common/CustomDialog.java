/*
 * Builds a themed dialog from a fixed layout: the Builder collects title, message or custom view,
 * and button texts and listeners, then build() inflates the layout and fills it. create() shows
 * both buttons; CreateOk() hides the cancel button. A button without a listener just dismisses the
 * dialog.
 */
package com.brivavan.nvdaijia.common;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brivavan.nvdaijia.R;

/**
 * 提示框：标题、内容（文字或自定义 view）、确认与取消按钮；CreateOk 只有确认按钮。
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * Setters return the builder for chaining; nothing is inflated until create or CreateOk.
	 */
	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private View contentView;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = text;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = text;
			this.negativeButtonClickListener = listener;
			return this;
		}

		// 确认 + 取消
		public CustomDialog create() {
			return build(true);
		}

		// 只有确认
		public CustomDialog CreateOk() {
			return build(false);
		}

		/**
		 * A contentView replaces the message text; a view that already has a parent (including one
		 * reused across two builds) makes addView throw IllegalStateException.
		 */
		private CustomDialog build(boolean withNegative) {
			final CustomDialog dialog = new CustomDialog(context, android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar);
			// Inflated with a null root, so the layout's own root layout params are not applied
			// until setContentView.
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);
			((TextView) layout.findViewById(R.id.tv_dialog_title)).setText(title);
			TextView tv_message = (TextView) layout.findViewById(R.id.tv_dialog_message);
			if (contentView != null) {
				tv_message.setVisibility(View.GONE);
				((LinearLayout) layout.findViewById(R.id.ll_dialog_content)).addView(contentView);
			} else {
				tv_message.setText(message);
			}
			bind_button((Button) layout.findViewById(R.id.btn_dialog_ok), dialog,
					positiveButtonText, positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			Button btn_cancel = (Button) layout.findViewById(R.id.btn_dialog_cancel);
			if (withNegative) {
				bind_button(btn_cancel, dialog, negativeButtonText, negativeButtonClickListener,
						DialogInterface.BUTTON_NEGATIVE);
			} else {
				btn_cancel.setVisibility(View.GONE);
			}
			dialog.setContentView(layout);
			return dialog;
		}

		/**
		 * When a listener is given it gets the dialog and which (BUTTON_POSITIVE or
		 * BUTTON_NEGATIVE) and must dismiss the dialog itself; only a null listener closes it
		 * automatically.
		 */
		private void bind_button(Button button, final CustomDialog dialog, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (listener != null) {
						listener.onClick(dialog, which);
					} else {
						dialog.dismiss();
					}
				}
			});
		}
	}
}

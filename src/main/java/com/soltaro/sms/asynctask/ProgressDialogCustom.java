package com.soltaro.sms.asynctask;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.soltaro.sms.R;

/**
 * Borderless progress dialog with an animated spinner and optional message.
 */
public class ProgressDialogCustom extends Dialog {

	public ProgressDialogCustom(Context context) {
		super(context);
	}

	public ProgressDialogCustom(Context context, int theme) {
		super(context, theme);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The spinner background must be an AnimationDrawable, and starting it needs the window to
		// be attached, hence doing it here.
		ImageView imageView = (ImageView) findViewById(R.id.spinnerImageView);
		AnimationDrawable spinner = (AnimationDrawable) imageView
				.getBackground();
		spinner.start();
	}

	/**
	 * Sets the message to be displayed in the progress dialog.
	 * 
	 * @param message
	 *            the message
	 */
	public void setMessage(CharSequence message) {
		// Empty or null messages leave the current text and visibility unchanged.
		if (message != null && message.length() > 0) {
			findViewById(R.id.message).setVisibility(View.VISIBLE);
			TextView textView = (TextView) findViewById(R.id.message);
			textView.setText(message);
			textView.invalidate();
		}
	}

	/**
	 * 
	 * @param context
	 *            the context
	 * @param title
	 *            the message shown in the dialog
	 * @param cancelable
	 *            whether the dialog can be cancelled
	 * @param cancelListener
	 *            called when the dialog is cancelled
	 * @return the custom progress dialog
	 */
	public static ProgressDialogCustom show(Context context, CharSequence title,
			boolean indeterminate, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener) {
		// indeterminate is ignored; the spinner is always animated.
		ProgressDialogCustom dialog = new ProgressDialogCustom(context, R.style.ProgressDialogCustom);
		dialog.setTitle("");
		dialog.setContentView(R.layout.progress_dialog_custom);
		// An empty title hides the message view instead of showing blank space.
		if (title == null || title.length() == 0) {
			dialog.findViewById(R.id.message).setVisibility(View.GONE);
		} else {
			TextView txt = (TextView) dialog.findViewById(R.id.message);
			txt.setText(title);
		}
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		// Only the back key cancels; touches outside never do.
		dialog.setCanceledOnTouchOutside(false);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		// Background dimmed lightly, to 20%.
		lp.dimAmount = 0.20f;
		dialog.getWindow().setAttributes(lp);
		dialog.show();
		return dialog;
	}
}

/*
 * A borderless loading dialog. The constructor removes the title bar and makes the window
 * background transparent, and show builds one with a bare ProgressBar and displays it.
 */
package kr.co.ellevia.StoryOfSea;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ProgressBar;

// 타이틀과 메시지 없이 도는 프로그레스바만 보여주는 로딩 창
public class MyProgressDialog extends Dialog {

	/**
	 * title and message are accepted but not used; only the spinner appears.
	 */
	public static MyProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, OnCancelListener cancelListener) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		ProgressBar bar = new ProgressBar(context);
		bar.setIndeterminate(indeterminate);
		dialog.addContentView(bar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		dialog.show();
		return dialog;
	}

	public MyProgressDialog(Context context) {
		super(context);
		// requestWindowFeature has to come before any content is added, so it runs here ahead of
		// addContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}
}

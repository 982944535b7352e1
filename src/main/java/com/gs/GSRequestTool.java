/*
 * Starts server requests through GSRequest or VolleyRequest. The three-argument startRequest does
 * most of the work. For a GSActivity context it shows that activity's progress dialog. It then
 * runs the request with a wrapper callback that hides the dialog on finish or failure before
 * passing the result to the caller's callback. The two-argument form is the same with toasts off.
 * The one-argument form never touches a dialog.
 */
package com.gs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.ProgressBar;

public class GSRequestTool {
	public static void startRequest(Context context, GSRequestInterface face) {
		// Toasts stay off on this path.
		startRequest(context, face, false);
	}

	public static void startRequest(GSRequestInterface face) {
		// No context is passed, so no progress dialog is shown or hidden.
		GSRequest request = new GSRequest();
		request.execute(face);
	}

	public static void startVolleyRequst(
			Activity context, GSRequestInterface face) {
		new VolleyRequest(context,face).requstJSON();
	}

	/**
	 * 处理Toast和等待界面
	 */
	public static void startRequest(final Context context,
			final GSRequestInterface face, boolean enableToast) {
		GSRequest request = new GSRequest();
		request.setEnableToast(enableToast);
		// Only a GSActivity supplies a dialog; any other context just runs the request.
		if (context instanceof GSActivity) {
			GSActivity activity = (GSActivity) context;
			ProgressDialog dialog = activity.getProgressDialog();
			if (dialog != null && !dialog.isShowing()) {
				dialog.show();
			}
			if (dialog != null) {
				// Replaces the dialog's content with a bare ProgressBar, after show has run.
				dialog.setContentView(new ProgressBar(context));
			}
		}
		request.execute(new GSRequestInterface() {

			@Override
			public void onRequestFinish(Object object) {
				// The dialog is fetched again from the activity at callback time and hidden before
				// the caller's callback runs.
				if (context instanceof GSActivity) {
					GSActivity activity = (GSActivity) context;
					ProgressDialog dialog = activity.getProgressDialog();
					if (dialog != null) {
						dialog.hide();
					}
				}
				face.onRequestFinish(object);
			}

			@Override
			public void onRequestFailed(String result) {
				if (context instanceof GSActivity) {
					GSActivity activity = (GSActivity) context;
					ProgressDialog dialog = activity.getProgressDialog();
					if (dialog != null && dialog.isShowing()) {
						dialog.hide();
					}
				}
				face.onRequestFailed(result);
			}

			@Override
			public String onRequestStart() {
				// Start and liveness queries pass straight through to the caller's callback.
				return face.onRequestStart();
			}

			@Override
			public boolean getActivityRunnable() {
				return face.getActivityRunnable();
			}
		});
	}
}

/*
 * Builds and shows Android alert dialogs from static calls. The shorter showButtonDialog and
 * show2ButtonDialog overloads fill in defaults ("OK", "Cancel", no icon, no title, no dismiss
 * listener) and forward to the full versions. Those full versions create an AlertDialog and show
 * it only while the activity is not finishing. showSelectorDialog does the same for a list of
 * items. The nested Loading class keeps one ProgressDialog and one cancel flag in static fields
 * shared by all callers, so show, dismiss and isCancel act on whichever spinner was shown last.
 */
package com.app.ondemand.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;

import com.app.ondemand.R;

public class Alerts {

	/**
	 * Default labels that the shorter overloads pass for the positive and negative buttons.
	 */
	private static final String OK = "OK";
	private static final String CANCEL = "Cancel";


	/**
	 * Shows the platform alert icon with a single OK button whose listener only dismisses the
	 * dialog; no dismiss listener is set.
	 */
	public static final void showErrorDialog(Activity activity, String title, String message) {
		showButtonDialog(activity, android.R.drawable.ic_dialog_alert, title, message, OK, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, null);
	}

	public static final void showButtonDialog(Activity activity, String message, DialogInterface.OnClickListener onOK) {
		showButtonDialog(activity, 0, null, message, OK, onOK, null);
	}
	
	public static final void showButtonDialog(Activity activity, String message, DialogInterface.OnClickListener onOK, DialogInterface.OnDismissListener onDismiss) {
		showButtonDialog(activity, 0, null, message, OK, onOK, onDismiss);
	}
	
	public static final void showButtonDialog(Activity activity, String message, String labelOK, DialogInterface.OnClickListener onOK) {
		showButtonDialog(activity, 0, null, message, labelOK, onOK, null);
	}
	
	/**
	 * An icon of 0 and an empty or null title are treated as absent, which is what the shorter
	 * overloads rely on when they pass 0 and null.
	 */
	public static final void showButtonDialog(Activity activity, int icon, String title, String message, String labelOK, DialogInterface.OnClickListener onOK, DialogInterface.OnDismissListener onDismiss) {

		// Skipping the dialog while the activity is finishing avoids adding a window to an
		// activity that is being torn down.
		if (!activity.isFinishing()) {
			// An empty or null label falls back to "OK", so a labelOK of "" shows "OK".
			final String label = TextUtils.isEmpty(labelOK) ? OK : labelOK;

			AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(label, onOK)
					.create();

			if(icon != 0){
				dialog.setIcon(icon);
			}

			if (!TextUtils.isEmpty(title)) {
				dialog.setTitle(title);
			}
			if(onDismiss != null){
				dialog.setOnDismissListener(onDismiss);
			}

			dialog.show();
		}
	}
	
	/**
	 * Here the label is used as given, and a cancelable of false keeps the back key and outside
	 * touches from closing the dialog, so only the button does.
	 */
	public static final void showButtonDialog(Activity activity, String message,
											  String labelOK, DialogInterface.OnClickListener onOK, boolean cancelable) {

		if (!activity.isFinishing()) {

			AlertDialog dialog = new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(labelOK, onOK)
					.create();

			dialog.setCancelable(cancelable);
			dialog.show();
		}
	}

	public static final void show2ButtonDialog(Activity activity, String title, String message, DialogInterface.OnClickListener onOK) {
		show2ButtonDialog(activity, title, message, OK, CANCEL, onOK, null, null);
	}
	
	public static final void show2ButtonDialog(Activity activity, String title, String message, DialogInterface.OnClickListener onOK, DialogInterface.OnClickListener onNG) {
		show2ButtonDialog(activity, title, message, OK, CANCEL, onOK, onNG, null);
	}
	
	public static final void show2ButtonDialog(Activity activity, String title, String message, String labelOK, String labelNG, 
					DialogInterface.OnClickListener onOK, DialogInterface.OnClickListener onNG) {
		
		show2ButtonDialog(activity, title, message, labelOK, labelNG, onOK, onNG, null);
	}
	
	public static final void show2ButtonDialog(Activity activity, String message, String labelOK, String labelNG, 
			DialogInterface.OnClickListener onOK, DialogInterface.OnClickListener onNG) {

		show2ButtonDialog(activity, null, message, labelOK, labelNG, onOK, onNG, null);
}
	
	/**
	 * Both buttons dismiss the dialog after their listener runs, and a null listener just
	 * dismisses it.
	 */
	public static final void show2ButtonDialog(Activity activity, String title,
			String message, String labelOK, String labelNG, 
			DialogInterface.OnClickListener onOK, DialogInterface.OnClickListener onNG, 
			DialogInterface.OnDismissListener onDismiss) {

		if (!activity.isFinishing()) {
			AlertDialog dialog = new AlertDialog.Builder(activity)
				.setMessage(message)
				.setPositiveButton(labelOK, onOK)
				.setNegativeButton(labelNG, onNG)
				.create();
			if (!TextUtils.isEmpty(title)) {
				dialog.setTitle(title);
			}
			if(onDismiss != null){
				dialog.setOnDismissListener(onDismiss);
			}

			dialog.show();				
		}
	}

	/**
	 * The item listener receives the tapped item's index as which. The negative button has no
	 * listener, so pressing it only closes the list.
	 */
	public static final void showSelectorDialog(Activity activity, String title,
			String[] items, String negativeTitle,
			DialogInterface.OnClickListener onClick) {

		if(!activity.isFinishing()) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
			dialogBuilder.setItems(items, onClick);

			if (!TextUtils.isEmpty(title)) {
				dialogBuilder.setTitle(title);
			}

			dialogBuilder.setNegativeButton(negativeTitle, null);

			dialogBuilder.show();
		}
	}

	/**
	 * One loading spinner per process: a new show replaces any spinner still on screen.
	 */
	public static class Loading{

		private static ProgressDialog sDialog;
		private static boolean cancelFlag = false;

		public static void show(Activity context, boolean isNegativeBtn, final CancelListener cancelListener){

			if(context != null) {
				if (sDialog != null && sDialog.isShowing()) {
					sDialog.dismiss();
				}

				// Reset on each show so that isCancel reports only a cancel pressed on this
				// spinner.
				cancelFlag = false;

				sDialog = new ProgressDialog(context);
				sDialog.setMessage(context.getString(R.string.loading));
				// Not cancelable, so back presses do nothing; the spinner closes only through the
				// optional cancel button or dismiss().
				sDialog.setCancelable(false);

				if (isNegativeBtn) {
					sDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
							context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Set before the listener runs, so the listener, or code
									// polling isCancel, already sees the cancel.
									cancelFlag = true;
									if(cancelListener != null) cancelListener.onCancelListener(dialog, which);
								}
							});
				}
				sDialog.show();
			}
		}

		public static void dismiss(){
			// Dismissing can throw IllegalArgumentException when the spinner's window is no longer
			// attached, for example after its activity was destroyed; that case is logged and
			// otherwise ignored.
			try {
				if (sDialog != null && sDialog.isShowing()) {
					sDialog.dismiss();
				}

			}catch (IllegalArgumentException e){
				Log.e("Loading", "Cannot dismiss loading progress.");
			}

			// Cleared in every case so that a later dismiss does nothing.
			sDialog = null;
		}

		/**
		 * Stays true after the spinner closes until the next show resets it.
		 */
		public static boolean isCancel(){
			return cancelFlag;
		}
	}

	public interface CancelListener{
		void onCancelListener(DialogInterface dialog, int which);
	}

}

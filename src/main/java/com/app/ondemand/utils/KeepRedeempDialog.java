/*
 * Shows custom dialogs built from one layout that holds several sections. The constructor reveals
 * the section whose id it is given, and one of the set*Content methods then fills that section's
 * texts and wires its action button. Every action button runs the caller's optional listener and
 * then dismisses the dialog. showAlertDialog chains these steps into a title-and-message result
 * dialog. showAlertLocationDialog instead builds a separate two-button dialog from its own layout.
 */
package com.app.ondemand.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.app.ondemand.BaseApplication;
import com.app.ondemand.R;

public class KeepRedeempDialog extends Dialog implements View.OnClickListener {

	/**
	 * layoutID must name a view inside dlg_keep_redeemp_view. The content view is set before the
	 * lookup so that findViewById can find it; an id from another layout makes the lookup return
	 * null, and the call throws NullPointerException.
	 */
	public KeepRedeempDialog(Context context, int layoutID) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dlg_keep_redeemp_view);
		findViewById(layoutID).setVisibility(View.VISIBLE);
	}

	/**
	 * Single-button variant: the second content line and the cancel button are hidden, and the
	 * action button takes the keep color state list from the given context.
	 */
	public void setKeepContent(Context context, String title, String message, String btnKeepLabel, final ActionOnclickListenter actionOnclick) {
		TextView btnAction = (TextView) findViewById(R.id.dlgBtnAction);
		btnAction.setText(btnKeepLabel);
		btnAction.setTextColor(context.getResources().getColorStateList(R.color.dlg_bg_btn_keep));
		btnAction.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(actionOnclick != null){
					actionOnclick.OnClickListener();
				}
				dismiss();
			}
		});

		((TextView) findViewById(R.id.dlgTitle)).setText(title);
		((TextView) findViewById(R.id.dlgContent1)).setText(message);

		findViewById(R.id.dlgContent2).setVisibility(View.GONE);

		findViewById(R.id.dlgBtnCancel).setVisibility(View.GONE);
	}

	/**
	 * Two-button variant: both content lines show, and the cancel button is wired to this dialog's
	 * onClick, which only dismisses.
	 */
	public void setRedeempContent(String title,
            String adTitle, String expires,
            String btnRedeeLabel, final ActionOnclickListenter actionOnclick) {

		TextView btnAction = (TextView) findViewById(R.id.dlgBtnAction);
		btnAction.setText(btnRedeeLabel);
		btnAction.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(actionOnclick != null){
					actionOnclick.OnClickListener();
				}
				dismiss();
			}
		});

		((TextView) findViewById(R.id.dlgTitle))
				.setText(title);
		((TextView) findViewById(R.id.dlgContent1))
				.setText(adTitle);
		((TextView) findViewById(R.id.dlgContent2))
				.setText(expires);

		findViewById(R.id.dlgBtnCancel).setOnClickListener(this);
	}

	/**
	 * Fills the redeemed section, which has its own action button and content views
	 * (dlgBtnAction2, dlgContent11 to dlgContent4); the cancel button is not touched here.
	 */
	public void setRedeemedDlgContent(String title, String adTitle,
			String expires, String redeemed, String datetime,
			String btnCloseLabel, final ActionOnclickListenter actionOnclick) {

		TextView btnAction = (TextView) findViewById(R.id.dlgBtnAction2);
		btnAction.setText(btnCloseLabel);
		btnAction.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(actionOnclick != null){
					actionOnclick.OnClickListener();
				}
				dismiss();
			}
		});


		((TextView) findViewById(R.id.dlgTitle))
		.setText(title);
		((TextView) findViewById(R.id.dlgContent11))
		.setText(adTitle);
		((TextView) findViewById(R.id.dlgContent22))
		.setText(expires);
		((TextView) findViewById(R.id.dlgContent3))
		.setText(redeemed);
		((TextView) findViewById(R.id.dlgContent4))
		.setText(datetime);
	}

	/**
	 * Makes the same layout changes as setKeepContent, but with a fixed close label and gray
	 * colors taken from the application context. If that context is null, the method returns
	 * before touching any view, leaving the layout's defaults and an unwired action button.
	 */
	private void setPostResultDlgContent(String title, String message, final ActionOnclickListenter actionOnclick) {
		Context context = BaseApplication.getContext();
		if (context == null)
			return;
		
		TextView btnAction = (TextView) findViewById(R.id.dlgBtnAction);
		btnAction.setText(context.getText(R.string.dlg_close));
		btnAction.setTextColor(context.getResources().getColorStateList(R.color.dlg_bg_btn_gray));
		btnAction.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(actionOnclick != null){
					actionOnclick.OnClickListener();
				}
				dismiss();
			}
		});
		((TextView) findViewById(R.id.dlgTitle)).setText(title);
		((TextView) findViewById(R.id.dlgContent1)).setText(message);
		findViewById(R.id.dlgContent2).setVisibility(View.GONE);

		findViewById(R.id.dlgBtnCancel).setVisibility(View.GONE);
	}

	public static void showAlertDialog(Activity activity, String title, String message, final ActionOnclickListenter actionOnclick) {
		// A null activity, as a detached fragment gives, shows nothing.
		if (activity == null) return;
		// The dialog is built and filled even for a finishing activity; only the show step is
		// skipped.
		KeepRedeempDialog dialog = new KeepRedeempDialog(activity, R.id.dlgKeepRedeemptCase);
		dialog.setPostResultDlgContent(title, message, actionOnclick);
		if (!activity.isFinishing())
			dialog.show();
	}

	public interface ActionOnclickListenter{
		void OnClickListener();
	}
	
	/**
	 * Each of the two buttons runs its own optional listener and then dismisses. The dialog uses
	 * dlg_location_view rather than this class's layout.
	 */
	public static void showAlertLocationDialog(Activity activity, String message,
			final ActionOnclickListenter button1, final ActionOnclickListenter button2) {
		
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dlg_location_view);
		TextView text = (TextView)dialog.findViewById(R.id.dlgContent1);
		text.setText(message);
		
		Button btn1 = (Button)dialog.findViewById(R.id.dlgBtn1);
		btn1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (button1 != null){
					button1.OnClickListener();
				}
				dialog.dismiss();
				
			}
		});
		
		Button btn2 = (Button)dialog.findViewById(R.id.dlgBtn2);
		btn2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (button2 != null){
					button2.OnClickListener();
				}
				dialog.dismiss();
				
			}
		});
		
		dialog.show();
	}

	/**
	 * Receives clicks only from views registered with this, which in this class is the cancel
	 * button in setRedeempContent.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.dlgBtnCancel:
				dismiss();
				break;

		}
	}

}

/*
 * Handles a password reset request. The send button hides the keyboard and checks the email with
 * BaseApplication.emailError. An invalid address shows the error in a dialog; a valid one is sent
 * through ApiHelper.retrievePassword while a loading indicator is shown. The outcome then appears
 * in a success or failure dialog, and the left button closes the screen.
 */
package com.app.ondemand;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.app.ondemand.api.ApiHelper;
import com.app.ondemand.api.HttpTask;
import com.app.ondemand.utils.Alerts;
import com.app.ondemand.utils.KeepRedeempDialog;
import com.app.ondemand.utils.SkinUtils;

public class ForgotPasswordActivity extends Activity {
	
	private EditText emailEditText;
	private Button leftButton,rightButton;
	private TextView topTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.forgot_password_layout);
		
		topTitle = (TextView)findViewById(R.id.centerTextView);
		topTitle.setText(R.string.forgot_password_title);
		
		leftButton=(Button)findViewById(R.id.leftButton);
		rightButton=(Button)findViewById(R.id.rightButton);
		
		emailEditText=(EditText)findViewById(R.id.emailEditText);
		
		SkinUtils.setScreenBgAndBrandBarBg(findViewById(R.id.rootView), findViewById(R.id.lvTitleBar));
		SkinUtils.setBackgroundBtn(leftButton);
		SkinUtils.setBackgroundBtn(rightButton);
		
		rightButton.setText(R.string.send_title);
		
		leftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				ForgotPasswordActivity.this.finish();
			}
		});
		
		rightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				BaseApplication.hideKeyboard(ForgotPasswordActivity.this,emailEditText);
				String tmpError = BaseApplication.emailError(emailEditText.getEditableText().toString());
				if(tmpError != null)
				{
					KeepRedeempDialog.showAlertDialog(ForgotPasswordActivity.this, getString(R.string.forgot_password_title), tmpError, null);
				}
				else{
					// The field is read again here, so the text sent is whatever the field holds
					// when validation passes.
					forgotPassword(emailEditText.getEditableText().toString());
				}
			}
		});
	}
	
	 /**
	  * Skins are applied again on every resume, so the buttons keep the brand colors after
	  * returning from elsewhere.
	  */
	 protected void onResume()
	 {
		 super.onResume();
		 SkinUtils.setBackgroundBtn(leftButton);
		 SkinUtils.setBackgroundBtn(rightButton);
	 }
	
	private void forgotPassword(String email)
	{
		// The loading indicator is cancelable. Both callbacks check isCancel, so once the user
		// cancels, no result dialog is shown.
		Alerts.Loading.show(this, true, null);
		HttpTask.HttpTaskHandler task = new HttpTask.HttpTaskHandler() {
			
			@Override
			public void taskFailed(int status, String message) {
				// Whatever the status or message, the same failure text is shown, without the
				// server's detail.
				if(!Alerts.Loading.isCancel())
				{
					Alerts.Loading.dismiss();
					KeepRedeempDialog.showAlertDialog(ForgotPasswordActivity.this,
							"Forgot Password failed!", 
							"Unable to lookup user",
							null);
				}
				
			}
			
			@Override
			public void taskCompletedSuccessful(int status, String result) {
				if(!Alerts.Loading.isCancel())
				{
					Alerts.Loading.dismiss();
					KeepRedeempDialog.showAlertDialog(ForgotPasswordActivity.this,
							"Forgot Password request success!", 
							"Please check your email!",
							null);
				}
				
			}
		};
		ApiHelper.getInstance().retrievePassword(this, task, email);
	}

}

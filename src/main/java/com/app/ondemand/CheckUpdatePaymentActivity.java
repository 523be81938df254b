/*
 * Lets the user update the card used for payment, showing the monthly fee and payment type from
 * AppData.SETTINGS. The COME_FROM extra decides two routes. From login, the left button signs out
 * and goes to the landing screen, and a successful update goes on to search. From anywhere else,
 * both just close this screen. Card checking and submission are handled by
 * UpdatePaymentUtils.validateCardInfo, which calls back here only on success.
 */
package com.app.ondemand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.app.ondemand.api.UserAndAppInfo;
import com.app.ondemand.fragment.UpdatePaymentUtils;
import com.app.ondemand.utils.KeepRedeempDialog;
import com.app.ondemand.utils.SkinUtils;

public class CheckUpdatePaymentActivity extends Activity implements View.OnClickListener{
	public final static String COME_FROM="comefrom";
	public final static int fromLogin=0;
	public final static int fromOutSide=1;
	public final static String TAG="CheckPaymentInfoActivity";
	private int comefromType;

	TextView tvTitle;
	Button btnLeft, btnRight;
	
    private TextView 		tvMonthFee;
	private TextView 		tvPaymentType;

	/**
	 * Stays 0 when no settings are loaded, so the fee label then shows the formatted zero.
	 */
	private double mMonthlyFee = 0f;
	/**
	 * A fixed amount passed to validateCardInfo with each submission.
	 */
	private int    currentDonate = 10;
	
	private EditText cardIdEditText,expiredEditText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		// With a null intent the field keeps its default 0, which also equals fromLogin.
		if(intent!=null)
		{
			// When the extra is missing, the default is fromLogin, so the sign-out and search routes
			// apply.
			comefromType=intent.getIntExtra(COME_FROM, fromLogin);
		}
		setContentView(R.layout.check_payment_info_layout);
		btnLeft = (Button) findViewById(R.id.leftButton);
		btnLeft.setOnClickListener(this);

		btnRight = (Button) findViewById(R.id.rightButton);
		btnRight.setOnClickListener(this);

		tvTitle = (TextView) findViewById(R.id.centerTextView);
		// Must run after comefromType and both buttons are set, because the left button's label
		// depends on the route.
		updateButtonTitle();

		tvMonthFee	 = (TextView)findViewById(R.id.tvMonthFee);
		tvPaymentType = (TextView)findViewById(R.id.tvPaymentType);
		
		//Parse data
		if (AppData.SETTINGS != null && AppData.SETTINGS.mobile_setting != null) {
			mMonthlyFee = UpdatePaymentUtils.parseDouble(AppData.SETTINGS.mobile_setting.amount);
			tvPaymentType.setText("Payment Type : " + AppData.SETTINGS.mobile_setting.app_payment_type);
		}
		tvMonthFee.setText("$" + UpdatePaymentUtils.formatDoubleNum(mMonthlyFee));

		cardIdEditText = (EditText) findViewById(R.id.cardIdEditText);
		expiredEditText = (EditText) findViewById(R.id.expiredEditText);
		
		UpdatePaymentUtils.registerWatchForExpiredEditText(expiredEditText);
		
		SkinUtils.setScreenBgAndBrandBarBg(findViewById(R.id.rootView), findViewById(R.id.lvTitleBar));
		SkinUtils.setBackgroundBtn(btnLeft);
		SkinUtils.setBackgroundBtn(btnRight);

	}

	@Override
	public void onClick(View v) {
		int id=v.getId();
		if(id==R.id.rightButton)
		{
			SkinUtils.setBackgroundBtn(btnLeft);
			// The keyboard is hidden before validation so any dialog it shows is not covered.
			BaseApplication.hideKeyboard(CheckUpdatePaymentActivity.this,cardIdEditText);
			preUpdatePayment();
		}
		else if(id==R.id.leftButton)
		{
			if(comefromType==fromLogin)
			{
				// Signing out clears the stored login before going to the landing screen. This
				// screen is finished so Back cannot return to it.
				AppData.LoginData.clearLoggedData();
				Intent intent = new Intent(this,LandingActivity.class);
				startActivity(intent);
				finish();
			}else {
				finish();
			}
		}

	}

	private void preUpdatePayment() {
		final String title = getString(R.string.accinfo_update_payment);
		UpdatePaymentUtils.validateCardInfo(this,
											title,
											cardIdEditText.getEditableText().toString(), 
											expiredEditText.getEditableText().toString(), 
											mMonthlyFee, 
											currentDonate,
				new UpdatePaymentUtils.UpdateCallbackListener() {

					@Override
					public void onCallbackSuccess(UserAndAppInfo object) {
						
						KeepRedeempDialog.showAlertDialog(CheckUpdatePaymentActivity.this,
								                          getString(R.string.accinfo_update_payment), 
								                          "Update successfully!", 
								                          new KeepRedeempDialog.ActionOnclickListenter() {
							@Override
							public void OnClickListener() {
								// This runs when the user taps the success dialog, not straight
								// after the update, so the screen stays until the message is seen.
								if(comefromType == fromLogin) {
									Intent searchIntent = new Intent(CheckUpdatePaymentActivity.this, SearchSlidingFragmentActivity.class);
									startActivity(searchIntent);
									finish();
								} else {
									finish();
								}
							}
						});
					}
				});
	}

	public void onResume()
	{
		super.onResume();
		SkinUtils.setBackgroundBtn(btnLeft);
		SkinUtils.setBackgroundBtn(btnRight);
	}
	
	private void updateButtonTitle()
	{
		if(comefromType==fromLogin)
			btnLeft.setText(R.string.signout);
		else
			btnLeft.setText(R.string.cancel_title);
		btnRight.setText(R.string.update_title);
		tvTitle.setText(R.string.accinfo_update_payment);
	}
}

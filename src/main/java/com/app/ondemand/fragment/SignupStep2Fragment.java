/*
 * Shows the payment step of signup, or the same screen used to update payment: it displays the
 * monthly fee and payment type from AppData.SETTINGS and reads a card number and expiry. On the
 * right button those values, with the fee and a donation amount, go to
 * UpdatePaymentUtils.validateCardInfo, whose success callback opens the search screen. comeFrom
 * picks the mode: 0 gives signup labels and a cancel that returns to landing, any other value
 * gives update labels and a left button that does nothing here. The name field is prefilled from
 * SignupActivity.nameInput, which step 1 sets.
 */
package com.app.ondemand.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.app.ondemand.AppData;
import com.app.ondemand.BaseApplication;
import com.app.ondemand.LandingActivity;
import com.app.ondemand.R;
import com.app.ondemand.SearchSlidingFragmentActivity;
import com.app.ondemand.SignupActivity;
import com.app.ondemand.api.UserAndAppInfo;
import com.app.ondemand.utils.SkinUtils;

public class SignupStep2Fragment extends Fragment implements View.OnClickListener {
	public final static String TAG = "SignupStep2";

	Button btnRight;
	Button btnLeft;
	private TextView tvPaymentType, tvMonthFee;
	private EditText cardIdEditText;
	private EditText expiredEditText;
	private EditText nameEditText;

	TextView tvTitle;
	/**
	 * Read only by updateTopBar during onCreateView, so it must be set before the view is created
	 * to take effect.
	 */
	public int comeFrom = 0;

	private double mMonthlyFee = 0;
	/**
	 * Passed unchanged to validateCardInfo; nothing in this class changes it.
	 */
	private int currentDonate = 10;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.signup_step2, container, false);
		btnLeft = (Button) view.findViewById(R.id.leftButton);
		btnLeft.setOnClickListener(this);
		btnRight = (Button) view.findViewById(R.id.rightButton);
		btnRight.setOnClickListener(this);
		tvTitle = (TextView) view.findViewById(R.id.centerTextView);
		updateTopBar();

		nameEditText = (EditText) view.findViewById(R.id.nameEditText);

		SignupActivity activity = (SignupActivity) getActivity();
		// Prefilled only when step 1 stored a non-empty name, which it does only when the
		// subscription asks for one.
		if (activity != null && !TextUtils.isEmpty(activity.nameInput)) {
			nameEditText.setText(activity.nameInput);
		}

		tvMonthFee = (TextView) view.findViewById(R.id.tvMonthFee);

		tvPaymentType = (TextView) view.findViewById(R.id.tvPaymentType);
		if (AppData.SETTINGS != null && AppData.SETTINGS.mobile_setting != null) {
			// With no settings the fee stays 0, so the label shows "$" followed by the formatted
			// zero.
			mMonthlyFee = UpdatePaymentUtils.parseDouble(AppData.SETTINGS.mobile_setting.amount);
			tvPaymentType.setText("Payment Type : " + AppData.SETTINGS.mobile_setting.app_payment_type);
		}
		tvMonthFee.setText("$" + UpdatePaymentUtils.formatDoubleNum(mMonthlyFee));

		cardIdEditText = (EditText) view.findViewById(R.id.cardIdEditText);
		expiredEditText = (EditText) view.findViewById(R.id.expiredEditText);
		UpdatePaymentUtils.registerWatchForExpiredEditText(expiredEditText);

		SkinUtils.setScreenBgAndBrandBarBg(view.findViewById(R.id.rootView), view.findViewById(R.id.lvTitleBar));
		SkinUtils.setBackgroundBtn(btnLeft);
		SkinUtils.setBackgroundBtn(btnRight);

		return view;
	}

	private void updateDonationValue(int optionID) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rightButton:
			BaseApplication.hideKeyboard(getActivity(), cardIdEditText);
			preUpdatePayment();
			break;
		case R.id.leftButton:
			handleLeftButton();
			break;
		}
	}

	private void preUpdatePayment() {
		final String title = getString(R.string.signup_step2_title);
		// Card number and expiry are passed as raw text; the success callback ignores the returned
		// info and just navigates to search.
		UpdatePaymentUtils.validateCardInfo(getActivity(), title, cardIdEditText.getEditableText().toString(),
				expiredEditText.getEditableText().toString(), mMonthlyFee, currentDonate,
				new UpdatePaymentUtils.UpdateCallbackListener() {
					@Override
					public void onCallbackSuccess(UserAndAppInfo info) {
						gotoSearchAct();
					}
				});
	}

	private void gotoSearchAct() {
		SignupActivity act = (SignupActivity) getActivity();
		// A detached fragment has no activity to move on from.
		if (act != null && !act.isFinishing()) {
			Intent searchIntent = new Intent(act, SearchSlidingFragmentActivity.class);
			startActivity(searchIntent);
			act.finish();
		}
	}

	private void dummyDataForTest() {
		cardIdEditText.setText("4242424242424242");
		expiredEditText.setText("07/17");
	}

	@Override
	public void onResume() {
		super.onResume();
		SkinUtils.setBackgroundBtn(btnLeft);
		SkinUtils.setBackgroundBtn(btnRight);
	}

	/**
	 * Sets button and title labels once; changing comeFrom later does not relabel an existing
	 * view.
	 */
	private void updateTopBar() {
		if (comeFrom == 0) {
			btnRight.setText(R.string.finish);
			btnLeft.setText(R.string.cancel_title);
			tvTitle.setText(R.string.signup_step2_title);
		} else {
			btnRight.setText(R.string.update_title);
			btnLeft.setText(R.string.cancel_title);
			tvTitle.setText(R.string.accinfo_update_payment);
		}
	}

	/**
	 * Acts only in signup mode; it casts the host to SignupActivity, finishing signup after
	 * opening the landing screen.
	 */
	private void handleLeftButton() {
		if (comeFrom == 0) {
			SignupActivity act = (SignupActivity) getActivity();

			Intent intent = new Intent(act, LandingActivity.class);
			act.startActivity(intent);
			act.finish();
		}
	}
}

/*
 * Collects the first signup step's account fields, validates them, posts a registration request
 * and hands the outcome to the hosting SignupActivity. onCreateView binds the views and hides
 * optional rows according to the subscription settings held in AppData.SETTINGS. The same settings
 * later decide which fields validateInput checks and which keys jsonObjectForRegisert sends, so
 * row visibility, validation and the request body stay in step. Tapping the right button
 * validates, shows a loading dialog and calls registerNewUser, whose handler dismisses that
 * dialog, stores the returned login data in AppData.LoginData and moves on through gotoStep2.
 * Several paths cast getActivity() to SignupActivity, so the fragment must be hosted by one.
 */
package com.app.ondemand.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.ondemand.AppData;
import com.app.ondemand.BaseApplication;
import com.app.ondemand.LandingActivity;
import com.app.ondemand.R;
import com.app.ondemand.SignupActivity;
import com.app.ondemand.api.ApiHelper;
import com.app.ondemand.api.Constant;
import com.app.ondemand.api.HttpTask;
import com.app.ondemand.api.MobileAppSetting;
import com.app.ondemand.api.UserAndAppInfo;
import com.app.ondemand.api.UserInfo;
import com.app.ondemand.utils.Alerts;
import com.app.ondemand.utils.KeepRedeempDialog;
import com.app.ondemand.utils.SkinUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SignupStep1Fragment extends Fragment implements View.OnClickListener {

	Button btnRight;
	Button btnLeft;
	private Spinner genderSpinner;
	private EditText phoneEditText;
	private EditText passwordEditText;
	private EditText confirmPasswordEditText;
	private EditText emailEditText;
	private EditText nameEditText;
	private EditText zipEditText;
	private EditText bornEditText;
	private EditText referredByEditText;
	/**
	 * The order matters: the gender spinner's selected position indexes this array when the
	 * request is built, so position 0 sends "female" and position 1 sends "male".
	 */
	private final String genders[] = { "Female", "Male" };
	private LinearLayout nameLinearLayout;
	private LinearLayout zipLinearLayout;
	private LinearLayout genderLinearLayout;
	private LinearLayout bornLinearLayout;
	private LinearLayout referredLinearLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.signup_step1, container, false);
		
		view.findViewById(R.id.btn_tnc).setOnClickListener(this);
		btnLeft = (Button) view.findViewById(R.id.leftButton);
		btnLeft.setText(R.string.cancel_title);
		btnLeft.setOnClickListener(this);
		btnRight = (Button) view.findViewById(R.id.rightButton);
		btnRight.setOnClickListener(this);
		btnRight.setText(R.string.signup_title);
		((TextView) view.findViewById(R.id.centerTextView)).setText(R.string.step1_title);
		genderSpinner = (Spinner) view.findViewById(R.id.genderSpinner);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), R.layout.gender_item_view,
				genders);
		adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
		genderSpinner.setAdapter(adapter);
		phoneEditText = (EditText) view.findViewById(R.id.phoneEditText);
		passwordEditText = (EditText) view.findViewById(R.id.passwordEditText);
		confirmPasswordEditText = (EditText) view.findViewById(R.id.confirmPasswordEditText);
		emailEditText = (EditText) view.findViewById(R.id.emailEditText);
		nameEditText = (EditText) view.findViewById(R.id.nameEditText);
		zipEditText = (EditText) view.findViewById(R.id.zipEditText);
		bornEditText = (EditText) view.findViewById(R.id.bornEditText);
		referredByEditText = (EditText) view.findViewById(R.id.referredByEditText);
		
		SkinUtils.setScreenBgAndBrandBarBg(view.findViewById(R.id.rootView), view.findViewById(R.id.lvTitleBar));
		SkinUtils.setBackgroundBtn(btnLeft);
		SkinUtils.setBackgroundBtn(btnRight);

		nameLinearLayout = (LinearLayout) view.findViewById(R.id.nameRow);
		zipLinearLayout = (LinearLayout) view.findViewById(R.id.zipRow);
		genderLinearLayout = (LinearLayout) view.findViewById(R.id.genderRow);
		bornLinearLayout = (LinearLayout) view.findViewById(R.id.bornRow);
		referredLinearLayout = (LinearLayout) view.findViewById(R.id.referredRow);
		// Must run after the row layouts above are assigned, because applyVisible uses those
		// fields directly.
		applyVisibleForRows(view);
		return view;
	}
	
	
	/**
	 * Shows or removes one row; the separator is touched only when hiding, so a shown row keeps
	 * whatever separator visibility the layout declared, and GONE also frees the row's space.
	 */
	private void applyVisible(View v, boolean isVisible, View separator) {
		if (isVisible) {
			v.setVisibility(View.VISIBLE);
		} else {
			separator.setVisibility(View.GONE);
			v.setVisibility(View.GONE);
		}
	}
	/**
	 * When no subscription settings are loaded, every optional row keeps the visibility set in the
	 * layout.
	 */
	private void applyVisibleForRows(View root) {
		MobileAppSetting.MobileSubscription subscription = mobileSubscription();
		if (subscription == null) {
			return;
		}
		applyVisible(nameLinearLayout, subscription.ask_name,
				root.findViewById(R.id.nameSeparator));
		
		applyVisible(zipLinearLayout, subscription.ask_zip,
				root.findViewById(R.id.zipSeparator));
		
		applyVisible(genderLinearLayout, subscription.ask_gender,
				root.findViewById(R.id.genderSeparator));

		applyVisible(bornLinearLayout, subscription.ask_age,
				root.findViewById(R.id.bornSeparator));
		
		applyVisible(referredLinearLayout, subscription.ask_referrer,
				root.findViewById(R.id.referredSeparator));
	}

	/**
	 * Null either when no settings are loaded or when they carry no mobile_subscription; callers
	 * treat null as asking only phone, password, confirmation and email.
	 */
	public static MobileAppSetting.MobileSubscription mobileSubscription() {
		MobileAppSetting.MobileSubscription subscription = null;
		if (AppData.SETTINGS != null) {
			subscription = AppData.SETTINGS.mobile_subscription;
		}
		return subscription;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rightButton:
			// Registration proceeds only when validateInput returns null; each failing check has
			// already focused its field and shown its alert.
			if (validateInput() == null) {
				BaseApplication.hideKeyboard(getActivity(), phoneEditText);

				// The dialog is shown before the request, and both handler callbacks check
				// Alerts.Loading.isCancel(), so a dialog the user cancelled suppresses any later
				// result.
				Alerts.Loading.show(getActivity(), true, null);
				registerNewUser();
			}

			break;
		case R.id.leftButton:
			if (getActivity() != null) {
				SignupActivity act = (SignupActivity) getActivity();

				// Cancel returns to the landing screen and finishes the signup activity so Back
				// does not reopen this step.
				Intent intent = new Intent(act, LandingActivity.class);
				act.startActivity(intent);
				act.finish();
			}
			break;
		case R.id.btn_tnc:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (intent != null) {
				// Opens the terms URL built by Constant in whatever app handles ACTION_VIEW.
				intent.setData(Uri.parse(Constant.getAPIUrl(Constant.TOS_URL)));
				startActivity(intent);
			}
			break;
		}
	}

	/**
	 * Returns err unchanged so callers can test and return it in one expression; for a null or
	 * empty err nothing is focused or shown.
	 */
	private String focusAndShowAlert(String err, View foucesedView) {
		if (!TextUtils.isEmpty(err)) {
			foucesedView.requestFocus();
			KeepRedeempDialog.showAlertDialog(getActivity(), getString(R.string.signup_title),
					err, null);
		}
		return err;
	}

	/**
	 * Checks fields in a fixed order (phone, password, confirmation, email, then name, zip and
	 * birth year when the subscription asks for them) and stops at the first error, so only one
	 * alert appears. When every check passes, the result is whatever the last check run returned.
	 */
	private String validateInput() {

		String err = BaseApplication.phoneError(phoneEditText.getEditableText()
				.toString());
		if (!TextUtils.isEmpty(focusAndShowAlert(err, phoneEditText))) {
			return err;
		}

		err = BaseApplication.passwordError(passwordEditText.getEditableText()
				.toString());
		if (!TextUtils.isEmpty(focusAndShowAlert(err, passwordEditText))) {
			return err;
		}

		err = BaseApplication.confirmPasswordError(confirmPasswordEditText
				.getEditableText().toString());
		if (!TextUtils.isEmpty(focusAndShowAlert(err, confirmPasswordEditText))) {
			return err;
		}

		err = BaseApplication.emailError(emailEditText.getEditableText()
				.toString());
		if (!TextUtils.isEmpty(focusAndShowAlert(err, emailEditText))) {
			return err;
		}

		MobileAppSetting.MobileSubscription subscription = mobileSubscription();
		// Without subscription settings the optional fields are skipped and the email check's
		// result is returned.
		if (subscription == null) {
			return err;
		}
		if (subscription.ask_name) {
			err = BaseApplication.nameError(nameEditText.getEditableText()
					.toString());
			if (!TextUtils.isEmpty(focusAndShowAlert(err, nameEditText))) {
				return err;
			}
		}
		if (subscription.ask_zip) {
			err = BaseApplication.zipError(zipEditText.getEditableText()
					.toString());
			if (!TextUtils.isEmpty(focusAndShowAlert(err, zipEditText))) {
				return err;
			}
		}
		 if (subscription.ask_age) {
			err = BaseApplication.bornError(bornEditText.getEditableText()
					.toString());
			if (!TextUtils.isEmpty(focusAndShowAlert(err, bornEditText))) {
				return err;
			}
		}
		if (subscription.ask_referrer) {
		}
		return err;
	}

	/**
	 * Runs from the network callback: if the user cancelled the loading dialog nothing happens.
	 * For a free app, as judged by Constant.isFreeApp on the payment type, it jumps straight to
	 * search and finishes; otherwise the activity shows the payment step with AppData.FEE_ALL.
	 */
	private void gotoStep2() {
		if (!Alerts.Loading.isCancel()) {
			Alerts.Loading.dismiss();
			SignupActivity act = (SignupActivity) getActivity();
			// The response can arrive after the activity is gone or finishing, so navigation is
			// skipped then.
			if (act != null && !act.isFinishing()) {

				if (AppData.SETTINGS != null) {
					MobileAppSetting.MobileSetting mbSetting = AppData.SETTINGS.mobile_setting;

					if (mbSetting != null
							&& Constant.isFreeApp(mbSetting.app_payment_type)) {
						act.gotoSearchAct();
						getActivity().finish();
						return;
					}

				}
				act.moveToStep2(AppData.FEE_ALL);
			}
		}
	}

	/**
	 * Posts the registration body to the registrations endpoint; outcomes arrive only through the
	 * handler below. If building the body throws JSONException the trace is printed and no request
	 * is sent.
	 */
	private void registerNewUser() {
		final String title = getString(R.string.signup_title);
		HttpTask.HttpTaskHandler handler = new HttpTask.HttpTaskHandler() {
			@Override
			public void taskFailed(int errCode, String error) {
				if ( !Alerts.Loading.isCancel()) {
					Alerts.Loading.dismiss();
					String errorString;
					// Error code 205 is reported with a fixed existing-email message; any other
					// failure shows the server's error text, or a fixed fallback when that text is
					// null.
					if (errCode == 205) {
						errorString = "Register failed. Email existed!";
						KeepRedeempDialog.showAlertDialog(getActivity(), title,
								errorString, null);
					} else {
						if (error == null) {
							errorString = "Register failed -->error is null";
						} else {
							errorString = error;
						}
						KeepRedeempDialog.showAlertDialog(getActivity(), title,
								errorString, null);
					}
				}
			}

			@Override
			public void taskCompletedSuccessful(int errCode, String result) {
				if (!Alerts.Loading.isCancel()) {
					Alerts.Loading.dismiss();
					try {
						// A null parse result or a non-empty error field shows an alert; otherwise
						// the session is stored before gotoStep2 runs, so the next screen already
						// sees the auth token and zip code.
						UserInfo info = UserInfo.parseJSONUser(result);
						if (info == null) {
							String errorString = "Register failed. User Info is null";

							KeepRedeempDialog.showAlertDialog(getActivity(),
									title, errorString, null);
						} else if (!TextUtils.isEmpty(info.error)) {
							KeepRedeempDialog.showAlertDialog(getActivity(),
									title, info.error, null);
						} else {
							AppData.LoginData.USER = UserAndAppInfo
									.UserAndAppInfoFromUserInfo(info);
							AppData.LoginData.authToken = info.authToken;
							AppData.LoginData.zipcode = info.zipCode;
							gotoStep2();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				} 
			}
		};

		try {
			ApiHelper.getInstance().apiPostConnect(getActivity(),
					"/api/v1/app/registrations", handler,
					jsonObjectForRegisert());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds {"app_name": ..., "mobile_user": {...}} where mobile_user always holds email,
	 * phone_number, password and password_confirmation, plus optional keys per subscription flag.
	 * Example: with only ask_zip and ask_gender set and "Male" selected, mobile_user also gets
	 * zip_code and "gender": "male".
	 */
	private JSONObject jsonObjectForRegisert() throws JSONException {
		JSONObject jObject = new JSONObject();
		JSONObject jMobileUserObject;
		jObject.put("app_name", Constant.appName());
		jMobileUserObject = new JSONObject();
		jMobileUserObject.put("email", emailEditText.getEditableText().toString());
		jMobileUserObject.put("phone_number", phoneEditText.getEditableText()
				.toString());
		jMobileUserObject.put("password", passwordEditText.getEditableText()
				.toString());
		jMobileUserObject.put("password_confirmation",
				confirmPasswordEditText.getEditableText().toString());

		MobileAppSetting.MobileSubscription subscription = mobileSubscription();
		if (subscription != null) {
			if (subscription.ask_name) {
				// Also stores the entered name on the activity so step 2 can prefill its name
				// field.
				SignupActivity activity =(SignupActivity) getActivity();
				activity.nameInput = nameEditText
						.getEditableText().toString();
				jMobileUserObject.put("username", nameEditText
						.getEditableText().toString());
			}

			if (subscription.ask_zip) {
				jMobileUserObject.put("zip_code", zipEditText
						.getEditableText().toString());
			}

			if (subscription.ask_age) {
				jMobileUserObject.put("birth_year", bornEditText
						.getEditableText().toString());
			}
			if (subscription.ask_gender) {
				int selectedIdx = genderSpinner.getSelectedItemPosition();
				jMobileUserObject.put("gender",
						genders[selectedIdx].toLowerCase(Locale.ENGLISH));
			}
			if (subscription.ask_referrer) {
				jMobileUserObject.put("referrer", referredByEditText
						.getEditableText().toString());
			}
		}
		jObject.put("mobile_user", jMobileUserObject);
		return jObject;
	}

	private void dummyDataForTest() {
		phoneEditText.setText("555010199");
		emailEditText.setText("tester@mail.example");
		passwordEditText.setText("111111");
		confirmPasswordEditText.setText("111111");
		nameEditText.setText("name");
		zipEditText.setText("12346");
		bornEditText.setText("1976");
		referredByEditText.setText("referer");
	}
	
	/**
	 * Reapplies the button backgrounds each time the fragment returns to the foreground, not only
	 * when its view is created.
	 */
	@Override
	public void onResume() {
		super.onResume();
		SkinUtils.setBackgroundBtn(btnLeft);
		SkinUtils.setBackgroundBtn(btnRight);
	}

}

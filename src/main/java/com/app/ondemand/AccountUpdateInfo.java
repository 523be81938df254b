/*
 * Edits either the user's account info or their payment card, depending on an int code in the
 * launching Intent. Info mode pre-fills fields from AppData.LoginData.USER and shows optional rows
 * according to the shared subscription settings. On update, it validates the fields in a fixed
 * order, then sends a PUT with the user fields. On success it replaces the stored user, token and
 * zip code. Payment mode formats the card expiry as typed and hands card validation and submission
 * to UpdatePaymentUtils, closing the screen after a success dialog.
 */
package com.app.ondemand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.ondemand.api.ApiHelper;
import com.app.ondemand.api.Constant;
import com.app.ondemand.api.HttpTask;
import com.app.ondemand.api.MobileAppSetting;
import com.app.ondemand.api.UserAndAppInfo;
import com.app.ondemand.api.UserInfo;
import com.app.ondemand.fragment.UpdatePaymentUtils;
import com.app.ondemand.utils.Alerts;
import com.app.ondemand.utils.KeepRedeempDialog;
import com.app.ondemand.utils.SkinUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountUpdateInfo extends Activity implements View.OnClickListener{
    /**
     * Mode codes passed under PARAMS_TYPE; any value other than UPDATE_INFO puts the screen in
     * payment mode.
     */
    public static int UPDATE_INFO = 200;
    public static int UPDATE_PAYMENT = 201;
    public static String PARAMS_TYPE = "updateType";
    
    /**
     * Stays UPDATE_INFO when the Intent is null or carries no extra.
     */
    private int mUpdateType = UPDATE_INFO;
    private Button btnLeft;
    private Button btnRight;
    
    // INFO
    private final String[] genders = new String[] {"Female", "Male"};
    EditText phoneEditText;
    EditText emailEditText;
    EditText passwordEditText;
    EditText confirmPasswordEditText;
    private Spinner genderSpinner;
    private LinearLayout zipLinearLayout;
    private LinearLayout nameLinearLayout;
    /**
     * Holds the account name field in info mode, but initViewUpdatePayment points it at the
     * name-on-card field instead.
     */
    EditText nameEditText;
    private EditText cardIdEditText;
    EditText bornEditText;
    EditText zipEditText;
    private LinearLayout genderLinearLayout;
    private LinearLayout bornLinearLayout;
    EditText referredByEditText;
    private LinearLayout referredLinearLayout;
    private EditText expiredEditText;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            // For example, an extra of 201 selects the payment section below, and a missing extra
            // keeps 200 for info.
            mUpdateType = intent.getIntExtra(PARAMS_TYPE, UPDATE_INFO);
        }
        setContentView(R.layout.account_update_info);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        btnLeft = (Button)findViewById(R.id.leftButton);
        btnLeft.setText(R.string.cancel_title);
        btnLeft.setOnClickListener(this);
        
        btnRight = (Button)findViewById(R.id.rightButton);
        btnRight.setText(R.string.update_title);
        btnRight.setOnClickListener(this);
        
        SkinUtils.setScreenBgAndBrandBarBg(findViewById(R.id.rootView), findViewById(R.id.lvTitleBar));
        SkinUtils.setBackgroundBtn(btnLeft); 
        SkinUtils.setBackgroundBtn(btnRight); 
        
        // Only one of the two sections is made visible, and only the matching init method runs, so
        // fields of the other mode stay unset.
        if (mUpdateType == UPDATE_INFO) {
            TextView tvTitle = (TextView) findViewById(R.id.centerTextView);
            tvTitle.setText(R.string.accinfo_update_info);
            findViewById(R.id.lvAccountInfo).setVisibility(View.VISIBLE);
            findViewById(R.id.lvPaymentInfo).setVisibility(View.GONE);
            initViewUpdateInfo();
        } else {
            TextView tvTitle = (TextView) findViewById(R.id.centerTextView);
            tvTitle.setText(R.string.accinfo_update_payment);
            findViewById(R.id.lvAccountInfo).setVisibility(View.GONE);
            findViewById(R.id.lvPaymentInfo).setVisibility(View.VISIBLE);
            initViewUpdatePayment();
        }
    }
    
    /**
     * Reads AppData.LoginData.USER directly for the first fields, so a logged-in user must exist
     * before this screen opens in info mode.
     */
    private void initViewUpdateInfo() { 
        EditText editText = (EditText) findViewById(R.id.phoneEditText);
        editText.setText(AppData.LoginData.USER.phoneNumber);
        editText.setEnabled(true);
        phoneEditText = editText;
        editText = (EditText) findViewById(R.id.passwordEditText);
        editText.setText(AppData.LoginData.USER.password);
        editText.setEnabled(true);
        passwordEditText = editText;
        editText = (EditText) findViewById(R.id.confirmPasswordEditText);
        // The confirm field is pre-filled with the same stored password, so an untouched form
        // passes the confirm check with matching values.
        editText.setText(AppData.LoginData.USER.password);
        editText.setEnabled(true);
        confirmPasswordEditText = editText;
        editText = (EditText) findViewById(R.id.emailEditText);
        editText.setText(AppData.LoginData.USER.email);
        editText.setEnabled(true);
        emailEditText = editText;
        // Name and referrer are not pre-filled; they start as the layout leaves them.
        editText = (EditText) findViewById(R.id.nameEditText);
        editText.setEnabled(true);
        nameEditText = editText;
        editText = (EditText) findViewById(R.id.zipEditText);
        // Concatenating with an empty string writes the stored value's string form into the field.
        editText.setText(AppData.LoginData.USER.zipCode+"");
        editText.setEnabled(true);
        zipEditText = editText;
        editText = (EditText) findViewById(R.id.bornEditText);
        editText.setText(AppData.LoginData.USER.birthYear+"");
        editText.setEnabled(true);
        bornEditText = editText;
        editText = (EditText) findViewById(R.id.referredByEditText);
        editText.setEnabled(true);
        referredByEditText = editText;
        genderSpinner = (Spinner) findViewById(R.id.genderSpinner);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.gender_item_view, genders);
        adapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        genderSpinner.setAdapter(adapter);
        if (AppData.LoginData.USER != null) {
            String gender = AppData.LoginData.USER.gender;
            if (!TextUtils.isEmpty(gender)) {
                // For "male" the loop returns 1; any text matching no entry after index 0 selects
                // 0, "Female".
                int idx = indexOfGender(gender);
                genderSpinner.setSelection(idx);
            }
        }
        
        nameLinearLayout = (LinearLayout)findViewById(R.id.nameRow);
        zipLinearLayout = (LinearLayout)findViewById(R.id.zipRow);
        genderLinearLayout = (LinearLayout)findViewById(R.id.genderRow);
        bornLinearLayout = (LinearLayout)findViewById(R.id.bornRow);
        referredLinearLayout = (LinearLayout)findViewById(R.id.referredRow);
        
        // Must run after the row layouts above are looked up, since it changes their visibility.
        applyVisibleForRows();
    }
    
    /**
     * Hides the separator only along with its row; making a row visible leaves the separator's
     * visibility as the layout set it.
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
     * Returns null while the app settings have not been loaded, and callers then skip every
     * optional field.
     */
    public static MobileAppSetting.MobileSubscription mobileSubscription() {
        MobileAppSetting.MobileSubscription subscription = null;
        if (AppData.SETTINGS != null) {
            subscription = AppData.SETTINGS.mobile_subscription;
        }
        return subscription;
    }
    
    private void applyVisibleForRows() {
        MobileAppSetting.MobileSubscription subscription = mobileSubscription();
        // Without a subscription block, the optional rows keep whatever visibility the layout
        // gives them.
        if (subscription != null) {
            applyVisible(nameLinearLayout, subscription.ask_name, findViewById(R.id.nameSeparator));
            applyVisible(zipLinearLayout, subscription.ask_zip, findViewById(R.id.zipSeparator));
            applyVisible(genderLinearLayout, subscription.ask_gender, findViewById(R.id.genderSeparator));
            applyVisible(bornLinearLayout, subscription.ask_age, findViewById(R.id.bornSeparator));
            applyVisible(referredLinearLayout, subscription.ask_referrer, findViewById(R.id.referredSeparator));
        }
    }

    private void initViewUpdatePayment() {
        TextView tvTotalFee = (TextView)findViewById(R.id.tvTotalFee);
        // Concatenating with an empty string turns the monthly donation into text for the %s-style
        // slot in the string resource.
        String total = "" + AppData.LoginData.USER.donation_monthly;
        tvTotalFee.setText(String.format(getString(R.string.your_n$_monthly_membership), total));
        
        nameEditText = (EditText) findViewById(R.id.nameCardEditText);
        cardIdEditText = (EditText) findViewById(R.id.cardIdEditText);
        expiredEditText = (EditText) findViewById(R.id.expiredEditText);
        expiredEditText.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {   
            }
            
            @Override
            public void afterTextChanged(Editable s) {
               // Reformats the expiry as MM/YY: "123" becomes "12/3", a field reaching "12/" is
               // cut back to "12" so the slash can be deleted, and "12/345" is cut to "12/34".
               // Each setText fires this watcher again, but the new text no longer meets a branch
               // that changes it, so the calls stop.
               if (s == null || s.toString() == null) return;
               String tmp = s.toString();
               if (tmp.length() == 3) {
                   if (tmp.endsWith("/")) {
                       expiredEditText.setText(tmp.substring(0, tmp.length() - 1));
                   } else {
                       tmp = tmp.substring(0, tmp.length() - 1) + "/" + tmp.charAt(tmp.length() - 1);
                       expiredEditText.setText(tmp);
                   }
               }
               else if (tmp.length() > 5){
                   expiredEditText.setText(tmp.substring(0, 5));
               }
                // Moves the cursor to the end, since setText would otherwise leave it at the start
                // while the user is typing.
                expiredEditText.setSelection(expiredEditText.getEditableText().toString().length());
            }
        });
    }
    
    private void dummyDataForTest() {
        cardIdEditText.setText("4242424242424242");
        expiredEditText.setText("07/17");
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.leftButton) {
            finish();
        } else if (v.getId() == R.id.rightButton) {
            // In info mode the request is sent only when validation returns null; a failed check
            // has already shown its own alert.
            if (mUpdateType == UPDATE_INFO) {
                String err = validateAndUpdateUserInfo();
                if (err == null) {
                	BaseApplication.hideKeyboard(this, phoneEditText);
                	Alerts.Loading.show(this, true, null);
                    // The loading dialog shown just before is dismissed by whichever callback of
                    // this request runs.
                    updateUserInfo();
                }
            } else {
                validateAndUpdatePaymentInfo();
            }
        }
    }
    
    /**
     * Starts at index 1 because index 0 is also the value returned when nothing matches, so a
     * match on "Female" and no match give the same result.
     */
    private int indexOfGender(String gender) {
        int len = genders.length;
        for (int i = 1; i < len; i++) {
            String s = genders[i];
            if (gender.equalsIgnoreCase(s)) return i;
        }
        return 0;
    }
    
    private void updateUserInfo() {
        final String title = getString(R.string.accinfo_update_info);
        HttpTask.HttpTaskHandler handler = new HttpTask.HttpTaskHandler() {
            @Override
            public void taskFailed(int statusCode, String error) {
                // A response that arrives after the user cancelled the loading dialog is ignored.
                if (Alerts.Loading.isCancel()) return;
                Alerts.Loading.dismiss();
                if (statusCode == 402) {
                    BaseApplication.handleInActiveError(AccountUpdateInfo.this, CheckUpdatePaymentActivity.fromOutSide);
                } else if (statusCode == 404) {
                    BaseApplication.handleTokenInvalidError(AccountUpdateInfo.this);
                } else {
                    // Used only when the server gave no error text.
                    String errorString = "Register failed -->error is null";
                    if (error != null) errorString = error;
                    KeepRedeempDialog.showAlertDialog(AccountUpdateInfo.this, title, errorString, null);
                }
            }
            @Override
            public void taskCompletedSuccessful(int statusCode, String result) {
                if (Alerts.Loading.isCancel()) return;
                Alerts.Loading.dismiss();
                try {
                    // The response can still carry an error field, which is shown as a failure
                    // even though the HTTP call succeeded.
                    UserInfo info = UserInfo.parseJSONUpdateInfo(result);
                    if (info == null) {
                        KeepRedeempDialog.showAlertDialog(AccountUpdateInfo.this, title, "Update failed. User Info is null", null);
                    } else if (!TextUtils.isEmpty(info.error)) {
                        KeepRedeempDialog.showAlertDialog(AccountUpdateInfo.this, title, info.error, null);
                    } else {
                        // The stored user is replaced by one built from the response, and the
                        // password typed here is copied into it, so the later login data matches
                        // what was submitted.
                        AppData.LoginData.USER = UserAndAppInfo.UserAndAppInfoFromUserInfo(info);
                        AppData.LoginData.authToken = info.authToken;
                        AppData.LoginData.zipcode = info.zipCode;
                        AppData.LoginData.USER.password = passwordEditText.getText().toString();
                        KeepRedeempDialog.showAlertDialog(AccountUpdateInfo.this, title, "Update User Info successfully!", new KeepRedeempDialog.ActionOnclickListenter() {
                                    @Override
                                    public void OnClickListener() {
                                        finish();
                                    }
                                });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        try {
            // The user id from the stored login is part of the path, so the update targets the
            // logged-in account.
            final String urlStr = "/api/v1/app/users/"+AppData.LoginData.USER.id+".json";
            ApiHelper.getInstance().apiPutConnect(AccountUpdateInfo.this, urlStr, handler, jsonObjectUpdateUserInfo());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nests the user fields under "mobile_user" beside the app name and token. Optional fields are
     * sent only when their subscription flag is on, matching the rows applyVisibleForRows shows.
     */
    private JSONObject jsonObjectUpdateUserInfo() throws JSONException {
        JSONObject jObject = new JSONObject();
        // app name and authToken
        jObject.put("app_name", Constant.appName());
        jObject.put("auth_token", AppData.LoginData.authToken);

        // user info
        JSONObject jMobileUserObject = new JSONObject();
        jMobileUserObject.put("email", emailEditText.getEditableText().toString());
        jMobileUserObject.put("phone_number", phoneEditText.getEditableText().toString());
        jMobileUserObject.put("password", passwordEditText.getEditableText().toString());
        jMobileUserObject.put("password_confirmation", confirmPasswordEditText.getEditableText().toString());
        
        MobileAppSetting.MobileSubscription subscription = mobileSubscription();
        if (subscription != null) {
            if (subscription.ask_name) jMobileUserObject.put("username", nameEditText.getEditableText().toString());
            if (subscription.ask_zip) jMobileUserObject.put("zip_code", zipEditText.getEditableText().toString());
            if (subscription.ask_age) jMobileUserObject.put("birth_year", bornEditText.getEditableText().toString());
            if (subscription.ask_gender) {
                int selectedIdx = genderSpinner.getSelectedItemPosition();
                // Sends the lowercase English name of the selected entry, for example "Male"
                // becomes "male", and uses a fixed locale so the text does not change with the
                // device language.
                jMobileUserObject.put("gender", genders[selectedIdx].toLowerCase(Locale.ENGLISH));
            }
            if (subscription.ask_referrer) jMobileUserObject.put("referrer", referredByEditText.getEditableText().toString());
        }
        
        jObject.put("mobile_user", jMobileUserObject);
        return jObject;
    }

    /**
     * Returns err unchanged so callers can test it in the same expression; when it is non-empty,
     * the offending field gets focus and an alert is shown.
     */
    private String focusAndShowAlert(String err, View foucesedView) {
        if (!TextUtils.isEmpty(err)) {
            foucesedView.requestFocus();
            String title = BaseApplication.getContext().getString(R.string.accinfo_update_info);
            KeepRedeempDialog.showAlertDialog(AccountUpdateInfo.this, title, err, null);
        }
        return err;
    }
    
    /**
     * Checks phone, password, confirmation, email, then name, zip and birth year when asked for.
     * It stops at the first error, whose field gets focus and an alert. The referrer row is never
     * checked, and the result is whatever the last check returned, which onClick treats as passing
     * only when it is null.
     */
    private String validateAndUpdateUserInfo() {
        String err = BaseApplication.phoneError(phoneEditText.getEditableText()
                .toString());
        if (TextUtils.isEmpty(focusAndShowAlert(err, phoneEditText))) {
            err = BaseApplication
                    .passwordError(passwordEditText.getEditableText().toString());
            if (TextUtils.isEmpty(focusAndShowAlert(err, passwordEditText))) {
                err = BaseApplication.confirmPasswordError(confirmPasswordEditText
                        .getEditableText().toString());
                if (TextUtils.isEmpty(focusAndShowAlert(err, confirmPasswordEditText))) {
                    err = BaseApplication
                            .emailError(emailEditText.getEditableText().toString());
                    if (TextUtils.isEmpty(focusAndShowAlert(err, emailEditText))) {
                        MobileAppSetting.MobileSubscription subscription = mobileSubscription();
                        if (subscription != null) {
                            if (subscription.ask_name)  {
                                err = BaseApplication.nameError(nameEditText.getEditableText().toString());
                                if (!TextUtils.isEmpty(focusAndShowAlert(err, nameEditText))) return err;
                            }
                            if (subscription.ask_zip)  {
                                err = BaseApplication.zipError(zipEditText.getEditableText().toString());
                                if (!TextUtils.isEmpty(focusAndShowAlert(err, zipEditText))) return err;
                            }
                            if (subscription.ask_age)  {
                                err = BaseApplication.bornError(bornEditText.getEditableText().toString());
                                if (!TextUtils.isEmpty(focusAndShowAlert(err, bornEditText))) return err;
                            }
                            if (subscription.ask_referrer)  {// no require field
                            }

                        }
                        
                    }
                }
            }

        }
        return err;
    }
    
    private boolean validateAndUpdatePaymentInfo() {
        // Assumes the settings and their mobile_setting block are loaded, since both are
        // dereferenced here.
        MobileAppSetting.MobileSetting mobile_setting = AppData.SETTINGS.mobile_setting;
        double month_fee = 0;
        try {
            month_fee = Double.valueOf(mobile_setting.amount);
        } catch (NumberFormatException e) {
            Log.e("validateAndUpdatePaymentInfo", "Parse month_fee failed caused number format");
        }
        final String title = getString(R.string.accinfo_update_payment);
        // Card number, expiry, configured monthly fee and the user's current donation go to
        // UpdatePaymentUtils.validateCardInfo, which returns its boolean result. onClick ignores
        // that result, so the success dialog below is the only feedback this screen gives on
        // success.
        return UpdatePaymentUtils.validateCardInfo(this, title, cardIdEditText.getEditableText().toString(),
                expiredEditText.getEditableText().toString(), month_fee, AppData.LoginData.USER.donation_monthly,
                new UpdatePaymentUtils.UpdateCallbackListener() {
            @Override
            public void onCallbackSuccess(UserAndAppInfo newUserInfo) {
                KeepRedeempDialog.showAlertDialog(AccountUpdateInfo.this, title, "Update successfully!", new KeepRedeempDialog.ActionOnclickListenter() {
                            @Override
                            public void OnClickListener() {
                                // Closing happens only when the user taps the success dialog, not
                                // right when the update succeeds.
                                finish();
                            }
                        });
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the skin to both title buttons whenever the screen comes back to the front.
        SkinUtils.setBackgroundBtn(btnLeft); 
        SkinUtils.setBackgroundBtn(btnRight);
    }
}

/*
 * Runs the sign-in screen. The email is checked first, then the password; if both pass, a loading
 * indicator is shown and loginUser posts the credentials as JSON. On success the raw response is
 * saved to shared preferences, the parsed user is stored in AppData.LoginData, and startSearchAct
 * picks the next screen: an error dialog if app settings were never loaded, the inactive-account
 * flow for paid apps, or the search screen otherwise. Each network callback first checks
 * Alerts.Loading.isCancel, so a result arriving after the user cancels is dropped. The other links
 * open the forgot-password, signup or landing screens.
 */
package com.app.ondemand;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.app.ondemand.api.ApiHelper;
import com.app.ondemand.api.Constant;
import com.app.ondemand.api.HttpTask;
import com.app.ondemand.api.UserAndAppInfo;
import com.app.ondemand.utils.Alerts;
import com.app.ondemand.utils.KeepRedeempDialog;
import com.app.ondemand.utils.PrefUtils;
import com.app.ondemand.utils.SkinUtils;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
    public static final String TAG = "Login";

    private Button leftButton;
    private Button rightButton;
    private TextView registerTextView;
    private TextView topTitle;
    private TextView forgotPasswordTextView;
    private EditText emailEditText;
    private EditText passwordEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_layout);

        leftButton = (Button) findViewById(R.id.leftButton);
        rightButton = (Button) findViewById(R.id.rightButton);
        emailEditText = (EditText) findViewById(R.id.emailEditText);
        passwordEditText = (EditText) findViewById(R.id.passwordEditText);

        forgotPasswordTextView = (TextView) findViewById(R.id.forgotPasswordTextView);
        // Passing a null family with Typeface.BOLD keeps the view's default font and only makes it
        // bold.
        forgotPasswordTextView.setTypeface(null, Typeface.BOLD);
        forgotPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, ForgotPasswordActivity.class);
                // This activity is not finished here, so pressing back on the forgot-password
                // screen returns to this login form.
                startActivity(intent);
            }
        });

        registerTextView = (TextView) findViewById(R.id.dontHaveAccountTextView);
        registerTextView.setTypeface(null, Typeface.BOLD);
        registerTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, SignupActivity.class);
                startActivity(intent);
                // Unlike the forgot-password link, this finishes the login screen, so back from
                // signup does not come back here.
                finish();
            }
        });

        topTitle = (TextView) findViewById(R.id.centerTextView);
        topTitle.setText(R.string.vivint_title);

        SkinUtils.setScreenBgAndBrandBarBg(findViewById(R.id.rootView), findViewById(R.id.lvTitleBar));
        SkinUtils.setBackgroundBtn(leftButton);
        SkinUtils.setBackgroundBtn(rightButton);

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this, LandingActivity.class);
                startActivity(intent);
                finish();
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation stops at the first error, so the password is checked only when the
                // email passes. For example, a blank email with a short password shows only the
                // email error, and focus moves to the email field.
                String error = BaseApplication.emailError(emailEditText.getEditableText().toString());
                if (error == null) {
                    error = BaseApplication.passwordError(passwordEditText.getEditableText().toString());
                    if (error == null) {
                        BaseApplication.hideKeyboard(LoginActivity.this, rightButton);
                        // The indicator shown here is dismissed by whichever HttpTask callback
                        // runs first, and its cancel flag is what those callbacks test.
                        Alerts.Loading.show(LoginActivity.this, true, null);
                        loginUser();
                    } else {
                        showNotifyDialog(getString(R.string.login_title), error, null);
                        passwordEditText.requestFocus();
                    }
                } else {
                    showNotifyDialog(getString(R.string.login_title), error, null);
                    emailEditText.requestFocus();
                }

            }
        });
    }

    protected void onResume() {
        super.onResume();
        // The keyboard is raised on the email field on every resume, not only the first time, and
        // the button skins are applied again.
        BaseApplication.showKeyboard(this, emailEditText);
        SkinUtils.setBackgroundBtn(leftButton);
        SkinUtils.setBackgroundBtn(rightButton);
    }

    /**
     * Fills both fields and calls loginUser directly, so it skips validation and never shows the
     * loading indicator.
     */
    private void fastLogin() {
        emailEditText.setText("demo.user@login.example");
        passwordEditText.setText("password");
        loginUser();
    }

    private void startSearchAct() {
        // A cancelled loading indicator means the user gave up waiting, so navigation is skipped
        // entirely.
        if (Alerts.Loading.isCancel()) return;
        Alerts.Loading.dismiss();
        // Nothing happens if the activity is already closing or no user was stored by
        // setLoggedData.
        if (!isFinishing() && AppData.LoginData.USER != null) {
            //check account is pending or not
            if (AppData.SETTINGS.mobile_setting == null) {
                KeepRedeempDialog.showAlertDialog(LoginActivity.this, "Error", "Application settings access failed. Please check your internet when you open app.", new KeepRedeempDialog.ActionOnclickListenter() {
                    @Override
                    public void OnClickListener() {
                        finish();
                    }
                });
                return;
            }
            // The payment-type comparison ignores case, so "free app" also skips the check; for
            // any other type, a user whose is_active is not exactly 1 is sent to the inactive
            // flow.
            if (!"Free App".equalsIgnoreCase(AppData.SETTINGS.mobile_setting.app_payment_type)) {
                if (AppData.LoginData.USER.is_active != 1) {
                    BaseApplication.handleInActiveError(this, CheckUpdatePaymentActivity.fromLogin);
                    finish();
                    return;
                }
            }
            Intent searchIntent = new Intent(this, SearchSlidingFragmentActivity.class);
            startActivity(searchIntent);
            finish();
        }
    }

    /**
     * Builds a body of the form {"login": email, "password": password, "app_name":
     * Constant.appName()}, reading the fields at call time.
     */
    private JSONObject jsonObjectForLogin() throws JSONException {
        JSONObject jObject = new JSONObject();
        jObject.put("login", emailEditText.getEditableText().toString());
        jObject.put("password", passwordEditText.getEditableText().toString());
        jObject.put("app_name", Constant.appName());

        return jObject;
    }

    private void showNotifyDialog(String title, String msg, KeepRedeempDialog.ActionOnclickListenter buttonClickListener) {
        KeepRedeempDialog.showAlertDialog(LoginActivity.this, title, msg, buttonClickListener);
    }

    private void loginUser() {
        // The gallery request goes out with whatever auth token AppData holds before sign-in, and
        // its result is only logged.
        testgalleryAPI();
        final String title = getString(R.string.login_title);
        HttpTask.HttpTaskHandler handler = new HttpTask.HttpTaskHandler() {
            @Override
            public void taskFailed(int statusCode, String error) {
                if (Alerts.Loading.isCancel()) return;
                Alerts.Loading.dismiss();
                // A null error from HttpTask is replaced with fixed text, so the dialog never
                // shows an empty message.
                String content = error == null ? "Login failed --> error null" : error;
                showNotifyDialog(title, content, null);
            }

            @Override
            public void taskCompletedSuccessful(int statusCode, String result) {
                if (Alerts.Loading.isCancel()) return;
                Alerts.Loading.dismiss();
                try {
                    // The response is handled in three ways: no user parsed, a user whose error
                    // field is non-empty (shown as the message), or success.
                    UserAndAppInfo user = UserAndAppInfo.parseJSONUser(result);
                    if (user == null) {
                        showNotifyDialog(title, "Login error user info is null", null);
                    } else if (!TextUtils.isEmpty(user.error)) {
                        showNotifyDialog(title, user.error, null);
                    } else {
                        // The string saved here is the server response exactly as received; the
                        // typed password is added only to the in-memory user object on the next
                        // line.
                        PrefUtils.putStringSharedPref(BaseApplication.getContext(), AppData.PREF_USER, result);
                        user.password = passwordEditText.getText().toString();
                        AppData.LoginData.setLoggedData(user);
                        startSearchAct();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        try {
            // If building the JSON body throws, no request is sent and neither handler callback
            // runs.
            ApiHelper.getInstance().apiPostConnect(this, "/api/v1/app/sign_in", handler, jsonObjectForLogin());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void testgalleryAPI() {
        HttpTask.HttpTaskHandler handler = new HttpTask.HttpTaskHandler() {
            @Override
            public void taskCompletedSuccessful(int statusCode, String result) {
                // Both callbacks only log at error level under the "testgalleryAPI" tag.
                Log.e("testgalleryAPI", result);
            }

            @Override
            public void taskFailed(int statusCode, String error) {
                // String.valueOf turns a null error into the text "null", so Log.e always gets a
                // non-null message.
                Log.e("testgalleryAPI", String.valueOf(error));
            }
        };
        ApiHelper.getInstance().getGallery(this, AppData.LoginData.authToken, handler);
    }
}

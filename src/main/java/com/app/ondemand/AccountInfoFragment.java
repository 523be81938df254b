/*
 * Shows the account settings screen with buttons to open the menu, update account info, update
 * payment and cancel the account. Update info opens AccountUpdateInfo in its info mode, and update
 * payment opens UpdatePaymentActivity. Cancel posts the app name and auth token to the cancel
 * endpoint behind a loading dialog. On success it clears the stored login and moves to the landing
 * screen. The payment button is hidden for free apps, and skin colours come from the shared
 * AppData.SETTINGS when they are loaded.
 */
package com.app.ondemand;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.app.ondemand.api.ApiHelper;
import com.app.ondemand.api.Constant;
import com.app.ondemand.api.HttpTask;
import com.app.ondemand.api.MobileAppSetting;
import com.app.ondemand.utils.Alerts;
import com.app.ondemand.utils.KeepRedeempDialog;
import com.app.ondemand.utils.SkinUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfoFragment extends SherlockFragment implements View.OnClickListener{
    private SearchSlidingFragmentActivity mActivity;
    private Button btnMenu;
    private Button btnCancelAccount;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a SearchSlidingFragmentActivity or this cast throws; the reference is
        // kept for the menu toggle and the banner footer setup.
        mActivity = (SearchSlidingFragmentActivity)getActivity();
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.main_account_info, container, false);
        
        rootView.findViewById(R.id.leftButton).setVisibility(View.GONE);
        
        btnMenu = (Button)rootView.findViewById(R.id.btnMenu);
        btnMenu.setOnClickListener(this);
        TextView center = (TextView)rootView.findViewById(R.id.centerTextView);
        center.setText(R.string.setting_your_accounts);
        
        rootView.findViewById(R.id.btnUpdateInfo).setOnClickListener(this);
        rootView.findViewById(R.id.btnUpdatePayment).setOnClickListener(this);
        
        btnCancelAccount = (Button)rootView.findViewById(R.id.btnCancelAccount);
        btnCancelAccount.setOnClickListener(this);
        
        // requestFocus is called for its effect on the cancel button, and its boolean result is
        // only logged.
        Log.e(">>>>>>", ">>>> "+btnCancelAccount.requestFocus());
        TextView bottomSplashTitle = (TextView)rootView.findViewById(R.id.bottom_title);
        // A TextView's marquee only scrolls while it is selected, so the bottom title is selected
        // here.
        bottomSplashTitle.setSelected(true);
        SkinUtils.setScreenBgAndBrandBarBg(rootView.findViewById(R.id.rootView), rootView.findViewById(R.id.barView));
        SkinUtils.setScreenBgAndBrandBarBg(null, rootView.findViewById(R.id.bottomAdLinearLayout));
        mActivity.initBannerFooterTextSettingAPI(rootView, true);
        
        // The scrolling text colour is applied only when both the settings and their
        // mobile_setting block have been loaded, otherwise the layout's colour stays.
        if (AppData.SETTINGS != null) {
            MobileAppSetting.MobileSetting mbSetting = AppData.SETTINGS.mobile_setting;
            if (mbSetting != null) {
                SkinUtils.setScrollingTextColor(bottomSplashTitle, mbSetting.scrolling_text_color);
            }
        }
        
        //app_payment_type
        if (AppData.SETTINGS != null) {
            MobileAppSetting.MobileSetting mbSetting = AppData.SETTINGS.mobile_setting;
            // Free apps have no payment to update, so the payment button is removed from the
            // layout rather than disabled.
            if (mbSetting != null && Constant.isFreeApp(mbSetting.app_payment_type)) {
                rootView.findViewById(R.id.btnUpdatePayment).setVisibility(View.GONE);
            }
        }
        
        return rootView;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
		// The gray drawable is set first so that SkinUtils styles the button from a known
		// background each time the fragment returns.
		btnCancelAccount.setBackgroundResource(R.drawable.bg_gray_btn);
        SkinUtils.setBackgroundBtn(btnCancelAccount);
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnMenu) {
            mActivity.toggle();
    		// Opening the menu resets the cancel button the same way onResume does.
    		btnCancelAccount.setBackgroundResource(R.drawable.bg_gray_btn);
            SkinUtils.setBackgroundBtn(btnCancelAccount);
        } else if (id == R.id.btnUpdateInfo) {
            startActivity(AccountUpdateInfo.UPDATE_INFO);
        } else if (id == R.id.btnUpdatePayment) {
            Intent intent = new Intent(getActivity(), UpdatePaymentActivity.class);
            startActivity(intent);
        } else if (id == R.id.btnCancelAccount) {
            cancelAccount();
        }
    }
    
    /**
     * Takes an update type code rather than an Intent and launches AccountUpdateInfo through the
     * host activity with that code as its PARAMS_TYPE extra.
     */
    private void startActivity(int updateType) {
        Intent intent = new Intent(getActivity(), AccountUpdateInfo.class);
        intent.putExtra(AccountUpdateInfo.PARAMS_TYPE, updateType);
        getActivity().startActivity(intent);
    }
    
    private void cancelAccount() {
        HttpTask.HttpTaskHandler handler = new HttpTask.HttpTaskHandler() {
            @Override
            public void taskFailed(int statusCode, String error) {
                // When the user has cancelled the loading dialog, the late response is ignored
                // entirely.
                if (Alerts.Loading.isCancel()) return;
                Alerts.Loading.dismiss();
                // The fragment may be detached or its activity closing by the time the response
                // arrives, so no dialog or screen change is attempted then.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    // Status 402 goes to the inactive-account flow, 404 to the invalid-token flow,
                    // and any other failure shows the server's error text.
                    if (statusCode == 402) {
                        BaseApplication.handleInActiveError(getActivity(), CheckUpdatePaymentActivity.fromOutSide);
                    } else if (statusCode == 404) {
                        BaseApplication.handleTokenInvalidError(getActivity());
                    } else {
                        KeepRedeempDialog.showAlertDialog(getActivity(), "Cancel Account", error, null);
                    }
                }
            }
            @Override
            public void taskCompletedSuccessful(int statusCode, String result) {
                if (Alerts.Loading.isCancel()) return;
                Alerts.Loading.dismiss();
                // On success the stored login is cleared, even when the screen is gone, before going
                // to the landing screen, and this activity is finished so back does not return to
                // the cancelled account.
                AppData.LoginData.clearLoggedData();
                if (getActivity() != null && !getActivity().isFinishing()) {
                    Intent intent = new Intent(getActivity(), LandingActivity.class);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                }
            }
        };
        // The loading dialog is shown before the request and dismissed at the start of both
        // callbacks.
        Alerts.Loading.show(getActivity(), true, null);
        ApiHelper.getInstance().apiPostConnect(getActivity(), "/api/v1/app/settings/cancel_account", handler, jsonObjectForCancelAccount());
    }
    
    /**
     * Builds a body such as {"app_name": ..., "auth_token": ...}; if a put throws, the error is
     * printed and the object is returned with whatever was added so far.
     */
    private JSONObject jsonObjectForCancelAccount() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("app_name", Constant.appName());
            jsonObject.put("auth_token", AppData.LoginData.authToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }
}

/*
 * Shows the splash screen while asking the server for mobile app settings. It then sends the user
 * to the landing screen when no auth token is held, or to the search screen otherwise. When
 * AppData.SETTINGS is set at the check made after the request starts, navigation runs after 500
 * ms. When it is null, a loading alert shows and the request callback navigates instead. A
 * successful response is saved to preferences, parsed into AppData.SETTINGS and used to set the
 * button skin colours.
 */
package com.app.ondemand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.app.ondemand.api.ApiHelper;
import com.app.ondemand.api.Constant;
import com.app.ondemand.api.HttpTask;
import com.app.ondemand.api.MobileAppSetting;
import com.app.ondemand.utils.Alerts;
import com.app.ondemand.utils.PrefUtils;
import com.app.ondemand.utils.SkinUtils;

import java.text.ParseException;

import org.json.JSONException;

public class SplashActivity extends Activity {
    private final String TAG = "SplashActivity";

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen_layout);
        
        loadAppSettings();
        // move to login or search screen
        if(AppData.SETTINGS != null) {
            BaseApplication.getBaseHandler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    gotoActivity();
                }
            }, 500L);
        } else {        
            Alerts.Loading.show(SplashActivity.this, false, null);
        }
    }
    
    private void gotoActivity() {
        Intent intent;
        // A null or empty token counts as logged out; finish drops the splash screen from the back
        // history.
        if (TextUtils.isEmpty(AppData.LoginData.authToken)) {
            intent = new Intent(getApplicationContext(), LandingActivity.class);
        } else {
            intent = new Intent(getApplicationContext(), SearchSlidingFragmentActivity.class);
        }
        startActivity(intent);
        finish();
    }

    private void loadAppSettings() {
        
        HttpTask.HttpTaskHandler handler = new HttpTask.HttpTaskHandler() {        
            @Override
            public void taskFailed(int statusCode, String responseBody) {
                // When the loading alert was cancelled, nothing here runs, navigation included.
                if (!Alerts.Loading.isCancel()) {
                    Alerts.Loading.dismiss();
                    if (responseBody != null) {
                        Log.e(TAG, responseBody);
                    }
                    // With no settings held nothing else moves on, so the app goes on without them.
                    if (AppData.SETTINGS == null) gotoActivity();
                }
            }

            @Override
            public void taskCompletedSuccessful(int statusCode, String responseBody) {
                Alerts.Loading.dismiss();
                // flagAutoGo records whether settings were missing before this response; only in
                // that case does this callback navigate.
                boolean flagAutoGo = false;
                try {
                    if(AppData.SETTINGS == null) {
                        flagAutoGo = true;
                    } 
                    
                    // The raw body is stored before parsing, so it is saved even when parsing
                    // fails or yields null.
                    PrefUtils.putStringSharedPref(BaseApplication.getContext(), AppData.PREF_SETTING, responseBody);
                    MobileAppSetting mobileSettings = MobileAppSetting.parseStrJSONMobileAppSetting(responseBody);
                    
                    // A null parse leaves any earlier settings in place; skin colours are set only
                    // when mobile_setting is present.
                    if (mobileSettings != null) {
                        AppData.SETTINGS = mobileSettings;
                        if(mobileSettings.mobile_setting != null) {
                            SkinUtils.initialSettingBtnSkin(mobileSettings.mobile_setting.brand_color, 
                                    mobileSettings.mobile_setting.text_color);
                        }
                    }
                    
                    if(mobileSettings == null) {
                        Log.e(TAG, "Load application setting error, setting info is null");
                    } else if(!TextUtils.isEmpty(mobileSettings.error)){
                        Log.e(TAG, AppData.SETTINGS.error);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Navigation runs even when parsing gave null or failed and SETTINGS is still null.
                if(flagAutoGo) {
                    gotoActivity();
                }
            }
        };        
        
        ApiHelper.getInstance().getMobileAppSetting(Constant.appName(), handler);
    }
    
    @Override
    public void onBackPressed() {
        //no-op
    }
}

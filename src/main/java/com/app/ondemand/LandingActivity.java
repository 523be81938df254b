/*
 * Entry screen offering signup or login. onCreate wires both buttons and applies the current skin
 * to the buttons, background, banner and logo through SkinUtils. onResume reapplies the button
 * backgrounds and the brand text colour, so skin changes made while the screen was hidden show on
 * return. A click starts SignupActivity or LoginActivity and finishes this screen, so Back does
 * not return to it.
 */
package com.app.ondemand;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ondemand.utils.SkinUtils;

public class LandingActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.landing_layout);

        findViewById(R.id.signupButton).setOnClickListener(this);
        findViewById(R.id.loginButton).setOnClickListener(this);

        SkinUtils.setBackgroundBtn(LandingActivity.this, R.id.signupButton);
        SkinUtils.setBackgroundBtn(LandingActivity.this, R.id.loginButton);
        // Passes null as the second argument, so only the root view is styled here.
        SkinUtils.setScreenBgAndBrandBarBg(findViewById(R.id.rootView), null);
        SkinUtils.setBannerBackground(findViewById(R.id.lvHeaderLogo));
        SkinUtils.setScreenBackground(
                (ImageView) findViewById(R.id.screenBackground));
        SkinUtils.setLogoBackground(LandingActivity.this, R.id.top_logo);

    }

    @Override
    protected void onResume() {
        super.onResume();
        SkinUtils.setBackgroundBtn(LandingActivity.this, R.id.signupButton);
        SkinUtils.setBackgroundBtn(LandingActivity.this, R.id.loginButton);
        SkinUtils
                .setTextBrandColor((TextView) findViewById(R.id.poweredByText));
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.signupButton:
                intent = new Intent(this, SignupActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.loginButton:
                intent = new Intent(this, LoginActivity.class);
                startActivity(intent);
                finish();
                break;

            default:
                break;
        }
    }

}

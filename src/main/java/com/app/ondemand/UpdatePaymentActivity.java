/*
 * Lets the user enter new payment card details, reusing the sign-up step 2 layout with the header
 * relabelled to Cancel and Update. The monthly fee comes from the app settings. Update hides the
 * keyboard and passes the card number, expiry text, fee and donation to
 * UpdatePaymentUtils.validateCardInfo. On success a confirmation dialog shows, and its button
 * closes the screen.
 */
package com.app.ondemand;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.app.ondemand.api.UserAndAppInfo;
import com.app.ondemand.fragment.UpdatePaymentUtils;
import com.app.ondemand.utils.KeepRedeempDialog;
import com.app.ondemand.utils.SkinUtils;

public class UpdatePaymentActivity extends Activity implements View.OnClickListener {
    public static final String TAG = "UpdatePaymentActivity";
    Button btnLeft;
    Button btnRight;
    TextView tvTitle;
    
    private TextView tvMonthFee;
    private TextView tvPaymentType;
    private EditText cardIdEditText;
    private EditText expiredEditText;
  
    // Data
    private double mMonthlyFee = 0;
    /**
     * Donation amount passed to validateCardInfo; nothing here changes it from 10.
     */
    private int currentDonate = 10;
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signup_step2);

        // Header
        btnLeft = (Button) findViewById(R.id.leftButton);
        btnLeft.setOnClickListener(this);

        btnRight = (Button) findViewById(R.id.rightButton);
        btnRight.setOnClickListener(this);

        tvTitle = (TextView) findViewById(R.id.centerTextView);
        
        // Title text
        btnRight.setText(R.string.update_title);
        btnLeft.setText(R.string.cancel_title);
        tvTitle.setText(R.string.accinfo_update_payment);

        // Init body of singup step2 screen
        tvMonthFee = (TextView) findViewById(R.id.tvMonthFee);
        tvPaymentType = (TextView) findViewById(R.id.tvPaymentType);
        
        // Without settings the fee stays 0 and is shown as $ followed by 0 formatted by
        // formatDoubleNum, and the payment type label keeps its layout text.
        if (AppData.SETTINGS != null && AppData.SETTINGS.mobile_setting != null){
            mMonthlyFee = UpdatePaymentUtils.parseDouble(AppData.SETTINGS.mobile_setting.amount);
            tvPaymentType.setText("Payment Type : " + AppData.SETTINGS.mobile_setting.app_payment_type);
        }
        
        tvMonthFee.setText("$" + UpdatePaymentUtils.formatDoubleNum(mMonthlyFee));

        cardIdEditText = (EditText) findViewById(R.id.cardIdEditText);
        expiredEditText = (EditText) findViewById(R.id.expiredEditText);
        // The expiry field gets a watcher from UpdatePaymentUtils before skin colours are applied
        // to the screen, the title bar and both buttons.
        UpdatePaymentUtils.registerWatchForExpiredEditText(expiredEditText);
        SkinUtils.setScreenBgAndBrandBarBg(findViewById(R.id.rootView), findViewById(R.id.lvTitleBar));
        SkinUtils.setBackgroundBtn(btnLeft);
        SkinUtils.setBackgroundBtn(btnRight);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rightButton:
                // The keyboard is hidden first using the card field; validation and the request
                // run in preUpdatePayment.
                BaseApplication.hideKeyboard(this, cardIdEditText);
                preUpdatePayment();
                break;
            case R.id.leftButton:
                finish();
                break;

            default:
                break;
        }
    }
    
    private void preUpdatePayment(){
        String title = getString(R.string.accinfo_update_payment);
        // Both fields are read as their current raw text. The callback has only a success method,
        // so this screen reacts only to a successful update.
        UpdatePaymentUtils.validateCardInfo(this, title, cardIdEditText.getEditableText().toString(), 
                expiredEditText.getEditableText().toString(), mMonthlyFee, currentDonate, new UpdatePaymentUtils.UpdateCallbackListener() {
      
            @Override
            public void onCallbackSuccess(UserAndAppInfo loginData) {
                KeepRedeempDialog.showAlertDialog(UpdatePaymentActivity.this, getString(R.string.accinfo_update_payment), 
                        "Update successfully!", 
                        new KeepRedeempDialog.ActionOnclickListenter() {
                            
                            @Override
                            public void OnClickListener() {
                                finish();
                            }
                        });        
            }
        });
    }
    
    
    @Override
    public void onResume() {
        super.onResume();

        // Button backgrounds are set again on every return to the front, on top of the ones set in
        // onCreate.
        SkinUtils.setBackgroundBtn(btnLeft);
        SkinUtils.setBackgroundBtn(btnRight);
    }
    
    

}

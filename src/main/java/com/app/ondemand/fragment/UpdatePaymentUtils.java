/*
 * Checks a card number and an MM/YY expiry typed by the user, turns the card into a Stripe token,
 * then posts the token and the donation amounts to the server's update_payment endpoint.
 * validateCardInfo runs first. Only when its checks pass does it show the loading dialog and start
 * token creation. The token success callback stores the token id in AppData.LoginData and calls
 * updatePayment, which builds its request body with jsonObjectForUpdatePayment from those same
 * fields. The server reply reaches the caller only through UpdateCallbackListener, and the other
 * helpers format and parse amounts and keep an expiry EditText in MM/YY shape.
 */
package com.app.ondemand.fragment;

import android.app.Activity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.app.ondemand.AppData;
import com.app.ondemand.api.ApiHelper;
import com.app.ondemand.api.Constant;
import com.app.ondemand.api.HttpTask;
import com.app.ondemand.api.UserAndAppInfo;
import com.app.ondemand.utils.Alerts;
import com.app.ondemand.utils.KeepRedeempDialog;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePaymentUtils {
	/**
	 * Receives the parsed server reply, called only when the reply parsed to a non-null object
	 * whose error field is empty.
	 */
	public static interface UpdateCallbackListener{
		void onCallbackSuccess(UserAndAppInfo userAndAppInfo);
	}
	
	/**
	 * Reads the auth token and Stripe fields from AppData.LoginData at call time, so it must run
	 * after the token callback has stored them.
	 */
	public static JSONObject jsonObjectForUpdatePayment(double monthlyFee,double donationAmount) throws JSONException {
		JSONObject jObject = new JSONObject();
		jObject.put("auth_token", AppData.LoginData.authToken);
		
		JSONObject jMobileUserObject = new JSONObject();
		jMobileUserObject.put("stripe_token", AppData.LoginData.stripeToken);
		jMobileUserObject.put("stripe_id", AppData.LoginData.stripeID);
		jMobileUserObject.put("donation_monthly", monthlyFee);
		jMobileUserObject.put("donation_amount", donationAmount);
		
		jObject.put("mobile_user", jMobileUserObject);
		return jObject;
	}
	
	/**
	 * Returns false when a check fails and an alert has been shown; true means only that Stripe
	 * token creation has started, with the server result delivered later to listener.
	 */
	public static boolean validateCardInfo(final Activity activity,final String title,
		final String cardId,final String expired,final double monthlyFee,
		final double donationAmount,final UpdateCallbackListener listener){
		boolean validated =true;
		if ( TextUtils.isEmpty(cardId) ){
			KeepRedeempDialog.showAlertDialog(activity, title, "Please input the card number!", null);
			validated = false;
		}else if (TextUtils.isEmpty(expired)){
			KeepRedeempDialog.showAlertDialog(activity, title, "Please input the expired date!", null);
			validated = false;
		}else{
			String notice = null;
			// The do/while(false) lets each failed check break out with notice set; notice stays
			// null only for five characters shaped DD/DD, such as 07/25.
			do {
				if ( expired.length()!=5  ){
					notice = "You need enter a valid date";
					break;
				}else if (!Character.isDigit(expired.charAt(0)) || !Character.isDigit(expired.charAt(1)) || 
			 !Character.isDigit(expired.charAt(3)) || !Character.isDigit(expired.charAt(4)) || '/'!=expired.charAt(2)){
					notice = "You need enter a valid date";
					break;
				}
			} while (false);
			if ( notice!=null ){
				KeepRedeempDialog.showAlertDialog(activity, title, notice, null);
				validated = false;
			}else{
				String mmyy[] = expired.split("/");
				String cvc = null;
				// The month must be 01 to 12.
				int month = Integer.parseInt(mmyy[0]);
				do {
					if (month < 1 || month >12   ){
						notice = "You need enter a valid date";
						break;
					}
					// Two-digit years are taken as 2000 plus the value, so 25 becomes 2025.
					int year = Integer.parseInt(mmyy[1])+2000;
					Calendar c = Calendar.getInstance();
	                int currentyear = c.get(Calendar.YEAR);
	                if ( currentyear>year ){
	                	notice = "You need enter a valid date";
	                	break;
	                }
	                // Calendar.MONTH counts from 0, hence month-1: in June (5) the expiry 05/25 is
	                // rejected because 5>4, while 06/25 passes because the card is valid through
	                // its expiry month.
	                if ( currentyear==year && c.get(Calendar.MONTH)>month-1 ){
	                	notice = "You need enter a valid date";
	                	break;
	                }else{
	                	Card aCard = new Card(cardId, month,year,cvc);
	                	validated = true;
	                	if ( validated ){
	                		// The loading dialog stays up until the Stripe error callback or the
	                		// server handler in updatePayment dismisses it.
	                		Alerts.Loading.show(activity,true,null);
    						new Stripe().createToken(aCard,Constant.getStripePublicKey(),new TokenCallback() {
								@Override
								public void onSuccess(Token token) {
									// Both fields get the token id, and jsonObjectForUpdatePayment
									// sends them as stripe_id and stripe_token.
									AppData.LoginData.stripeID = token.getId();
									AppData.LoginData.stripeToken = token.getId();
									updatePayment(activity, title, cardId, expired, monthlyFee, donationAmount, listener);
								}
								@Override
								public void onError(Exception error) {
									Alerts.Loading.dismiss();
									KeepRedeempDialog.showAlertDialog(activity,title,error.getLocalizedMessage(),null);
								}
							});
	                	}else{
	                		KeepRedeempDialog.showAlertDialog(activity,title,"You did not enter a valid card.",null);
	                		validated = false;
	                	}
	                	return validated;
	                }
				} while (false);
				// Reached only after a break in the month or year checks, so notice is set here.
				KeepRedeempDialog.showAlertDialog(activity,title,notice,null);
				validated = false;
			}
		}
		return validated;
	}
	
	/**
	 * Posts the update_payment body; the handler does nothing if the user cancelled the loading
	 * dialog, otherwise it dismisses it and reports failures through alerts.
	 */
	private static void updatePayment(final Activity activity,final  String title,
		final String cardId,final String expired,final double monthlyFee,
		final double donationAmount,final UpdateCallbackListener listener){
		HttpTask.HttpTaskHandler taskHandler = new HttpTask.HttpTaskHandler() {
			@Override
			public void taskFailed(int statusCode, String error) {
				if ( !Alerts.Loading.isCancel() ){
					Alerts.Loading.dismiss();
					String errorString = "Register step update payment failed -->error is null";
					if ( error!=null ){
						errorString = error;
					}
					KeepRedeempDialog.showAlertDialog(activity,title, errorString, null);
				}
			}
			@Override
			public void taskCompletedSuccessful(int statusCode, String result) {
				if ( !Alerts.Loading.isCancel() ){
					Alerts.Loading.dismiss();
					try {
						// A null result, a non-empty error field and success are told apart here;
						// JSON or date parse exceptions are only printed, so no message follows
						// the closed dialog.
						UserAndAppInfo userAndAppInfo= UserAndAppInfo.parseJSONUser(result);
						if (  userAndAppInfo==null ){
							KeepRedeempDialog.showAlertDialog(activity,title, "Update failed. Payment Info is null", null);
						}else if ( !TextUtils.isEmpty(userAndAppInfo.error) ){
							KeepRedeempDialog.showAlertDialog(activity,title, userAndAppInfo.error, null);
						}else {
							if ( listener!=null ){
								listener.onCallbackSuccess(userAndAppInfo);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
		};
		try {
			// If building the body throws JSONException, no request is sent.
			ApiHelper.getInstance().apiPostConnect(activity, "/api/v1/app/registrations/update_payment", taskHandler,
				jsonObjectForUpdatePayment(monthlyFee,donationAmount));
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}
	/**
	 * Always two decimals: 12.5 gives 12.50 and 3 gives 3.00.
	 */
	public static String formatDoubleNum(double num){
		DecimalFormat fmt = new DecimalFormat("0.00");
		return fmt.format(num);
	}
	/**
	 * Returns 0 for null, empty or non-numeric text, so a caller cannot tell a real 0 from bad
	 * input.
	 */
	public static double parseDouble(String value){
		double d = 0;
		if ( !TextUtils.isEmpty(value) ){
			try {
				d = Double.parseDouble(value);
			} catch (NumberFormatException e) {
			}
		}
		return d;
	}
	/**
	 * Returns false without attaching anything when the field is null.
	 */
	public static boolean registerWatchForExpiredEditText(final EditText expiredEditText){
		boolean success = false;
		if ( expiredEditText == null ){
		}else{
			expiredEditText.addTextChangedListener(new TextWatcher() {
	        	@Override
	        	public void onTextChanged(CharSequence s, int start,int before, int count) {}
	        	@Override
	        	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    			@Override
    			public void afterTextChanged(Editable s) { 
    				if ( s==null || s.toString()==null ){ return ; }
    				String value = s.toString();
    				int len = value.length();
    				// At length 3 a trailing slash is dropped (typing or backspacing to 12/ leaves
    				// 12), otherwise one is inserted before the third digit, so 123 becomes 12/3;
    				// setText re-enters this method, but the new text is no longer three
    				// characters, so it does not loop.
    				if ( len==3 ){
    					if ( value.endsWith("/") ){
    						value = value.substring( 0,value.length()-1 );
    						expiredEditText.setText(value );
    					}else{
    						value = value.substring( 0,value.length()-1 )+"/"+value.charAt(value.length()-1);
    						expiredEditText.setText(value );
    					}
    				}else if ( value.length()>5 ){
						// Anything past five characters is cut so the field holds at most MM/YY.
						expiredEditText.setText(value.substring(0,5));
					}
					// Moves the cursor to the end after every pass so further typing appends.
					expiredEditText.setSelection(expiredEditText.getEditableText().toString().length());
    			}
	        });
			success = true;
		}
		return success;
	}
}

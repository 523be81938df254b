/*
 * Sets up process-wide state when the app starts and offers static helpers that rely on it.
 * onCreate works out the app name from the package, picks production or staging from the version
 * name, keeps the application context and a shared ImageLoader in static fields, restores any
 * saved user and settings from shared preferences into AppData, and stores the current location
 * when one is available. Every helper that reads sContext or imageLoader needs onCreate to have
 * run first. Toast text goes through a static Handler that reuses one Toast. The other helpers
 * validate form input, format and parse dates, show or hide the soft keyboard, save bitmaps, and
 * send the user elsewhere on inactive-account or invalid-token errors.
 */
package com.app.ondemand;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.app.ondemand.api.Constant;
import com.app.ondemand.api.MobileAppSetting;
import com.app.ondemand.api.UserAndAppInfo;
import com.app.ondemand.lazylist.ImageLoader;
import com.app.ondemand.utils.Alerts;
import com.app.ondemand.utils.GeoLocation;
import com.app.ondemand.utils.PrefUtils;
import com.app.ondemand.utils.SkinUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

public class BaseApplication extends Application {

	/**
	 * Null until onCreate assigns it, so any validator or toast call made before then fails.
	 */
	private static Context sContext;
	private static String APP_NAME = null;
	private static final String LOG_TAG = "BaseApplication";
	/**
	 * Shared by all the display helpers below; created once in onCreate.
	 */
	public static ImageLoader imageLoader;

	public void onCreate() {
		super.onCreate();
		// parseAppName and parseEnvironment use this instance directly, so they can run before
		// sContext is set. checkLoggedIn and parseSettingInfo read sContext, so they must come
		// after the assignment below.
		parseAppName();
		parseEnvironment();
		sContext = getApplicationContext();
		imageLoader = new ImageLoader(sContext);
		// App logged in?
		checkLoggedIn();
		parseSettingInfo();
		Location currentLocation = GeoLocation.getInstance(sContext).updateLocation();
		if (currentLocation != null) {
			AppData.LoginData.setLatLong(currentLocation.getLatitude(), currentLocation.getLongitude());
		}
	}

	/**
	 * Returns true whenever a non-empty user JSON is stored, even if parsing it throws; the
	 * exception is only printed. onCreate ignores the result.
	 */
	private boolean checkLoggedIn() {
		boolean bLogin = false;
		String jsonUser = PrefUtils.getStringSharedPref(sContext, AppData.PREF_USER, null);
		if (TextUtils.isEmpty(jsonUser)) {
			bLogin = false;
		} else {
			try {
				AppData.LoginData.setLoggedData(UserAndAppInfo.parseJSONUser(jsonUser));
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			bLogin = true;
		}

		return bLogin;
	}

	private void parseAppName() {
		String appPkg = getApplicationContext().getPackageName();
		// Only the exact package name gets the fixed name. Any other package uses its last dot
		// segment, e.g. "com.example.shop" gives "shop"; a name with no dot gives lastIndexOf of
		// -1, so the whole name is used.
		if (appPkg.compareTo("com.app.ondemand") == 0) {
			APP_NAME = "az_oilguide";
		} else {
			APP_NAME = appPkg.substring(appPkg.lastIndexOf(".") + 1, appPkg.length());
		}

		Log.d(LOG_TAG, "App name:" + APP_NAME);
		Constant.APP_NAME = APP_NAME;
	}

	// A version name ending in a digit selects production, anything else staging
	private void parseEnvironment() {
		PackageInfo pInfo;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String version = pInfo.versionName;
			// The regex must match the whole version string: "2.1.3" gives target 1 and
			// "2.1.3-beta" gives target 0. If the package lookup throws, both Constant values stay
			// as they were.
			if (version.matches(".*\\d$")) {
				Constant.TARGET_TYPE = 1;
				Constant.BASE_URL = "https://api.example";
			} else {
				Constant.TARGET_TYPE = 0;
				Constant.BASE_URL = "https://staging.api.example";
			}
			Log.d(LOG_TAG, "Target Type: " + Constant.TARGET_TYPE);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns false when no settings are stored or parsing yields null, and then skips the skin
	 * setup. Otherwise it returns true, even if parsing threw.
	 */
	private boolean parseSettingInfo() {
		boolean bReturn = false;
		String jsonSetting = PrefUtils.getStringSharedPref(sContext, AppData.PREF_SETTING, null);
		if (!TextUtils.isEmpty(jsonSetting)) {
			try {
				AppData.SETTINGS = MobileAppSetting.parseStrJSONMobileAppSetting(jsonSetting);
				if (AppData.SETTINGS == null) {
					return bReturn;
				}
				SkinUtils.initialSettingBtnSkin(AppData.SETTINGS.mobile_setting.brand_color,
						AppData.SETTINGS.mobile_setting.text_color);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			bReturn = true;
		}
		return bReturn;
	}

	private static final int MSG_SHOW_APPLICATION_TOAST = 1000;
	private static Toast mAppToast;
	/**
	 * Each message is handled on the looper this Handler was bound to when the class was loaded,
	 * so makeToastMsg hands the text over instead of touching the Toast itself.
	 */
	private static Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_APPLICATION_TOAST: {
				// The first message creates the Toast. Later ones swap in new text on the same
				// instance, so a new message replaces the one on screen instead of queuing behind
				// it. A null obj shows as "null".
				if (mAppToast == null) {
					mAppToast = Toast.makeText(sContext, String.valueOf(msg.obj), Toast.LENGTH_SHORT);
					mAppToast.show();
				} else {
					mAppToast.setText(String.valueOf(msg.obj));
					mAppToast.show();
				}
				break;
			}
			}
		}
	};

	public static Handler getBaseHandler() {
		return mHandler;
	}

	public static Context getContext() {
		return sContext;
	}

	public static void displayPhoto(String photo, ImageView imgPhoto) {

		imageLoader.DisplayImage(photo, imgPhoto, true, false);
	}

	public static void displayImage(String photo, ImageView imgPhoto) {

		imageLoader.DisplayImage(photo, imgPhoto);
	}

	public static void displayImage(String photo, ImageView imgPhoto, boolean isFailedBm) {
		imageLoader.DisplayImage(photo, imgPhoto, isFailedBm, false);
	}

	public static void displayBannerImage(String photo, ImageView imgPhoto, boolean isPhothThumb) {
		imageLoader.DisplayBannerImage(photo, imgPhoto, isPhothThumb);
	}

	public static void displayFadeInOutImage(String photo, ImageView imgPhoto, boolean isPhothThumb) {
		imageLoader.DisplayFadeInOutImage(photo, imgPhoto, isPhothThumb);
	}

	public static void makeToastMsg(String tmpMsg) {
		Message msg = mHandler.obtainMessage(MSG_SHOW_APPLICATION_TOAST, tmpMsg);
		mHandler.sendMessage(msg);
	}

	/**
	 * The validators share one contract: null means the input is valid, and otherwise the message
	 * for the first failed check is returned.
	 */
	public static String emailError(String email) {
		if (TextUtils.isEmpty(email)) {
			return sContext.getString(R.string.error_empty_email);
		} else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
			return sContext.getString(R.string.error_invalid_email);
		}
		return null;
	}

	public static String passwordError(String password) {
		if (TextUtils.isEmpty(password)) {
			return sContext.getString(R.string.error_empty_password);
		} else if (password.length() < 6) {
			return sContext.getString(R.string.error_short_password);
		}
		return null;
	}

	/**
	 * Applies the same empty and length rules with its own messages. Whether the two passwords are
	 * equal is checked separately by passwordsMatch.
	 */
	public static String confirmPasswordError(String password) {
		if (TextUtils.isEmpty(password)) {
			return sContext.getString(R.string.error_empty_confirm_password);
		} else if (password.length() < 6) {
			return sContext.getString(R.string.error_short_confirm_password);
		}
		return null;
	}

	public static String nameError(String name) {
		if (TextUtils.isEmpty(name)) {
			return sContext.getString(R.string.error_empty_name);
		}
		return null;
	}

	public static String zipError(String zip) {
		if (TextUtils.isEmpty(zip)) {
			return sContext.getString(R.string.error_empty_zip);
		}
		return null;
	}

	public static String bornError(String born) {
		if (TextUtils.isEmpty(born)) {
			return sContext.getString(R.string.error_empty_born);
		}
		return null;
	}

	public static String referredError(String referred) {
		if (TextUtils.isEmpty(referred)) {
			return sContext.getString(R.string.error_empty_referred);
		}
		return null;
	}

	public static String phoneError(String phone) {
		if (TextUtils.isEmpty(phone)) {
			return sContext.getString(R.string.error_empty_phone);
		} else if (!Patterns.PHONE.matcher(phone).matches()) {
			return sContext.getString(R.string.error_invalid_phone);
		}
		return null;
	}

	public static String passwordsMatch(String p1, String p2) {
		if (!p1.equals(p2)) {
			return sContext.getString(R.string.error_password_not_match);
		}
		return null;
	}

	/**
	 * Uses the default locale and time zone, so the month abbreviation and the day can vary by
	 * device, e.g. "05 Mar 2027" in English.
	 */
	public static String dateToString(long datetime) {
		Date date = new Date(datetime);
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
		return dateFormat.format(date);
	}

	public static String dateToString(Date datetime) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
		return dateFormat.format(datetime);
	}

	public static String strDateToString(String datetime) {
		// Reparses text written in Constant.DATE_FORMAT into "dd MMM yyyy". If parsing fails, the
		// input comes back unchanged.
		SimpleDateFormat format = new SimpleDateFormat(Constant.DATE_FORMAT);
		Date newDate;
		try {
			newDate = format.parse(datetime);
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy");
			return dateFormat.format(newDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return datetime;
	}

	public static String dateToNumericString(Date datetime) {
		if (datetime == null) {
			return "";
		}

		// Day, month and year, e.g. "05-03-2027".
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		return dateFormat.format(datetime);
	}

	public static String dateTimeToString(Date datetime) {
		if (datetime == null) {
			return "";
		}

		// Both formats are pinned to Locale.US and the time is 24-hour, e.g. "03-05-2027 at
		// 14:30".
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
		return dateFormat.format(datetime) + " at " + timeFormat.format(datetime);
	}

	public static Date parseDate(SimpleDateFormat sf, String dateStr) {
		// The literal text "null", in any case, counts as missing, like an empty string. A parse
		// failure is logged and also gives null.
		if (TextUtils.isEmpty(dateStr) || dateStr.equalsIgnoreCase("null") || sf == null) {
			return null;
		}

		Date rValDate = null;
		try {
			rValDate = sf.parse(dateStr);
		} catch (ParseException e) {
			Log.e("parseDate", "Parse Date error !!!");
		}

		return rValDate;

	}

	public static void hideKeyboard(Activity activity, View viewToken) {
		if (activity == null || viewToken == null) {
			return;
		}

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(viewToken.getWindowToken(), 0);
		// Setting the window's soft-input mode as well keeps the keyboard hidden when the window
		// gets focus again, not just for this one call.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public static void showKeyboard(Activity activity, View viewToken) {
		if (activity == null || viewToken == null) {
			return;
		}

		InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(viewToken, 0);
		// The window mode keeps the keyboard showing on later focus changes too.
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * Writes a full-quality JPEG into a folder named after the package under the external storage
	 * root, replacing any file with the same name. mkdir creates only that one level. A null
	 * bitmap still creates the folder but writes nothing.
	 */
	public static void saveToStorage(String fileName, Bitmap bitmap) {
		String strpath = Environment.getExternalStorageDirectory().toString();

		String dirName = sContext.getPackageName();
		File dir = new File(strpath + "/" + dirName);

		if (!dir.exists()) {
			dir.mkdir();
		}

		if (bitmap != null) {
			File myImage = new File(dir, fileName);
			FileOutputStream out;
			try {
				out = new FileOutputStream(myImage);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Always dismisses the loading dialog. A non-null context then opens the payment-update screen
	 * with comeFrom passed as its COME_FROM extra, which decides what its buttons do.
	 */
	public static void handleInActiveError(Context context, int comeFrom)
	{
		Alerts.Loading.dismiss();
		if(context != null)
		{
			Intent intentSetting = new Intent(BaseApplication.getContext(), CheckUpdatePaymentActivity.class);
			intentSetting.putExtra(CheckUpdatePaymentActivity.COME_FROM, comeFrom);
			context.startActivity(intentSetting);
		}
	}
	
	public static void handleTokenInvalidError(Activity context)
	{
		Alerts.Loading.dismiss();
		if(context != null)
		{
			// Finishes the calling activity first, then starts the login screen from it, so the
			// login screen replaces it in the back stack.
			context.finish();
			Intent intent = new Intent(BaseApplication.getContext(), LoginActivity.class);
			context.startActivity(intent);

		}
	}
}

/*
 * Applies app branding from the shared AppData.SETTINGS.mobile_setting to views. Images such as
 * the logo and screen background go through BaseApplication.displayImage, and text and bar colours
 * are derived from the brand colours. Most setters return early when the settings or
 * mobile_setting are null. Button styling keeps static state: initialSettingBtnSkin stores the
 * colours that setBackgroundBtn reads later, and getBackground sizes its drawables with
 * DisplayUtils.
 */
package com.app.ondemand.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ondemand.AppData;
import com.app.ondemand.BaseApplication;
import com.app.ondemand.api.MobileAppSetting;

public class SkinUtils {
	/**
	 * Does nothing when the settings are missing or app_logo is null or empty. The found view is
	 * cast straight to ImageView, so screenView must be the id of an ImageView.
	 */
	public static void setLogoBackground(Activity context, int screenView) {
		if (AppData.SETTINGS == null || AppData.SETTINGS.mobile_setting == null) {
			return;
		}
		MobileAppSetting.MobileSetting mbSetting = AppData.SETTINGS.mobile_setting;
		if (TextUtils.isEmpty(mbSetting.app_logo)) {
			return;
		}
		ImageView ivBg = (ImageView) context.findViewById(screenView);
		BaseApplication.displayImage(mbSetting.app_logo, ivBg, false);
	}

	/**
	 * Follows the same early returns as the logo setter, but checks app_bg_image and takes the
	 * ImageView directly.
	 */
	public static void setScreenBackground(ImageView screenView) {
		if (AppData.SETTINGS == null
				|| AppData.SETTINGS.mobile_setting == null) {
			return;
		} else {
			MobileAppSetting.MobileSetting mbSetting = AppData.SETTINGS.mobile_setting;
			if (TextUtils.isEmpty(mbSetting.app_bg_image)) {
				return;
			} else {
				BaseApplication.displayImage(mbSetting.app_bg_image, screenView,false);
			}
		}
	}
	
	public static void setTextBrandColor(TextView view) {
		if (AppData.SETTINGS == null || AppData.SETTINGS.mobile_setting == null) {
			return;
		}
		MobileAppSetting.MobileSetting mbSetting = AppData.SETTINGS.mobile_setting;
		// The brand colour is darkened by 10 per channel and made fully opaque before use.
		int changeColor = getSystemColor(mbSetting.brand_color,255,-10);//设置的颜色
		view.setTextColor(changeColor);
	}

	/**
	 * Shifts each RGB channel by dark and sets alpha, e.g. 0x80A0C0 with dark -10 gives
	 * 0xFF7696B6; each channel is kept within 0..255.
	 */
	private static int getSystemColor(int color,int alpha,int dark){
		//argb:255,-10
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		return Color.argb(alpha,channel(red + dark), channel(green + dark),channel(blue + dark));
	}
	/**
	 * Clamping keeps Color.argb in range, e.g. a channel of 5 shifted by -10 gives -5, which
	 * becomes 0.
	 */
	private static int channel(int value){
		return Math.max(0, Math.min(255, value));
	}
	/**
	 * Unlike the settings-based setters, the colour comes from the caller, so this works even
	 * before the settings are loaded.
	 */
	public static void setScrollingTextColor(TextView view,int color) {
		if (view == null) {
			return;
		}
		int changeColor = getSystemColor(color,255,-10);//设置的颜色
		view.setTextColor(changeColor);
	}
	/**
	 * This is the Button overload, with the same null guard and the same darkening.
	 */
	public static void setScrollingTextColor(Button view,int color) {
		if (view == null) {
			return;
		}
		int changeColor = getSystemColor(color,255,-10);//设置的颜色
		view.setTextColor(changeColor);
	}
	
	public static void setBannerBackground(View bannerView) {
		if (AppData.SETTINGS == null || AppData.SETTINGS.mobile_setting == null) {
			return;
		}
		MobileAppSetting.MobileSetting mbSetting = AppData.SETTINGS.mobile_setting;
		if(bannerView != null){
            // The banner's RGB is kept and its alpha is replaced by 0xe9 (233 of 255), so any
            // alpha in banner_bg_color is dropped.
            int lightColor = Color.argb(0xe9,
                    Color.red(mbSetting.banner_bg_color),
                    Color.green(mbSetting.banner_bg_color),
                    Color.blue(mbSetting.banner_bg_color));
            bannerView.setBackgroundColor(lightColor);
        }
	}
	
	/**
	 * The root gets background_color unchanged, and the title bar gets brand_color at alpha 0xe9.
	 * Either view may be null and is then skipped.
	 */
	public static void setScreenBgAndBrandBarBg(View rootView, View titleView) {
		if (AppData.SETTINGS == null || AppData.SETTINGS.mobile_setting == null) {
			return;
		}
		MobileAppSetting.MobileSetting mbSetting = AppData.SETTINGS.mobile_setting;
		if(rootView != null){
            rootView.setBackgroundColor(mbSetting.background_color);
        }
        if(titleView != null){
            int lightColor = Color.argb(0xe9,
                    Color.red(mbSetting.brand_color),
                    Color.green(mbSetting.brand_color),
                    Color.blue(mbSetting.brand_color));
            titleView.setBackgroundColor(lightColor);
        }
	}
	
	
	/**
	 * Colours of the default and pressed looks; each styled button gets drawables of its own in
	 * them, since a drawable keeps the bounds of one view only.
	 */
	private static int mDefaultColor = 0xFFF4AC26;
	private static int mOnFocusColor = 0x77F4AC26;
	
	/**
	 * Builds a rounded rectangle with a 3dp shadow offset and a 7dp corner radius, both converted
	 * to pixels from the application context. The default look uses a gradient fill and the
	 * pressed look a flat one.
	 */
	private static Drawable getBackground(int color,boolean isGradient) {
		final Context context = BaseApplication.getContext();
		RoundRectOpaqueWithShadowDrawable drawable = new RoundRectOpaqueWithShadowDrawable();
		drawable.setShadowOffset(DisplayUtils.getActualSize(context, 3));	
		drawable.setRadius(DisplayUtils.getActualSize(context, 7));
		if(isGradient) {
			drawable.setFillGradientColor(color);
		} else {
			drawable.setFillColor(color);
		}
		return drawable;
	}
	
	private static int mBtnTextColor = Color.WHITE;
	/**
	 * Replaces both button colours; buttons already styled keep the old ones, so call this before
	 * setBackgroundBtn.
	 */
	public static void initialSettingBtnSkin(int color, int btnTextColor) {
		// For example, color 0xFF80A0C0 gives a default of 0xFF7696B6 and a pressed colour of
		// 0x8080A0C0, which keeps the RGB undarkened at alpha 128.
		int dark = -10;
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		int changeColor = getSystemColor(color, 255, dark);

		mDefaultColor = changeColor;
		mOnFocusColor = Color.argb(128, red, green, blue);
		mBtnTextColor = btnTextColor;
	}
	
	public static void setBackgroundBtn(Activity context,int viewId) {
		// The id must name a Button, because of this cast.
		Button button = (Button) context.findViewById(viewId);
		setBackgroundBtn(button);
	}

	/**
	 * Every button owns its two drawables, built in the current colours.
	 */
	public static void setBackgroundBtn(Button button) {
		final Drawable defaultDrawable = getBackground(mDefaultColor,true);
		final Drawable onFocusDrawable = getBackground(mOnFocusColor,false);
		button.setTextColor(mBtnTextColor);
		// The listener returns false, so the button still gets the event and its click handling
		// still runs.
		button.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// pressed look on touch down / hover enter, default look when the touch or hover ends or is cancelled
				if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_HOVER_ENTER)	 {
					v.invalidateDrawable(onFocusDrawable);
					v.setBackgroundDrawable(onFocusDrawable);
				} else if((event.getAction() == MotionEvent.ACTION_OUTSIDE) || (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) || (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) || (event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL) ) {
					v.invalidateDrawable(defaultDrawable);
					v.setBackgroundDrawable(defaultDrawable);

				}
				return false;
			}
					
		});
		// The default look is set before any touch occurs.
		button.invalidateDrawable(defaultDrawable);
		button.setBackgroundDrawable(defaultDrawable);
	}
	

	public static class DisplayUtils { 
        /**
         * A value of -1 means the density has not been read yet. After the first positive read,
         * the value is reused for every later call.
         */
        private volatile static float density = -1.0f; 
        
        private static float getDensity(Context context) {
        	 return (density > 0) ? density : (density = context.getResources().getDisplayMetrics().density);        
        }
        public static int getActualSize(Context context, int dp) {
            // Adding 0.5 before truncation rounds to the nearest pixel, e.g. 7dp at density 1.5
            // gives 10.5 + 0.5 = 11.
            return (int) (0.5f + dp * getDensity(context));
        }
    }
}

/*
 * Stand-in for the SlidingMenu library, which no package registry serves: a small working
 * replacement with only the members this app calls. The menu (behind view) lies under the content
 * (above view); toggle() moves the content aside by the behind width to show the menu, with a
 * shadow at the content's edge, or moves it back to hide the menu. The slide animation, the fade
 * and swipe-to-open of the library are not reproduced.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    private final FrameLayout mBehind;
    private final FrameLayout mAbove;
    private final View mShadow;
    private int mBehindWidth;
    private boolean mMenuShowing = false;

    public SlidingMenu(Context context) {
        super(context);
        mBehind = new FrameLayout(context);
        mAbove = new FrameLayout(context);
        mShadow = new View(context);
        mBehind.setVisibility(View.GONE);
        mShadow.setVisibility(View.GONE);
        addView(mBehind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mAbove, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mShadow, new LayoutParams(0, LayoutParams.MATCH_PARENT));
    }

    public void setShadowWidthRes(int resId) {
        mShadow.getLayoutParams().width = getResources().getDimensionPixelSize(resId);
        mShadow.requestLayout();
    }

    public void setShadowDrawable(int resId) {
        mShadow.setBackgroundResource(resId);
    }

    public void setBehindWidth(int width) {
        mBehindWidth = width;
        mBehind.getLayoutParams().width = width;
        mBehind.requestLayout();
    }

    public void setFadeDegree(float fadeDegree) {
        // The menu shows without a slide, so there is nothing to fade.
    }

    public void setTouchModeAbove(int touchMode) {
        // The menu opens through toggle() only.
    }

    public void toggle() {
        mMenuShowing = !mMenuShowing;
        mBehind.setVisibility(mMenuShowing ? View.VISIBLE : View.GONE);
        mShadow.setVisibility(mMenuShowing ? View.VISIBLE : View.GONE);
        mAbove.setTranslationX(mMenuShowing ? mBehindWidth : 0);
        mShadow.setTranslationX(mBehindWidth - mShadow.getLayoutParams().width);
    }

    public void setContent(View view) {
        setChild(mAbove, view);
    }

    public void setMenu(View view) {
        setChild(mBehind, view);
    }

    private static void setChild(ViewGroup parent, View view) {
        parent.removeAllViews();
        parent.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }
}

/*
 * Runs the main signed-in screen: a SearchFragment in the content frame, with a LeftMenuFragment
 * in a sliding menu behind it. Menu picks reach onSettingSelected. That method either pushes an
 * account screen onto the back stack, or pops back to the search fragment and points currView at
 * the search, collection or past-redemption view. The activity also rotates settings-driven banner
 * images and footer texts through self-reposting timers, which share the activeBanner and
 * activeScrolling indexes. It holds the suggestion list, its reload flag and the detail-mode flag
 * behind public getters and setters.
 */
package com.app.ondemand;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.app.ondemand.api.MobileAppSetting;
import com.app.ondemand.utils.SkinUtils;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;

/**
 * Hosts the search content fragment above a left sliding menu; menu actions ACCOUNT_INFO to
 * PAST_REDEMPT arrive through onSettingSelected and choose which of the three result views is
 * current.
 */
public class SearchSlidingFragmentActivity extends SlidingFragmentActivity implements LeftMenuFragment.OnSettingItemListener {

    private static final String LOG_TAG = SearchSlidingFragmentActivity.class.getSimpleName();
    /**
     * Points at one of the three views below; onSettingSelected and resetCollection choose which
     * one.
     */
    public SearchResultView currView;
    public SearchResultView searchView;
    public SearchResultView pastRedeempView;
    public SearchResultView yourCollectionView;
    /**
     * Activity instance and control variables
     */
    private SearchFragment mContent;
    /**
     * Starts empty, not null. setSuggestions stores the caller's list itself, so later
     * addSuggestion calls change that list, and after a null is passed there addSuggestion throws.
     */
    private ArrayList<String> suggestionsAll = new ArrayList<String>();
    /**
     * Starts true; only setDetailMode changes it.
     */
    private boolean isViewDetail = true;
    /**
     * Index into banner_images, shared by initBannerSettingAPI and the top-banner timer; starting
     * at -1 makes the first increment pick item 0.
     */
    private int activeBanner = -1;
    /**
     * Index into banner_texts, advanced by initBannerFooterTextSettingAPI and by both timers; like
     * activeBanner it starts at -1, so the first pick is item 0.
     */
    private int activeScrolling = -1;
    /**
     * Starts true, so the first isReloadSuggestion call asks for a reload even when suggestions
     * are present.
     */
    private boolean LOAD_SUGESSION = true;
    /**
     * Action id of the selected menu entry; starts at SEARCH, the search view, and resetCollection
     * sets it back to SEARCH.
     */
    public int currentSelected = AppData.SEARCH;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics dm = getApplication().getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        int iconSize = getApplication().getResources().getDimensionPixelSize(R.dimen.icon_size);
        // set the Above View
        mContent = new SearchFragment();

        // Customize the SlidingMenu
        SlidingMenu sm = getSlidingMenu();
        sm.setShadowWidthRes(R.dimen.shadow_width);
        sm.setShadowDrawable(R.drawable.shadow);
        // The menu is the screen width less one icon, e.g. a 1080 px screen with a 96 px icon
        // gives a 984 px menu, leaving an icon-wide strip of the search screen showing when it is
        // open.
        sm.setBehindWidth(width - iconSize);
        sm.setFadeDegree(0.35f);
        sm.setTouchModeAbove(1);

        // set the Above View
        setContentView(R.layout.content_frame);
        // The fragment goes in only after setContentView, since the replace needs content_frame to
        // exist in the layout; the behind view below follows the same order.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, mContent).commit();

        // set the Behind View
        Fragment mFrag = new LeftMenuFragment();

        setBehindContentView(R.layout.setting_frame);
        getSupportFragmentManager().beginTransaction().replace(R.id.setting_frame, mFrag).commit();

        // The action bar is hidden only when the activity has one.
        ActionBar actionbar = this.getSupportActionBar();
        if (actionbar != null) {
            actionbar.hide();
        }
    }

    /**
     * Back does nothing on this screen, so an account screen pushed by setContentFragment is left
     * through the menu, which pops it in isActiveSearchFragment.
     */
    @Override
    public void onBackPressed() {
        //no op
    }

    @Override
    public void onSettingSelected(int actionid) {
        // Every action is ignored until onCreate has made mContent; an actionid matching no case
        // changes nothing.
        if (mContent != null) {
            switch (actionid) {
                case AppData.ACCOUNT_INFO:
                    // The menu is closed by LeftMenuFragment after this call.
                    setContentFragment(new AccountInfoFragment());
                    break;
                case AppData.SEARCH:
                    currentSelected = AppData.SEARCH;
                    // mContent is not added while an account screen has replaced it, so the back
                    // stack is popped to bring it back; when it is showing, only its left label is
                    // updated.
                    if (!mContent.isAdded()) {
                        isActiveSearchFragment();
                    } else {
                        mContent.updateLeftLabelState(currentSelected);
                    }
                    currView = searchView;
                    mContent.setCurrentView(AppData.SEARCH);
                    break;
                case AppData.YOUR_COLLECTION:
                    currentSelected = AppData.YOUR_COLLECTION;
                    // These two cases always try the pop. When the back stack is non-empty,
                    // isActiveSearchFragment sets currentSelected from
                    // mContent.getCollectionType(), replacing the value set just above.
                    isActiveSearchFragment();
                    currView = yourCollectionView;
                    mContent.setCurrentView(AppData.YOUR_COLLECTION);
                    break;
                case AppData.PAST_REDEMPT:
                    currentSelected = AppData.PAST_REDEMPT;
                    isActiveSearchFragment();
                    currView = pastRedeempView;
                    mContent.setCurrentView(AppData.PAST_REDEMPT);
                    break;
            }
        }
    }

    /**
     * Puts both collection views back to MODE_DETAIL and the search view to MODE_INIT, then selects
     * search again; all three views must already be set or this throws.
     */
    public void resetCollection() {
        yourCollectionView.mode = SearchFragment.MODE_DETAIL;
        yourCollectionView.resetView();
        pastRedeempView.mode = SearchFragment.MODE_DETAIL;
        pastRedeempView.resetView();
        // The search view only has its mode changed; unlike the other two views, resetView is not
        // called on it.
        searchView.mode = SearchFragment.MODE_INIT;

        // Selection goes back to search without touching the back stack or mContent's current
        // view.
        currentSelected = AppData.SEARCH;
        currView = searchView;
    }

    /**
     * Takes a View visibility constant such as View.VISIBLE or View.GONE and applies it to all
     * three views, which must be set or this throws.
     */
    public void setCollectionVisibility(int visible) {
        searchView.setVisibility(visible);
        pastRedeempView.setVisibility(visible);
        yourCollectionView.setVisibility(visible);
    }

    /**
     * Returns true when the back stack is empty, meaning the search fragment is already showing.
     * Otherwise it pops the top entry, such as an account screen from setContentFragment, and
     * returns false. popBackStack is queued rather than run at once, so mContent may not be back
     * yet when this returns.
     */
    public boolean isActiveSearchFragment() {
        boolean isActiveSearchFragment = true;

        FragmentManager frgMgr = getSupportFragmentManager();
        if (frgMgr.getBackStackEntryCount() > 0) {
            isActiveSearchFragment = false;
            currentSelected = mContent.getCollectionType();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            getSupportFragmentManager().popBackStack();
            transaction.commit();
        }
        return isActiveSearchFragment;
    }

    /**
     * Swaps the given fragment into content_frame on the back stack, so mContent is detached and
     * isActiveSearchFragment can later pop back to it.
     */
    private void setContentFragment(SherlockFragment frContent) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_frame, frContent);
        transaction.addToBackStack(frContent.getTag());
        transaction.commit();
    }

    /**
     * Needs rootView to hold top_logo and bottom_title. Each call moves one image ahead; with
     * three images, activeBanner goes from -1 to 0, then 1, 2, and wraps to 0. Each call also
     * starts a new 10-second top-banner timer and refreshes the footer without giving it its own
     * timer.
     */
    public void initBannerSettingAPI(ViewGroup rootView) {
        if (AppData.SETTINGS != null) {
            MobileAppSetting.MobileSetting mbSetting = AppData.SETTINGS.mobile_setting;

            if (mbSetting != null) {
                rootView.setBackgroundColor(mbSetting.background_color);
            }
            if (AppData.SETTINGS.banner_images != null && AppData.SETTINGS.banner_images.size() > 0) {
                activeBanner++;
                if (activeBanner >= AppData.SETTINGS.banner_images.size()) {
                    activeBanner = 0;
                }
                MobileAppSetting.MobileTextBanner banner = AppData.SETTINGS.banner_images.get(activeBanner);
                ImageView ivBanner = (ImageView) rootView.findViewById(R.id.top_logo);
                TextView bottomTitle = (TextView) rootView.findViewById(R.id.bottom_title);
                setTopBannerImageView(banner, ivBanner);
                setupTimerForTopBanner(ivBanner, bottomTitle);
            }
            initBannerFooterTextSettingAPI(rootView, false);
        }
    }

    /**
     * Stores the banner url as the view's tag and attaches a browser-opening listener only when
     * click is 0; the image load is handed to BaseApplication.displayBannerImage.
     */
    private void setTopBannerImageView(MobileAppSetting.MobileTextBanner banner, ImageView ivBanner) {
        if (banner != null && ivBanner != null) {
            ivBanner.setTag(banner.url);
            ivBanner.setClickable(true);
            BaseApplication.displayBannerImage(banner.banner_image, ivBanner, false);
            if (banner.click == 0) {
                ivBanner.setOnClickListener(getListener(ivBanner.getTag() != null ? ivBanner.getTag().toString() : null));
            }
        }
    }

    /**
     * Only the tag and click target change here; the footer keeps showing the joined text of all
     * banners from textForBottomBanner.
     */
    private void setBottomScrollingText(MobileAppSetting.MobileTextBanner banner, TextView bottomTitle) {
        if (banner != null && bottomTitle != null) {
            bottomTitle.setTag(banner.url);
            bottomTitle.setClickable(true);
            if (banner.click == 0) {
                bottomTitle.setOnClickListener(getListener(bottomTitle.getTag() != null ? bottomTitle.getTag().toString() : null));
            }
        }
    }

    /**
     * Advances activeScrolling with the same wrap as the banner index, colours the footer from
     * mobile_setting when present, and sets its text and click target. bottom_title must exist or
     * setText throws. With isInsert true it also starts a 15-second text timer;
     * initBannerSettingAPI passes false because its top-banner timer already advances the text.
     */
    public void initBannerFooterTextSettingAPI(ViewGroup rootView, boolean isInsert) {
        if (AppData.SETTINGS != null) {
            MobileAppSetting.MobileSetting mbSetting = AppData.SETTINGS.mobile_setting;

            if (AppData.SETTINGS.banner_texts != null && AppData.SETTINGS.banner_texts.size() > 0) {
                activeScrolling++;
                if (activeScrolling >= AppData.SETTINGS.banner_texts.size()) {
                    activeScrolling = 0;
                }
                MobileAppSetting.MobileTextBanner banner = AppData.SETTINGS.banner_texts.get(activeScrolling);
                TextView bottomTitle = (TextView) rootView.findViewById(R.id.bottom_title);
                if (mbSetting != null) {
                    SkinUtils.setScrollingTextColor(bottomTitle, mbSetting.scrolling_text_color);
                }
                bottomTitle.setText(textForBottomBanner());
                setBottomScrollingText(banner, bottomTitle);
                if (isInsert) {
                    setupTimerForScrollingText(bottomTitle);
                }
            }
        }
    }

    /**
     * The url is fixed when the listener is made. A null or empty url falls back to a built-in
     * default page, and the page is opened with an ACTION_VIEW intent.
     */
    private View.OnClickListener getListener(final String url) {
        View.OnClickListener cb = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String browseUrl = url;
                if (TextUtils.isEmpty(browseUrl)) {
                    browseUrl = "http://banner-default.example/p/usage-guide.html";
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if (intent != null) {
                    intent.setData(Uri.parse(browseUrl));
                    startActivity(intent);
                }
            }
        };
        return cb;
    }

    public SearchFragment getSearchFrament() {
        return mContent;
    }

    public void setSuggestions(ArrayList<String> suggestion) {
        suggestionsAll = suggestion;
    }

    public ArrayList<String> getAllSuggestions() {
        return suggestionsAll;
    }

    public void addSuggestion(String newSugestion) {
        this.suggestionsAll.add(newSugestion);
    }

    /**
     * True when a reload was requested or there is nothing to show, e.g. after
     * setSuggestions(null) or with an empty list, whatever the flag says.
     */
    public boolean isReloadSuggestion() {
        return LOAD_SUGESSION || suggestionsAll == null || suggestionsAll.size() == 0;
    }

    public void setReloadFlag(boolean isReloadFlag) {
        LOAD_SUGESSION = isReloadFlag;
    }

    public void setDetailMode(boolean isDetailMode) {
        this.isViewDetail = isDetailMode;
    }

    public boolean isDetailMode() {
        return isViewDetail;
    }

    /**
     * Every 10 seconds, moves both indexes one step with wrap-around, updates the image and the
     * footer click target, then posts itself again. The cycle repeats for as long as the view runs
     * its posted tasks. A null or empty list is skipped, but its index still counts up.
     */
    private void setupTimerForTopBanner(final ImageView topBanner, final TextView bottomText) {
        topBanner.postDelayed(new Runnable() {
            @Override
            public void run() {
                activeBanner++;
                if (AppData.SETTINGS.banner_images != null && AppData.SETTINGS.banner_images.size() > 0) {
                    if (activeBanner >= AppData.SETTINGS.banner_images.size()) {
                        activeBanner = 0;
                    }
                    MobileAppSetting.MobileTextBanner banner = AppData.SETTINGS.banner_images.get(activeBanner);
                    setTopBannerImageView(banner, topBanner);
                }

                activeScrolling++;
                if (AppData.SETTINGS.banner_texts != null && AppData.SETTINGS.banner_texts.size() > 0) {
                    if (activeScrolling >= AppData.SETTINGS.banner_texts.size()) {
                        activeScrolling = 0;
                    }
                    MobileAppSetting.MobileTextBanner banner = AppData.SETTINGS.banner_texts.get(activeScrolling);
                    setBottomScrollingText(banner, bottomText);
                }

                setupTimerForTopBanner(topBanner, bottomText);
            }
        }, 10000L);
    }

    /**
     * Same cycle as the top-banner timer, but every 15 seconds and for the footer only; it steps
     * the same activeScrolling index as that timer.
     */
    private void setupTimerForScrollingText(final TextView bottomText) {

        bottomText.postDelayed(new Runnable() {
            @Override
            public void run() {
                activeScrolling++;
                if (AppData.SETTINGS.banner_texts != null && AppData.SETTINGS.banner_texts.size() > 0) {
                    if (activeScrolling >= AppData.SETTINGS.banner_texts.size()) {
                        activeScrolling = 0;
                    }
                    MobileAppSetting.MobileTextBanner banner = AppData.SETTINGS.banner_texts.get(activeScrolling);
                    setBottomScrollingText(banner, bottomText);
                }

                setupTimerForScrollingText(bottomText);
            }
        }, 15000L);
    }

    /**
     * Joins every scroll_text, each followed by a run of spaces, e.g. texts A and B give A,
     * spaces, B, spaces. Returns an empty string when the settings or the text list are null.
     */
    private String textForBottomBanner() {
        String result = "";
        if (AppData.SETTINGS == null || AppData.SETTINGS.banner_texts == null) {
            return result;
        }

        for (MobileAppSetting.MobileTextBanner textBanner : AppData.SETTINGS.banner_texts) {
            result += textBanner.scroll_text + "         ";
        }
        return result;
    }
}

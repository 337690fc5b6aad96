/*
 * Shows a swipeable preview of the wallpapers passed in the intent as "vw_list", opening at
 * "selected_pos", with each page a PreviewFragment built from one VWModelContainer. Each open with
 * a non-empty list also advances a counter in preferences so that every fourth preview triggers a
 * full-screen interstitial. A cached ad from AdManager is shown if present; otherwise a new one is
 * requested. On resume a banner is loaded when banners are enabled.
 */
package com.belnenor.wallpapers.ui.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.belnenor.wallpapers.App;
import com.belnenor.wallpapers.R;
import com.belnenor.wallpapers.models.VWModelContainer;
import com.belnenor.wallpapers.ui.views.AdMobWrapperLayout;
import com.motion.core.views.DTextView;

import java.util.ArrayList;

import unnamed.AdManager;
import unnamed.PreviewBaseActivity;
import unnamed.PreviewFragment;
import unnamed.PrefsStore;
import unnamed.ScalePageTransformer;
import androidx.fragment.app.FragmentPagerAdapter;

public final class PreviewActivity extends PreviewBaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview);
        CharSequence title = getString(R.string.app_name);


        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.tv_create);
        TextView tvTitle = (DTextView) findViewById(R.id.tv_title);
        if (title != null) {
            tvTitle.setText(title);
        }

        View btnBack = findViewById(R.id.btn_back);
        btnBack.setVisibility(View.VISIBLE);
        btnBack.setOnClickListener(this);
        ArrayList vwList = getIntent().getParcelableArrayListExtra("vw_list");
        // An empty or missing list closes the screen before the pager is built and before the ad
        // counter is touched, so such opens do not count toward the next ad.
        if (vwList == null || vwList.isEmpty()) {
            finish();
            return;
        }
        int pos = getIntent().getIntExtra("selected_pos", 0);
        ViewPager viewPager = findViewById(R.id.preview_view_pager);
        FragmentManager fm = getSupportFragmentManager();
        PreviewPagerAdapter previewPagerAdapter = new PreviewPagerAdapter(fm, vwList);
        viewPager.setAdapter(previewPagerAdapter);
        // Two pages on each side of the current one stay attached, so nearby pages are ready while
        // swiping.
        viewPager.setOffscreenPageLimit(2);
        viewPager.setCurrentItem(pos);
        // The negative margin pulls neighbouring pages over the current one, and disabling child
        // clipping below lets them draw outside the pager's bounds, so their edges remain visible.
        viewPager.setPageMargin(-getResources().getDimensionPixelSize(R.dimen.preview_page_margin));
        viewPager.setPageTransformer(false, new ScalePageTransformer(0.2F));
        viewPager.setClipChildren(false);

        //每第四次预览展示全屏广告
        AdManager.InterstitialCallback callback = AdManager.InterstitialCallback.callback;
        // Stays true only when the stored count has already reached 3.
        boolean showAd = true;
        if (PrefsStore.getBoolean("setting_key_full_screen_ad_enabled", true)) {
            int shownTimes = 0;
            // A value of another type stored under this key is treated as 0, which restarts the
            // cycle.
            try {
                shownTimes = PrefsStore.getPrefs().getInt("is_fp_ad_time", 0);
            } catch (ClassCastException e) {
            }
            int newTimes = 0;
            // Trace: counts 0, 1 and 2 become 1, 2 and 3 with no ad; at 3 the count is reset to 0
            // and an ad is due, so the fourth preview shows it and the cycle repeats. When the
            // setting is off, the count is left unchanged.
            if (shownTimes < 3) {
                newTimes = shownTimes + 1;
                showAd = false;
            }
            // The new count is saved before any ad is attempted, so a missing ad still resets the
            // cycle.
            PrefsStore.getPrefs().edit().putInt("is_fp_ad_time", newTimes).apply();
            if (showAd) {
                InterstitialAd interstitialAd = AdManager.InterstitialCallback.interstitialAd;
                // A cached ad is shown once and then cleared so it cannot be shown again; if none
                // is cached, a new load is started with the shared callback and this preview shows
                // no ad.
                if (interstitialAd != null) {
                    interstitialAd.show(this);
                    AdManager.InterstitialCallback.interstitialAd = null;
                } else {
                    App app = App.getInstance();
                    InterstitialAd.load(app, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", AdManager.buildAdRequest(), callback);
                }
            }
        }
    }

    @Override
    public void onResume() {

        // bannerLayout is inherited and may be null, so the banner load is skipped when no layout
        // exists.
        if (AdManager.isBannerEnabled()) {
            AdMobWrapperLayout layout = bannerLayout;
            if (layout != null) {
                layout.loadAd();
            }
        }

        super.onResume();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Static, so it holds no reference to the activity; it keeps the list it is given rather than
     * a copy.
     */
    public static final class PreviewPagerAdapter extends FragmentPagerAdapter {


        public final ArrayList<VWModelContainer> mDataList;

        public PreviewPagerAdapter(FragmentManager fm, ArrayList<VWModelContainer> list) {
            super(fm);

            mDataList = list;
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page is treated as changed, so pages are
            // rebuilt when the data is refreshed.
            return POSITION_NONE;
        }

        @Override
        public Fragment getItem(int position) {

            // The list comes from the intent as a raw ArrayList, so each item is cast here, and a
            // non-VWModelContainer item would throw.
            Object container = mDataList.get(position);
            VWModelContainer vwContainer = (VWModelContainer) container;


            Bundle arguments = new Bundle();


            // Passing the model and its position as fragment arguments lets the framework restore
            // them when the fragment is recreated.
            arguments.putParcelable("vw_model", vwContainer);
            arguments.putInt("index", position);
            PreviewFragment fragment = new PreviewFragment();
            fragment.setArguments(arguments);
            return fragment;
        }
    }
}

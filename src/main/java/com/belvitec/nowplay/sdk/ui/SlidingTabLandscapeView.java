/*
 * Vertical, scrollable tab bar that mirrors a ViewPager: each adapter page becomes a tab with an
 * icon above a bold title, added to a SlidingTabLandscapeStrip held by this ScrollView.
 * setViewPager clears the strip, installs InternalViewPagerListener on the pager and builds the
 * tabs, so the pager must already have its ContentsPagerAdapter. Pager scroll events move the
 * strip's indicator and scroll this view vertically to the current tab, and page selection
 * recolors every tab and swaps its icon. A tab click sets the pager's current item, which then
 * drives the listener. Tab 0 uses the mission drawables and every later tab uses the coupon
 * drawables, when those drawables exist.
 */
package com.belvitec.nowplay.sdk.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.belvitec.nowplay.sdk.NowplayCustomConfig;

public class SlidingTabLandscapeView extends ScrollView {

    /**
     * Allows complete control over the colors drawn in the tab layout.
     */
    public interface TabColorizer {

        /**
         * @return return the color of the indicator used when {@code position} is selected.
         */
        int getIndicatorColor(int position);

        /**
         * @return return the color of the divider drawn to the right of {@code position}.
         */
        int getDividerColor(int position);

    }

    /**
     * Converted to pixels once in the constructor as mTitleOffset; scrollToTab keeps this much
     * room above a tab that is not the first.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    private static final int TAB_VIEW_PADDING_DIPS = 10;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;
    private static final int TAB_VIEW_TEXT_ICON_SIZE_SP = 27;
    private static final int TAB_VIEW_TOP_PADDING_DIPS = 5;
    private static final int TAB_ICON_VIEW_TOP_PADDING_DIPS = 8;

    private static final int TAB_VIEW_MIN_WIDTH = 100;
    private static final int TAB_VIEW_MIN_HEIGHT = 60;

    /**
     * These are static, so a nonzero NowplayCustomConfig color applied in any instance's
     * constructor replaces the color for every instance.
     */
    private static int DEFAULT_COLOR = 0xFFAE84FF;
    private static int SELECTED_COLOR = 0xFFFFFFFF;

    private int mTitleOffset;

    private final SlidingTabLandscapeStrip mTabStrip;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    /**
     * Looked up by name in the host app's package; getIdentifier returns 0 for a missing drawable,
     * and the > 0 checks then skip setting that icon.
     */
    private int missionMenuNormalId = 0;
    private int couponMenuNormalId = 0;
    private int missionMenuSelectedId = 0;
    private int couponMenuSelectedId = 0;

    public SlidingTabLandscapeView(Context context) {
        this(context, null);
    }

    public SlidingTabLandscapeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLandscapeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        if(NowplayCustomConfig.CUSTOM_TEXT_DEFAULT_COLOR != 0) DEFAULT_COLOR = NowplayCustomConfig.CUSTOM_TEXT_DEFAULT_COLOR;
        if(NowplayCustomConfig.CUSTOM_TEXT_SELECTED_COLOR != 0) SELECTED_COLOR = NowplayCustomConfig.CUSTOM_TEXT_SELECTED_COLOR;

        //icon id
        missionMenuNormalId =  context.getResources().getIdentifier("nowplay_mission_normal", "drawable", context.getPackageName());
        couponMenuNormalId =  context.getResources().getIdentifier("nowplay_coupon_normal", "drawable", context.getPackageName());
        missionMenuSelectedId =  context.getResources().getIdentifier("nowplay_mission_select", "drawable", context.getPackageName());
        couponMenuSelectedId =  context.getResources().getIdentifier("nowplay_coupon_select", "drawable", context.getPackageName());

        // At density 2.0 the 24 dip offset becomes 48 pixels.
        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

        mTabStrip = new SlidingTabLandscapeStrip(context);
        // A ScrollView takes one direct child, so all tabs are added to mTabStrip and never to
        // this view.
        addView(mTabStrip, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

    }

    /**
     * Create a default text view to be used for tabs.
     */
    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);

        textView.setTextColor(DEFAULT_COLOR);

        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Use the theme's selectable item background drawable
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                    outValue, true);
            textView.setBackgroundResource(outValue.resourceId);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // If we're running on ICS or newer, enable all-caps
            textView.setAllCaps(true);
        }

        // At density 2.0 this gives 10 px of top padding and 20 px on the other three sides.
        int top = (int) (TAB_VIEW_TOP_PADDING_DIPS * getResources().getDisplayMetrics().density);
        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, top, padding, padding);

        return textView;
    }

    /**
     * Create a default icon view to be used for tabs.
     */
    protected ImageView createDefaultTabIconView(Context context) {
        ImageView iconView = new ImageView(context);

        // At density 2.0 the icon gets 16 px of top padding and none on the other sides.
        int top = (int) (TAB_ICON_VIEW_TOP_PADDING_DIPS * getResources().getDisplayMetrics().density);
        iconView.setPadding(0, top, 0, 0);

        return iconView;
    }

    public void setViewPager(ViewPager viewPager) {
        // Passing null clears the tabs and stores null, so onAttachedToWindow skips scrolling and
        // the strip stays empty.
        mTabStrip.removeAllViews();

        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    private void populateTabStrip() {
        // A pager whose adapter is any other type throws ClassCastException here.
        final ContentsPagerAdapter adapter = (ContentsPagerAdapter) mViewPager.getAdapter();
        final View.OnClickListener tabClickListener = new TabClickListener();

        for (int i = 0; i < adapter.getCount(); i++) {


            LinearLayout tabLayout = new LinearLayout(getContext());
            tabLayout.setOrientation(LinearLayout.VERTICAL);

            ImageView tabIconView = createDefaultTabIconView(getContext());
            TextView tabTitleView = createDefaultTabView(getContext());

            // The icon is child 0 and the title child 1; onPageSelected reads the children by
            // these indices.
            tabLayout.addView(tabIconView);
            tabLayout.addView(tabTitleView);

            tabLayout.setOnClickListener(tabClickListener);

            try {
                // Normal icons are set only when both the mission and the coupon normal drawables
                // were found.
                if (missionMenuNormalId > 0 && couponMenuNormalId > 0) {
                    if(i == 0) {
                        tabIconView.setImageResource(missionMenuNormalId);
                    }else   {
                        tabIconView.setImageResource(couponMenuNormalId);
                    }
                }
            } catch (Exception e) {
                Log.e("nowplay", "icon resource not found");
            }

            tabTitleView.setText(adapter.getPageTitle(i));

            // Tab 0 starts selected, with the mission selected icon if it exists and the selected
            // text color; other tabs keep the default color until onPageSelected runs.
            if(i == 0) {
                if(missionMenuSelectedId > 0) tabIconView.setImageResource(missionMenuSelectedId);
                tabTitleView.setTextColor(SELECTED_COLOR);
            }

            // At density 2.0 minWidth is 200 px. The width check runs before layout, when
            // getWidth() is 0, so each title is set to minWidth.
            int minWidth = (int) (TAB_VIEW_MIN_WIDTH * getResources().getDisplayMetrics().density);
            tabIconView.setMaxWidth(minWidth);

            if(tabTitleView.getWidth() < minWidth)  {
                tabTitleView.setWidth(minWidth);
            }

            mTabStrip.addView(tabLayout);
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = mTabStrip.getChildCount();
        // An empty strip or an out-of-range index leaves the scroll position unchanged.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollY = selectedChild.getTop() + positionOffset;

            // Leaves mTitleOffset of room above the tab. For example, a top of 200, offset 0,
            // index 2 and a mTitleOffset of 48 give 152.
            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollY -= mTitleOffset;
            }
            // ScrollView.scrollTo clamps to the content range, so a negative target lands at 0.
            scrollTo(0, targetScrollY);

        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mViewPager != null) {
            // Brings the pager's current tab into view whenever the view is attached again.
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * Last state reported by the pager; onPageSelected moves the indicator itself only when
         * this is idle, because during a drag or settle onPageScrolled is already tracking it.
         */
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabStripChildCount = mTabStrip.getChildCount();
            if ((tabStripChildCount == 0) || (position < 0) || (position >= tabStripChildCount)) {
                return;
            }

            mTabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = mTabStrip.getChildAt(position);
            // The offset is a fraction of the current tab's height; halfway (0.5) across a 120 px
            // tab gives 60 px, so the scroll follows the pager gradually.
            int selectedTitleOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getHeight())
                    : 0;

            scrollToTab(position, selectedTitleOffset);

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {

            // Every tab is first reset to its normal icon and default color; only the tab at
            // position is then given its selected look.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                LinearLayout tabView = (LinearLayout) mTabStrip.getChildAt(i);

                try {
                    if (missionMenuNormalId > 0 && couponMenuNormalId > 0) {
                        if(i == 0) {
                            ((ImageView) tabView.getChildAt(0)).setImageResource(missionMenuNormalId);
                        }else   {
                            ((ImageView) tabView.getChildAt(0)).setImageResource(couponMenuNormalId);
                        }
                    }
                } catch (Exception e) {
                    Log.e("nowplay", "icon resource not found");
                }

                ((TextView)tabView.getChildAt(1)).setTextColor(DEFAULT_COLOR);

                if(i == position) {
                    try {
                        // Selected icons are set only when both the mission and the coupon
                        // selected drawables were found.
                        if (missionMenuSelectedId > 0 && couponMenuSelectedId > 0) {
                            if(i == 0) {
                                ((ImageView) tabView.getChildAt(0)).setImageResource(missionMenuSelectedId);
                            }else   {
                                ((ImageView) tabView.getChildAt(0)).setImageResource(couponMenuSelectedId);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("nowplay", "icon resource not found");
                    }
                    ((TextView)tabView.getChildAt(1)).setTextColor(SELECTED_COLOR);
                }

            }

            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                // Pass this event to the tab strip but only if it's idle.
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

    }

    private class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The clicked tab is found by identity, and setCurrentItem then reaches
            // onPageSelected, which recolors the tabs when the page changes.
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                if (v == mTabStrip.getChildAt(i)) {
                    mViewPager.setCurrentItem(i);
                    break;
                }
            }
        }
    }

}

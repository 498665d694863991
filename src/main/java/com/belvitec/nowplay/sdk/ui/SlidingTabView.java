/*
 * Builds a horizontally scrolling row of tabs, one per page of a ViewPager, and keeps that row in
 * step with the pager. setViewPager clears the strip, installs an internal page-change listener on
 * the pager, and then builds one vertical icon-over-title layout for each adapter page. Clicking a
 * tab moves the pager to that index. As the pager scrolls or settles, the listener passes the
 * position to the strip and scrolls this view so the current tab stays visible. It also recolors
 * the titles and swaps the icons so that only the selected tab has the selected look.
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
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvitec.nowplay.sdk.NowplayCustomConfig;

public class SlidingTabView extends HorizontalScrollView {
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
     * Gap in dp left to the left of a tab when scrolling to any tab other than the very start; the
     * constructor converts it to pixels.
     */
    private static final int TITLE_OFFSET_DIPS = 24;
    /**
     * Tab width in dp; it is applied as the title's width and the icon's maximum width.
     */
    private static final int TAB_VIEW_MIN_WIDTH = 100;

    private static final int TAB_VIEW_PADDING_DIPS = 10;
    private static final int TAB_VIEW_TEXT_SIZE_SP = 12;
    private static final int TAB_VIEW_TEXT_ICON_SIZE_SP = 27;
    private static final int TAB_VIEW_TOP_PADDING_DIPS = 5;
    private static final int TAB_ICON_VIEW_TOP_PADDING_DIPS = 8;

    /**
     * These colors are static, so they are shared by every instance, and a constructor override
     * persists for all tabs created afterwards.
     */
    private static int DEFAULT_COLOR = 0xffae84ff;
    private static int SELECTED_COLOR = 0xffffffff;

    /**
     * Drawable ids are resolved by name in the constructor; 0 means no such drawable, which is why
     * later code checks for values above 0.
     */
    private int missionMenuNormalId = 0;
    private int couponMenuNormalId = 0;
    private int missionMenuSelectedId = 0;
    private int couponMenuSelectedId = 0;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

    private final SlidingTabStrip mTabStrip;

    private int mTitleOffset;

    public SlidingTabView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);
        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        // A config value of 0 means "not set" and keeps the built-in color.
        if(NowplayCustomConfig.CUSTOM_TEXT_DEFAULT_COLOR != 0) DEFAULT_COLOR = NowplayCustomConfig.CUSTOM_TEXT_DEFAULT_COLOR;
        if(NowplayCustomConfig.CUSTOM_TEXT_SELECTED_COLOR != 0) SELECTED_COLOR = NowplayCustomConfig.CUSTOM_TEXT_SELECTED_COLOR;

        // getIdentifier returns 0 when the app package has no drawable with this name, so a
        // missing icon is not an error here.
        this.missionMenuNormalId = context.getResources().getIdentifier("nowplay_mission_normal", "drawable", context.getPackageName());
        this.couponMenuNormalId = context.getResources().getIdentifier("nowplay_coupon_normal", "drawable", context.getPackageName());
        this.missionMenuSelectedId = context.getResources().getIdentifier("nowplay_mission_select", "drawable", context.getPackageName());
        this.couponMenuSelectedId = context.getResources().getIdentifier("nowplay_coupon_select", "drawable", context.getPackageName());

        // Converts dp to pixels; for example, with density 2.0 the offset is 24 * 2 = 48 px.
        mTitleOffset = (int) (TITLE_OFFSET_DIPS * getResources().getDisplayMetrics().density);

        mTabStrip = new SlidingTabStrip(context);
        // The strip is the single child of this scroll view; setFillViewport stretches it to the
        // full width when the tabs are narrower than the view.
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public SlidingTabView(Context context) {
        this(context, null);
    }

    public SlidingTabView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sets the associated view pager. Note that the assumption here is that the pager content
     * (number of tabs and tab titles) does not change after this call has been made.
     */
    public void setViewPager(ViewPager viewPager) {
        // Clearing first means a repeated call does not duplicate tabs; with a null pager, the
        // strip stays empty.
        mTabStrip.removeAllViews();

        mViewPager = viewPager;
        if (viewPager != null) {
            // This replaces any page-change listener already set on the pager with the internal
            // one.
            viewPager.setOnPageChangeListener(new InternalViewPagerListener());
            // This must run after mViewPager is assigned, because populateTabStrip reads the
            // adapter from it.
            populateTabStrip();
        }
    }

    /**
     * Create a default view to be used for tabs.
     */
    protected TextView createDefaultTabView(Context context) {
        // Titles start in DEFAULT_COLOR; populateTabStrip and onPageSelected switch the current
        // tab's title to SELECTED_COLOR.
        TextView textView = new TextView(context);
        textView.setTextColor(DEFAULT_COLOR);
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TAB_VIEW_TEXT_SIZE_SP);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // If we're running on Honeycomb or newer, then we can use the Theme's
            // selectableItemBackground to ensure that the View has a pressed state
            TypedValue outValue = new TypedValue();
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                    outValue, true);
            textView.setBackgroundResource(outValue.resourceId);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // If we're running on ICS or newer, enable all-caps to match the Action Bar tab style
            textView.setAllCaps(true);
        }

        // For example, with density 2.0 the top padding is 10 px and the side and bottom padding
        // is 20 px.
        int topPadding = (int) (TAB_VIEW_TOP_PADDING_DIPS * getResources().getDisplayMetrics().density);
        int padding = (int) (TAB_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, topPadding, padding, padding);

        return textView;
    }

    protected ImageView createDefaultTabIconView(Context context) {
        ImageView imageView = new ImageView(context);

        // Only top padding is applied; with density 2.0 it is 16 px.
        int padding = (int) (TAB_ICON_VIEW_TOP_PADDING_DIPS * getResources().getDisplayMetrics().density);
        imageView.setPadding(0, padding, 0, 0);

        return imageView;
    }

    private void populateTabStrip() {
        // The pager must already have an adapter of type ContentsPagerAdapter, or the cast throws
        // ClassCastException.
        final ContentsPagerAdapter adapter = (ContentsPagerAdapter)mViewPager.getAdapter();
        // One listener serves all tabs; it finds the clicked tab by comparing view references.
        final TabClickListener tabClickListener = new TabClickListener();

        // 각 Tab View 추가
        for (int i = 0; i < adapter.getCount(); i++) {
            LinearLayout tabView = new LinearLayout(getContext());
            tabView.setOrientation(LinearLayout.VERTICAL);

            ImageView tabIconView = createDefaultTabIconView(getContext());
            TextView tabTitleView = createDefaultTabView(getContext());

            // The order matters: the icon is child 0 and the title is child 1, and onPageSelected
            // reads them by these indexes.
            tabView.addView(tabIconView);
            tabView.addView(tabTitleView);

            tabView.setOnClickListener(tabClickListener);

            try{
                // Icons are set only when both normal ids were found; tab 0 gets the mission icon
                // and every later tab gets the coupon icon.
                if(missionMenuNormalId > 0 && couponMenuNormalId > 0) {
                    if (i == 0) {
                        tabIconView.setImageResource(missionMenuNormalId);
                    } else {
                        tabIconView.setImageResource(couponMenuNormalId);
                    }
                }
            }catch(Exception e){
                Log.e("nowplay", "icon resource not found");
            }
            tabTitleView.setText(adapter.getPageTitle(i));

            // 첫번째 탭은 선택됨으로 설정
            if(i == 0){
                // Tab 0 is drawn as selected whatever the pager's current item is, until
                // onPageSelected recolors. Its selected icon here needs only
                // missionMenuSelectedId.
                if (missionMenuSelectedId > 0) tabIconView.setImageResource(missionMenuSelectedId);
                tabTitleView.setTextColor(SELECTED_COLOR);
            }

            // For example, with density 2.0 the width is 100 * 2 = 200 px.
            int width = (int) (TAB_VIEW_MIN_WIDTH * getResources().getDisplayMetrics().density);

            tabIconView.setMaxWidth(width);
            // A newly created view has not been laid out, so getWidth returns 0 and the width is
            // set.
            if(tabTitleView.getWidth() < width) {
                tabTitleView.setWidth(width);
            }

            mTabStrip.addView(tabView);
        }
    }

    /**
     * Scrolls so that the tab's left edge plus positionOffset lands near the left edge. For
     * example, a tab at left 400 with offset 50 and a title offset of 48 gives scrollTo(402).
     * Indexes outside the strip are ignored.
     */
    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = mTabStrip.getChildCount();
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = mTabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;

            // Only the first tab at offset 0 skips the subtraction, so the row stays flush with
            // its start.
            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= mTitleOffset;
            }

            scrollTo(targetScrollX, 0);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mViewPager != null) {
            // Once attached, this scrolls to the pager's current page, which may not be the first.
            scrollToTab(mViewPager.getCurrentItem(), 0);
        }
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        /**
         * The last scroll state reported by the pager; onPageSelected reads it to decide whether
         * to reposition immediately.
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
            // Adds a fraction of the current tab's width so the row glides between tabs; for
            // example, an offset of 0.5 on a 200 px tab gives 100 px.
            int extraOffset = (selectedTitle != null)? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);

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
            // Resets every tab to the normal look, then gives the selected look only to the tab at
            // position.
            for(int i=0; i < mTabStrip.getChildCount(); i++){
                // This assumes each strip child is the LinearLayout built by populateTabStrip.
                LinearLayout tabLayout = (LinearLayout)mTabStrip.getChildAt(i);

                try{
                    if(missionMenuNormalId > 0 && couponMenuNormalId > 0) {
                        if (i == 0) {
                            ((ImageView)tabLayout.getChildAt(0)).setImageResource(missionMenuNormalId);
                        } else {
                            ((ImageView)tabLayout.getChildAt(0)).setImageResource(couponMenuNormalId);
                        }
                    }
                }catch(Exception e){
                    Log.e("nowplay", "icon resource not found");
                }
                ((TextView)tabLayout.getChildAt(1)).setTextColor(DEFAULT_COLOR);

                if(i == position) {
                    try{
                        // Unlike the initial setup, the selected icons here require both selected
                        // ids.
                        if(missionMenuSelectedId > 0 && couponMenuSelectedId > 0) {
                            if (i == 0) {
                                ((ImageView)tabLayout.getChildAt(0)).setImageResource(missionMenuSelectedId);
                            } else {
                                ((ImageView)tabLayout.getChildAt(0)).setImageResource(couponMenuSelectedId);
                            }
                        }
                    }catch(Exception e){
                        Log.e("nowplay", "icon resource not found");
                    }
                    ((TextView)tabLayout.getChildAt(1)).setTextColor(SELECTED_COLOR);
                }
            }

            // When the pager is idle, the strip and the scroll position are updated here directly;
            // otherwise onPageScrolled handles them while scrolling.
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                mTabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }

            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Finds the clicked tab's index by reference; a click on any other view does nothing.
            for(int i=0; i < mTabStrip.getChildCount(); i++){
                if(v == mTabStrip.getChildAt(i)){
                    // Changing the pager's page leads to onPageSelected on the internal listener,
                    // which recolors the tabs.
                    mViewPager.setCurrentItem(i);
                    break;
                }
            }
        }
    }
}

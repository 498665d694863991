package com.belvitec.nowplay.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import com.belvitec.nowplay.sdk.NowplayCustomConfig;

/**
 * The column of tabs inside SlidingTabLandscapeView. It draws the selection marker beside the
 * selected tab and slides it toward the next tab as the pager's page offset grows.
 */
class SlidingTabLandscapeStrip extends LinearLayout {
    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;

    private final int mSelectedIndicatorThickness;
    private final Paint mSelectedIndicatorPaint;

    private int mSelectedPosition;
    private float mSelectionOffset;

    SlidingTabLandscapeStrip(Context context) {
        super(context);
        setOrientation(VERTICAL);
        // A LinearLayout skips onDraw unless told otherwise, and the marker is drawn there.
        setWillNotDraw(false);

        mSelectedIndicatorThickness = (int) (SELECTED_INDICATOR_THICKNESS_DIPS * getResources().getDisplayMetrics().density);
        mSelectedIndicatorPaint = new Paint();
        mSelectedIndicatorPaint.setColor(NowplayCustomConfig.CUSTOM_TEXT_SELECTED_COLOR != 0 ? NowplayCustomConfig.CUSTOM_TEXT_SELECTED_COLOR : 0xffffffff);
    }

    /**
     * positionOffset is the fraction (0 to 1) of the way from the tab at position to the next one.
     */
    void onViewPagerPageChanged(int position, float positionOffset) {
        mSelectedPosition = position;
        mSelectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int childCount = getChildCount();
        if (mSelectedPosition < childCount) {
            View selectedTitle = getChildAt(mSelectedPosition);
            int top = selectedTitle.getTop();
            int bottom = selectedTitle.getBottom();

            // Mid-scroll the marker lies between this tab and the next, in proportion to the offset.
            if (mSelectionOffset > 0f && mSelectedPosition < (childCount - 1)) {
                View nextTitle = getChildAt(mSelectedPosition + 1);
                top = (int) (mSelectionOffset * nextTitle.getTop() + (1.0f - mSelectionOffset) * top);
                bottom = (int) (mSelectionOffset * nextTitle.getBottom() + (1.0f - mSelectionOffset) * bottom);
            }

            canvas.drawRect(getWidth() - mSelectedIndicatorThickness, top, getWidth(), bottom, mSelectedIndicatorPaint);
        }
    }
}

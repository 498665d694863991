package com.belvitec.nowplay.sdk.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import com.belvitec.nowplay.sdk.NowplayCustomConfig;

/**
 * The row of tabs inside SlidingTabView (a column in SlidingTabLandscapeStrip). It draws the
 * selection marker under the selected tab (beside it in a column) and slides it toward the next tab
 * as the pager's page offset grows.
 */
class SlidingTabStrip extends LinearLayout {
    private static final int SELECTED_INDICATOR_THICKNESS_DIPS = 3;

    private final int mSelectedIndicatorThickness;
    private final Paint mSelectedIndicatorPaint;

    private int mSelectedPosition;
    private float mSelectionOffset;

    SlidingTabStrip(Context context) {
        super(context);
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
            boolean column = getOrientation() == VERTICAL;
            int start = column ? selectedTitle.getTop() : selectedTitle.getLeft();
            int end = column ? selectedTitle.getBottom() : selectedTitle.getRight();

            // Mid-scroll the marker lies between this tab and the next, in proportion to the offset.
            if (mSelectionOffset > 0f && mSelectedPosition < (childCount - 1)) {
                View nextTitle = getChildAt(mSelectedPosition + 1);
                start = (int) (mSelectionOffset * (column ? nextTitle.getTop() : nextTitle.getLeft()) + (1.0f - mSelectionOffset) * start);
                end = (int) (mSelectionOffset * (column ? nextTitle.getBottom() : nextTitle.getRight()) + (1.0f - mSelectionOffset) * end);
            }

            if (column)
                canvas.drawRect(getWidth() - mSelectedIndicatorThickness, start, getWidth(), end, mSelectedIndicatorPaint);
            else
                canvas.drawRect(start, getHeight() - mSelectedIndicatorThickness, end, getHeight(), mSelectedIndicatorPaint);
        }
    }
}

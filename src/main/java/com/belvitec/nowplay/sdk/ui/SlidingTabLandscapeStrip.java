package com.belvitec.nowplay.sdk.ui;

import android.content.Context;

/**
 * The column of tabs inside SlidingTabLandscapeView: a SlidingTabStrip laid out vertically, so the
 * selection marker is drawn beside the selected tab.
 */
class SlidingTabLandscapeStrip extends SlidingTabStrip {

    SlidingTabLandscapeStrip(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }
}

/*
 * Declares the operations for showing, hiding and removing a floating head view and its contents
 * view, setting a badge count and position, and controlling whether display is allowed.
 */
package com.belvitec.nowplay.sdk.ui;

import android.content.Context;

public interface UIManager {
    /**
     * Mode constants for the UI.
     */
    public static final int UI_FLOATING_MODE = 1;
    public static final int UI_POPUP_MODE = 2;
    public static final int UI_TRACKING_MODE = 3;

    public static final float FLOATING_SIZE = 60f;

    public abstract void setContext(Context context);
    public abstract boolean isFloatingView();
    public abstract void showFloatingView();
    public abstract void hideFloatingView();
    public abstract void removeFloatingView();
    public abstract void addBadgeCount();
    public abstract void setBadgeCount(int count);
    public abstract void showFloatingContentsView();
    public abstract void hideFloatingContentsView();
    public abstract void showNowplayUI();
    public abstract void hideNowplayUI();
    /**
     * Takes a flag and returns nothing; the implementation stores it as the display-allowed flag.
     */
    public abstract void isShow(boolean isShow);
    public void removeUIView();
    public void setPosition(float x, float y);
}

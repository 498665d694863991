/*
 * Shows the tabbed contents panel as a full-screen overlay window: a dimmed backdrop with a
 * centred panel. The panel holds a ViewPager fed by ContentsPagerAdapter and a tab strip bound to
 * it. The window is added in the constructor, where the display rotation picks the landscape or
 * portrait layout and the NowplayCustomConfig colours are applied. The close label and a touch on
 * the backdrop both hide the panel and reshow the floating head through UIManagerImpl. refresh
 * reloads the current tab's page, with the hasCoupon query brought in line with the preference.
 */
package com.belvitec.nowplay.sdk.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvitec.nowplay.sdk.NowplayCustomConfig;
import com.belvitec.nowplay.sdk.NowplayPreference;
import com.belvitec.nowplay.sdk.R;

class FloatingTabContentsView extends FrameLayout {

	private WindowManager windowManager;
	private Context mContext;
	private LinearLayout tabLayout;
    private ContentsPagerAdapter adapter;
    private ViewPager viewPager;
	private NowplayPreference pref;

	public FloatingTabContentsView(Context context) {
		this(context, null);
    }

	public FloatingTabContentsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

	public FloatingTabContentsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		pref = new NowplayPreference(mContext);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		// Full-screen TYPE_PHONE window. Unlike the head window no flags are set, so it does not
		// carry FLAG_NOT_FOCUSABLE and can take key focus.
		WindowManager.LayoutParams menuLayoutParams = new WindowManager.LayoutParams();
		menuLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		menuLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		menuLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		menuLayoutParams.format = PixelFormat.TRANSLUCENT;
		menuLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

		// The Paint only composes the backdrop colour: dark grey at alpha 80 of 255, about 31%
		// opaque.
		Paint wallPaint = new Paint();
		wallPaint.setColor(Color.DKGRAY);

		// 透過度（0〜255）
		wallPaint.setAlpha(80);
		this.setBackgroundColor(wallPaint.getColor());
		this.setOnTouchListener(new TouchListener());
		windowManager.addView(this, menuLayoutParams);

		Display display = windowManager.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		Point size = new Point();
		display.getSize(size);
		int screenWidth = outMetrics.widthPixels;
		int screenHeight = outMetrics.heightPixels;

		// FloatingContentsViewの余白
		int marginWidth = (int) (20 * getResources().getDisplayMetrics().density + 0.5f);
		int marginHeight = (int) (30 * getResources().getDisplayMetrics().density + 0.5f);

        adapter = new ContentsPagerAdapter(mContext);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Only ROTATION_90 and ROTATION_270 count as landscape. Either layout binds the same
        // adapter to its ViewPager before handing the pager to its tab strip.
        int rotation = windowManager.getDefaultDisplay().getRotation();
        if(rotation ==  Surface.ROTATION_90 || rotation ==  Surface.ROTATION_270){

            tabLayout = (LinearLayout) inflater.inflate(R.layout.tab_layout_landscape, this, false);
            SlidingTabLandscapeView slidingTabView = (SlidingTabLandscapeView) tabLayout.findViewById(R.id.slidingTabLandscapeView);
            viewPager = (ViewPager) tabLayout.findViewById(R.id.viewpager);
            viewPager.setAdapter(adapter);
            slidingTabView.setViewPager(viewPager);
        }else{
            tabLayout = (LinearLayout) inflater.inflate(R.layout.tab_layout, this, false);
            SlidingTabView slidingTabView = (SlidingTabView) tabLayout.findViewById(R.id.slidingTabView);
            viewPager = (ViewPager) tabLayout.findViewById(R.id.viewpager);
            viewPager.setAdapter(adapter);
            slidingTabView.setViewPager(viewPager);

        }

        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(screenWidth - marginWidth, screenHeight - marginHeight);
        frameLayoutParams.gravity = Gravity.CENTER;

        // A colour of 0 means not configured. The tab strip id is chosen by the same rotation
        // test, so it matches whichever layout was inflated.
        if (NowplayCustomConfig.CUSTOM_BACKGROUND_COLOR != 0) {
            LinearLayout tabTitleLayout = (LinearLayout) tabLayout.findViewById(R.id.tabTitleLayout);
			tabTitleLayout.setBackgroundColor(NowplayCustomConfig.CUSTOM_BACKGROUND_COLOR);
			View slidingTabView = tabLayout.findViewById(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270 ? R.id.slidingTabLandscapeView : R.id.slidingTabView);
			slidingTabView.setBackgroundColor(NowplayCustomConfig.CUSTOM_BACKGROUND_COLOR);


        }
        if (NowplayCustomConfig.CUSTOM_BORDER_COLOR != 0) {
            LinearLayout tabContentsLayout = (LinearLayout) tabLayout.findViewById(R.id.tabContentsLayout);
            tabContentsLayout.setBackgroundColor(NowplayCustomConfig.CUSTOM_BORDER_COLOR);

        }
		TextView closeText = (TextView) tabLayout.findViewById(R.id.closeTextView);
		closeText.setText("X");

		closeText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIManagerImpl.getInstance().hideFloatingContentsView();

				// headVriewを元のポジションに再表示させる
				UIManagerImpl.getInstance().showFloatingView();
			}
		});

		addView(tabLayout, frameLayoutParams);
    }

    /**
     * Removes the whole overlay window. Only the constructor adds it, so a new instance is needed
     * to show the panel again.
     */
    public void removeView() {
        // Remove our parent-most view it will take all it's children with it.
        windowManager.removeView(this);
    }
	/**
	 * Reloads the page of the current tab. For tab 1 the query follows the preference: when
	 * hasCoupon is "false" the URL gains ?hasCoupon=false unless it already contains hasCoupon;
	 * otherwise that suffix is stripped. Unlike the adapter, this leaves the preference unchanged.
	 */
	public void refresh(){

		int currentNum = viewPager.getCurrentItem();
		View childView = viewPager.getChildAt(currentNum);
		WebView wv = (WebView) childView.findViewById(R.id.contentWetView);
		String url = wv.getUrl();

		if(currentNum == 1){
			if(pref.getValue("hasCoupon", "true").equals("false")){
				if(!url.contains("hasCoupon")){
					url = url + "?hasCoupon=false";
				}
			}else{
				url = url.replace("?hasCoupon=false", "");

			}
		}
		wv.loadUrl(url);
	}

    /**
     * Any press that reaches the backdrop itself closes the panel and reshows the head; returning
     * true consumes every event this listener receives.
     */
    private class TouchListener implements OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // FloatingContentsViewを非表示にする
                    UIManagerImpl.getInstance().hideFloatingContentsView();
                    UIManagerImpl.getInstance().showFloatingView();
                    break;
                default:
                    break;
            }
            return true;
        }
    }

}

/*
 * Shows a draggable head that carries a badge, as its own overlay window added to the
 * WindowManager as soon as the view is constructed. Rebound springs animate that window: the x and
 * y springs push their values into the shared layout params in onSpringUpdate, and a third spring
 * drives the view's alpha. The resting position lives in originX/originY. It is restored from
 * UIManagerImpl on creation and on show, and written back there in removeView. Touches drag the
 * window directly, and a tap or a quick second press opens the contents panel through
 * UIManagerImpl.
 */
package com.belvitec.nowplay.sdk.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.rebound.BaseSpringSystem;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringSystemListener;
import com.facebook.rebound.SpringUtil;
import com.belvitec.nowplay.sdk.R;
import com.readystatesoftware.viewbadger.BadgeView;

class FloatingHeadView extends FrameLayout implements SpringListener, SpringSystemListener {
	private FrameLayout headView;
	private BadgeView badgeView;
	private WindowManager windowManager;
	/**
	 * Shared by the spring updates and the drag handler; both write x and y here and push the
	 * change with updateViewLayout.
	 */
	private WindowManager.LayoutParams dragLayoutParams;
	private int screenWidth;
	private int screenHeight;
	private Context mContext;
	private View view;
	private int badgeCount = 0;
    /**
     * Resting position of the head window, changed by dragging and by setPosition.
     */
    private float originX = 0;
    private float originY = 0;
	private float x,y;
    private boolean touching = false;
    private float radius = 60;
	private VelocityTracker velocityTracker;
    private final SpringSystem springSystem;
    private final Spring xSpring;
    private final Spring ySpring;
    private final Spring aSpring;
    private SpringConfig CONVERGING = SpringConfig.fromOrigamiTensionAndFriction(40, 10);
    private final SpringConfig COASTING;

    /**
     * Time in milliseconds of the previous ACTION_DOWN, used to detect a second press within 300
     * ms.
     */
    long lastPressTime;

    public FloatingHeadView(Context context) {
        this(context, null);
    }

	public FloatingHeadView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
	public FloatingHeadView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;

        windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        // TYPE_PHONE overlay sized to its content; FLAG_NOT_FOCUSABLE keeps key input going to the
        // windows behind it. With TOP|LEFT gravity, x and y are pixel offsets from the top-left
        // corner.
        dragLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        dragLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        view = this;

        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        Point size = new Point();
        display.getSize(size);
        screenWidth = outMetrics.widthPixels;
        screenHeight = outMetrics.heightPixels;

        // ステータスバーの高さを画面の高さに加算
        int rId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (rId > 0) {
            int statusBarHeight = getResources().getDimensionPixelSize(rId);
            screenHeight += statusBarHeight;
        }

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        headView = (FrameLayout) inflater.inflate(R.layout.floating_head_layout,
                this, false);
        headView.setBackgroundResource(R.drawable.rounded_head);
        addView(headView);

        // A host app may supply a drawable named nowplay_head_logo in its own package. When none
        // exists the lookup gives 0 and the layout's own image stays.
        int logo = mContext.getResources().getIdentifier("nowplay_head_logo", "drawable",mContext.getPackageName());
        if (logo > 0) {
            ImageView brandImageView = (ImageView) headView.findViewById(R.id.brandLogoImageView);
            brandImageView.setImageResource(logo);
        }

        badgeView = new BadgeView(mContext, headView);
        badgeView.setBadgePosition(BadgeView.POSITION_TOP_RIGHT);
        badgeView.setBadgeMargin(0, 0);
        badgeView.setTextSize(14);

		COASTING = SpringConfig.fromOrigamiTensionAndFriction(0, 0.5f);
		COASTING.tension = 0;

		// The x and y springs report to this class's onSpringUpdate, while aSpring has its own
		// listener. Its mapping from 0..1 to 0..1 is the identity, so a spring value of 0.5 gives
		// alpha 0.5.
		springSystem = SpringSystem.create();
		springSystem.addListener(this);
		xSpring = springSystem.createSpring();
		ySpring = springSystem.createSpring();
		aSpring = springSystem.createSpring();
		xSpring.addListener(this);
		ySpring.addListener(this);
        aSpring.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                float value = (float) spring.getCurrentValue();
                float alpha = (float) SpringUtil.mapValueFromRangeToRange(value, 0, 1, 0, 1);
                view.setAlpha(alpha);
            }
        });
        this.setOnTouchListener(new TouchListener());
		// Constructing the view already puts the window on screen; removeView must be called to
		// take it off.
		windowManager.addView(view, dragLayoutParams);

        // A stored coordinate is used only when above 0, so a stored 0 or negative value leaves
        // the default 0.
        if(UIManagerImpl.getInstance().getHeadViewOriginX() > 0){
            originX = UIManagerImpl.getInstance().getHeadViewOriginX();
        }

        if(UIManagerImpl.getInstance().getHeadViewOriginY() > 0){
            originY = UIManagerImpl.getInstance().getHeadViewOriginY();
        }

        // Runs once after the first layout. The springs are snapped to the origin at rest instead
        // of animating there, and alpha starts at 0, so the head stays invisible until
        // toggleVisibility(View.VISIBLE) drives aSpring to 1.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                xSpring.setCurrentValue(originX).setAtRest();
                ySpring.setCurrentValue(originY).setAtRest();
                aSpring.setCurrentValue(0).setAtRest();
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
	}

    /**
     * Ends this instance. The springs are destroyed and the position is saved to UIManagerImpl
     * before the window is removed, so the next FloatingHeadView starts where this one stopped.
     */
    public void removeView() {
        // unregister listeners
        xSpring.destroy();
        ySpring.destroy();
        aSpring.destroy();
        UIManagerImpl.getInstance().setHeadViewPosition(originX,originY);
        // Remove our parent-most view it will take all it's children with it.
        windowManager.removeView(this);
    }

	/**
	 * On VISIBLE the view is shown, the springs switch to CONVERGING (tension 40, friction 10) and
	 * move from their current values to the stored origin, and alpha heads toward 1. Any other
	 * value sets alpha's target to 0 and applies the visibility at once, so a later show fades in
	 * from wherever aSpring has reached.
	 */
	public void toggleVisibility(int visibility){
		if(visibility == View.VISIBLE){
			FloatingHeadView.super.setVisibility(visibility);
			touching = false;
			if (velocityTracker != null) {
				velocityTracker.computeCurrentVelocity(1000);
			}
			xSpring.setSpringConfig(CONVERGING);
			ySpring.setSpringConfig(CONVERGING);

            if(UIManagerImpl.getInstance().getHeadViewOriginX() > 0){
                originX = UIManagerImpl.getInstance().getHeadViewOriginX();
            }
            if(UIManagerImpl.getInstance().getHeadViewOriginY() > 0){
                originY = UIManagerImpl.getInstance().getHeadViewOriginY();
            }
			xSpring.setEndValue(originX);
			ySpring.setEndValue(originY);
			aSpring.setEndValue(1);
		}else{
			aSpring.setEndValue(0);
			FloatingHeadView.super.setVisibility(visibility);
		}
	}

	/**
	 * Shows num on the badge and hides the badge when num is 0; any other value, negative
	 * included, is shown as text.
	 */
	protected void setBadge(int num){
		badgeCount = num;

		badgeView.setText(Integer.toString(badgeCount));

		if (badgeCount == 0) {
			badgeView.hide();
		} else {
			badgeView.show();
		}
	}

	protected void addBadge(){
		badgeCount = badgeCount + 1;
		setBadge(badgeCount);
	}

	/**
	 * Moves the resting position and animates the window there; UIManagerImpl only learns the new
	 * value in removeView.
	 */
	public void setPosition(float x,float y){
        originX = x;
        originY = y;
		xSpring.setEndValue(originX);
		ySpring.setEndValue(originY);
	}


    /**
     * Called for either position spring. Both current values are read and truncated to int (120.7
     * becomes 120), then the window is moved and redrawn.
     */
    public void onSpringUpdate(Spring spring) {
		x = (float) xSpring.getCurrentValue();
		y = (float) ySpring.getCurrentValue();
        dragLayoutParams.x =  (int)x;
        dragLayoutParams.y =  (int)y;
        windowManager.updateViewLayout(view, dragLayoutParams);
		invalidate();
	}

	@Override
	public void onSpringAtRest(Spring spring) {
	}
	@Override
    public void onSpringActivate(Spring spring) { }

    @Override
    public void onSpringEndStateChange(Spring spring) { }

	@Override
	public void onBeforeIntegrate(BaseSpringSystem baseSpringSystem) {

	}

	@Override
	public void onAfterIntegrate(BaseSpringSystem baseSpringSystem) {

	}

    /**
     * Dragging writes the layout params directly, bypassing the springs. It also updates
     * originX/originY, so the next show or save uses the dropped position.
     */
    private class TouchListener implements OnTouchListener {
        private int initialX;
        private int initialY;
        private float initialTouchX;
        private float initialTouchY;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    long pressTime = System.currentTimeMillis();

                    // Two presses at most 300 ms apart open the contents panel, e.g. presses at
                    // 1000 ms and 1250 ms.
                    if (pressTime - lastPressTime <= 300) {
                        UIManagerImpl.getInstance().showFloatingContentsView();
                    }
                    lastPressTime = pressTime;

                    initialX = dragLayoutParams.x;
                    initialY = dragLayoutParams.y;

                    initialTouchX = event.getRawX();
                    initialTouchY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    // A release less than 30 px from the press point on both axes counts as a tap.
                    // A move of 12 px by 40 px is a drag and opens nothing.
                    float DiffX = Math.abs(event.getRawX() - initialTouchX);
                    float DiffY = Math.abs(event.getRawY() - initialTouchY);

                    if (DiffX < 30 && DiffY < 30) {
                        UIManagerImpl.getInstance().showFloatingContentsView();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The new position is the window's start plus the finger's travel: a start at
                    // x 100 with the finger moved 50 px right gives x 150.
                    dragLayoutParams.x = initialX + (int) (event.getRawX()- initialTouchX);
                    dragLayoutParams.y = initialY + (int) (event.getRawY()- initialTouchY);

                    originX = dragLayoutParams.x;
                    originY = dragLayoutParams.y;

                    windowManager.updateViewLayout(v, dragLayoutParams);
                    break;
            }
            return false;
        }


    }
}

package com.belvitec.nowplay.sdk.ui;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.belvitec.nowplay.sdk.Nowplay;
import com.belvitec.nowplay.sdk.logs.StorageManager;
import com.belvitec.nowplay.sdk.logs.StorageManagerImpl;

/**
 * Now/Play SDK 의 UI 컴포넌트들을 관리하는 매니저 클래스
 * 싱글톤 패턴으로 구현되어있음
 */
public class UIManagerImpl implements UIManager {
    // 싱글톤 인스턴스 객체
    private static UIManagerImpl ourInstance = new UIManagerImpl();

    // 스토리지 매니저 객체 생성
    private StorageManager storageManager = new StorageManagerImpl();

    // UI 에서 필요한 어플리케이션 context 객체
    private Context mContext;

    // 숨기기 직전에 노출되고 있던 Floating 뷰의 상태 flag
    // 1 = floatingView 가 보여지고 있었음
    // 2 = floatingTabContentsView 가 보여지고 있었음
    private int floatingStatus = 0;

    // Floating 뷰(Head View)
    private FloatingHeadView floatingView;
    // Floating 뷰 안에 들어갈 콘텐츠 뷰 (Tab View)
    private FloatingTabContentsView floatingTabContentsView;

    // UIManager 가 사용하는 핸들러 객체
    // UI 관련 동작은 핸들러를 통해서 수행
    private Handler handler = new Handler();

    // 노출허용 상태값 (최초 허용)
    boolean isShow = true;

    private float headViewOriginX = 0;
    private float headViewOriginY = 0;

    /**
     * The eager singleton uses this constructor, so mContext stays null and no views are created
     * until setContext is called.
     */
    private UIManagerImpl() {
    }

    private UIManagerImpl(Context context) {
        setContext(context);
    }

    public static UIManagerImpl getInstance() {
        return ourInstance;
    }

    /**
     * Floating 헤드 뷰를 생성
     * Context 를 초기화 하기전이나 이미 헤드 뷰가 생성되어 있다면 생성하지 않음
     */
    private void createHeadView() {
        if (mContext != null && floatingView == null) {
            floatingView = new FloatingHeadView(mContext);
            // Starts GONE so showFloatingView's GONE check can make it visible.
            floatingView.toggleVisibility(View.GONE);
        }
    }

    /**
     * contents view를 생성
     * Context 를 초기화 하지 않았거나 이미 생성되어 있다면 생성하지 않음
     */
    private void createContentsView() {
        if (mContext != null && floatingTabContentsView == null) {
            floatingTabContentsView = new FloatingTabContentsView(mContext);
            // Starts GONE so the first showFloatingContentsView passes its GONE check.
            floatingTabContentsView.setVisibility(View.GONE);
        }
    }

    /**
     * Sdk 기동시 필요한 Context 객체를 설정
     * @param context
     */
    @Override
    public void setContext(Context context) {
        this.mContext = context;
        storageManager.setContext(this.mContext);
    }

    /**
     * 현재 Floating 뷰가 사용자에게 노출되고 있는지 반환
     * @return visible --> true, invisible --> false
     */
    @Override
    public boolean isFloatingView() {
        boolean isFloating = false;
        if(floatingView != null && floatingView.getVisibility() == View.VISIBLE){
            isFloating = true;
        }

        return isFloating;
    }

    /**
     * 외부에서 (Now/Play Sdk 동작) Floating View(Head View) 를 노출시킴
     */
    @Override
    public void showFloatingView() {
        createHeadView();
        // The head view is shown only in the foreground, after beacon entry, and while isShow
        // allows it. It must currently be GONE.
        if(floatingView != null && floatingView.getVisibility() == View.GONE && !Nowplay.isBackground && Nowplay.beaconManager.isEnter() && isShow){
            // The Handler was created with the Looper of the thread that initialized this class,
            // so view changes run on that thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    floatingView.toggleVisibility(View.VISIBLE);
                }
            });
        }
    }


    /**
     * 외부에서 (Now/Play Sdk 동작) Floating View(Head View) 를 사용자에게 숨김(removeFloatingView() 를 통해 view 제거)
     */
    @Override
    public void hideFloatingView() {
        if(floatingView != null && floatingView.getVisibility() == View.VISIBLE){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeFloatingView posts once more. Removal therefore lands a further
                    // handler turn later, and only if the view is still VISIBLE at that point.
                    removeFloatingView();
                }
            });
        }
    }

    /**
     * 외부에서 (Now/Play Sdk 동작) Floating View(Head View)를 삭제(view 제거)
     */
    @Override
    public void removeFloatingView() {
        if(floatingView != null && floatingView.getVisibility() == View.VISIBLE){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because an earlier posted runnable may already have removed
                    // and nulled the view.
                    if(floatingView != null){
                        floatingView.removeView();
                        floatingView = null;
                    }
                }
            });
        }
    }

    /**
     * Head View 위에 나타나는 빨간 동그라미의 배지 카운트를 설정
     * @param count
     */
    @Override
    public void setBadgeCount(final int count) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(floatingView != null){
                    floatingView.setBadge(count);
                }
            }
        });
    }

    /**
     * Head View 위에 나타나는 빨간 동그라미의 배지 카운트를 1 증가시킴
     */
    @Override
    public void addBadgeCount() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(floatingView != null){
                    floatingView.addBadge();
                }
            }
        });
    }

    /**
     * contents view 를 사용자에게 노출시킴
     * contents view를 노출시키고 동시에 Head View 를 사용자에게 노출하지 않음
     */
    @Override
    public void showFloatingContentsView() {
        createContentsView();
        // The contents runnable is posted before the head view's removal, so the contents view
        // becomes visible first.
        if(floatingTabContentsView != null && floatingTabContentsView.getVisibility() == View.GONE) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    floatingTabContentsView.setVisibility(View.VISIBLE);
                    floatingTabContentsView.refresh();
                    if(floatingView != null){
                        // Opening the contents clears the badge.
                        floatingView.setBadge(0);
                    }
                }
            });
            hideFloatingView();
        }
    }

    /**
     * contents view 를 사용자에게 노출하지 않음(removeFloatingContentsView() 를 통해 view 제거)
     */
    @Override
    public void hideFloatingContentsView() {
        if(floatingTabContentsView != null && floatingTabContentsView.getVisibility() == View.VISIBLE){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeFloatingContentsView();
                }
            });
        }
    }

    /**
     * content view 를 사용자에게 노출하지 않고 완전히 삭제
     */
    public void removeFloatingContentsView(){
        if(floatingTabContentsView != null && floatingTabContentsView.getVisibility() == View.VISIBLE){
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if(floatingTabContentsView != null){
                        floatingTabContentsView.removeView();
                        floatingTabContentsView = null;
                    }
                }
            });
        }
    }

    /**
     * 사용자에게 노출되고 있는 Floating View 를 숨기도록 설정
     * (Head View or TabContentView) 중에 노출되고 있는 뷰를 floatingStatus 에 기록하고 숨김
     * 기록된 상태는 showNowplayUI() 메소드에서 다시 보여줄 때 사용됨
     */
    @Override
    public void hideNowplayUI() {
        // If both views are visible, 2 wins because it is checked last. floatingStatus is never
        // reset to 0, so later showNowplayUI calls reopen the last recorded view.
        if(floatingView != null && floatingView.getVisibility() == View.VISIBLE){
            floatingStatus = 1;
        }
        if(floatingTabContentsView != null && floatingTabContentsView.getVisibility() == View.VISIBLE){
            floatingStatus = 2;
        }
        hideFloatingView();
        hideFloatingContentsView();
    }

    /**
     * 사용자에게 노출되고 있는 Floating View 를 숨기도록 설정
     * @param isShow 노출허용 상태값으로 설정됨(showNowplayUI() 를 여기서 호출하지 않음)
     */
    public void hideNowplayUI(boolean isShow) {
        if(floatingView != null && floatingView.getVisibility() == View.VISIBLE){
            floatingStatus = 1;
        }
        if(floatingTabContentsView != null && floatingTabContentsView.getVisibility() == View.VISIBLE){
            floatingStatus = 2;
        }
        hideFloatingView();
        hideFloatingContentsView();
        // Hiding does not read isShow, but the next showFloatingView does.
        this.isShow = isShow;
    }

    /**
     * hideNowplayUI() 메소드를 통해 숨겨진 Floating View 를 다시 보여줌
     * 해당 메소드를 통해 숨겨지지 않은 상태였다면 아무런 효과가 없음
     */
    @Override
    public void showNowplayUI() {
        if(floatingStatus == 1){
            showFloatingView();
        }

        if(floatingStatus == 2){
            showFloatingContentsView();
        }
    }

    /**
     * 노출허용 상태값을 설정한 후 hideNowplayUI() 메소드를 통해 숨겨진 Floating View 를 다시 보여줌
     * @param isShow 노출허용 상태값
     */
    public void showNowplayUI(boolean isShow) {
        // Set first so showFloatingView sees the new value.
        this.isShow = isShow;
        if(floatingStatus == 1){
            showFloatingView();
        }

        if(floatingStatus == 2){
            showFloatingContentsView();
        }
    }

    /**
     * Floating View 관련한 모든 뷰(Head View 와 TabContentsView)를 완전히 제거시킴
     */
    @Override
    public void removeUIView() {
        removeFloatingView();
        removeFloatingContentsView();
    }

    /**
     * 노출허용 상태값을 설정
     * @param isShow
     */
    @Override
    public void isShow(boolean isShow) {
        this.isShow = isShow;
    }

    @Override
    public void setPosition(final float x, final float y) {
        if(floatingView != null){
            floatingView.setPosition(x, y);
        }
        else{
            // createHeadView does nothing while mContext is null, so this branch needs setContext
            // to have been called.
            createHeadView();
            floatingView.setPosition(x, y);
        }
    }

    /**
     * Only records the origin. The head view is not moved.
     */
    public void setHeadViewPosition(float x, float y){
        this.headViewOriginX = x;
        this.headViewOriginY = y;
    }

    public float getHeadViewOriginX(){
        return this.headViewOriginX;
    }
    public float getHeadViewOriginY(){
        return this.headViewOriginY;
    }
}

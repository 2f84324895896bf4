// Stand-in for com.flipboard.bottomsheet.BottomSheetLayout (Flipboard's bottomsheet-core, not served
// by Maven Central): a FrameLayout around the screen's content that shows a sheet view at its bottom
// and dismisses it, without animation. Only the members the app calls.
package com.flipboard.bottomsheet;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.CopyOnWriteArraySet;

public class BottomSheetLayout extends FrameLayout {

    private final CopyOnWriteArraySet<OnSheetDismissedListener> onSheetDismissedListeners = new CopyOnWriteArraySet<>();
    private View sheetView;
    private boolean interceptContentTouch = true;

    public BottomSheetLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Adds the view at the bottom, over the content. A sheet already showing is dismissed first. */
    public void showWithSheetView(View view) {
        if (sheetView != null) {
            dismissSheet();
        }
        sheetView = view;
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /** Removes the sheet view and tells every listener added so far. Does nothing without a sheet. */
    public void dismissSheet() {
        if (sheetView == null) {
            return;
        }
        removeView(sheetView);
        sheetView = null;
        for (OnSheetDismissedListener listener : onSheetDismissedListeners) {
            listener.onDismissed(this);
        }
    }

    public boolean isSheetShowing() {
        return sheetView != null;
    }

    /** Listeners stay registered across sheets. */
    public void addOnSheetDismissedListener(OnSheetDismissedListener listener) {
        onSheetDismissedListeners.add(listener);
    }

    /**
     * True (the default): while a sheet shows, a touch on the content outside the sheet is kept
     * from the content and dismisses the sheet. False: such touches reach the content.
     */
    public void setInterceptContentTouch(boolean interceptContentTouch) {
        this.interceptContentTouch = interceptContentTouch;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return (interceptContentTouch && isSheetShowing() && !isInSheet(ev)) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (interceptContentTouch && isSheetShowing() && !isInSheet(ev)) {
            if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
                dismissSheet();
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }

    private boolean isInSheet(MotionEvent ev) {
        Rect bounds = new Rect();
        sheetView.getHitRect(bounds);
        return bounds.contains((int) ev.getX(), (int) ev.getY());
    }
}

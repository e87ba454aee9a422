/*
 * Draggable floating "leave" button placed on the activity's decor view. It starts hidden, and
 * show adds it on first use. A tap calls OpenConfirmView, so the activity must be a
 * WebViewActivity. onTouchEvent tells a drag from a tap with a 10-pixel threshold, and a drag
 * swallows the click. UpdateScreen keeps the button inside the display, both while dragging and
 * after rotation.
 */
package com.lorlerix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.zensatec.slots.idnclub.R;

/**
 * 悬浮按钮: floats over the game, can be dragged, and a tap asks to leave the game page as the back
 * key does in a game.
 */
@SuppressLint("ViewConstructor")
public class SusView extends Button {
    private final Activity activity;
    /**
     * Raw pointer and view positions at ACTION_DOWN; each move is measured from these.
     */
    private float downX, downY, startX, startY;
    private boolean dragged;

    public SusView(Context context, Activity activity) {
        super(context);
        this.activity = activity;
        setText(R.string.leave);
        setTextColor(getResources().getColor(R.color.background, null));
        setBackgroundResource(R.drawable.btn_plain);
        setVisibility(GONE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((WebViewActivity) SusView.this.activity).OpenConfirmView();
            }
        });
    }

    public void show() {
        // The button is added only once; adding a view that already has a parent throws.
        if (getParent() == null) {
            ((ViewGroup) activity.getWindow().getDecorView()).addView(this, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
        }
        setVisibility(VISIBLE);
        // Draws the button above views added after it.
        bringToFront();
    }

    public void hide() {
        setVisibility(GONE);
    }

    /** 旋转后保持在屏幕内 */
    public void UpdateScreen() {
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // Example: width 1080, button 200 wide, x 950 gives min(950, 880) = 880. A negative x
        // becomes 0.
        setX(Math.max(0, Math.min(getX(), width - getWidth())));
        setY(Math.max(0, Math.min(getY(), height - getHeight())));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startX = getX();
                startY = getY();
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Manhattan distance: 6 px right and 5 px down is 11 > 10, so this starts a drag.
                // Once dragged, every later move follows the finger.
                if (dragged || Math.abs(dx) + Math.abs(dy) > 10) {
                    dragged = true;
                    setX(startX + dx);
                    setY(startY + dy);
                    UpdateScreen();
                }
                // Moves are consumed here and never reach the button's own handling.
                return true;
            case MotionEvent.ACTION_UP:
                if (dragged) {
                    // Clears the pressed look and returns before super, so no click fires after a
                    // drag.
                    setPressed(false);
                    return true;
                }
                break;
        }
        // DOWN reaches the button's handling, so press state and tap detection start.
        return super.onTouchEvent(event);
    }
}

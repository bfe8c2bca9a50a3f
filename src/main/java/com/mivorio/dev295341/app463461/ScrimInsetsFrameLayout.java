/*
 * A FrameLayout that paints a drawable over the edge strips taken by system window insets. The
 * drawable comes from the insetForeground attribute; fitSystemWindows records the insets and turns
 * drawing on only when a drawable exists, and draw paints the top, bottom, left and right strips
 * after the children. Attach and detach link the drawable's callback to this view so it can
 * request redraws only while attached.
 */
package com.mivorio.dev295341.app463461;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Rect insets;
    private Drawable drawable;
    private Rect tempBounds = new Rect();

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs, defStyle);
    }

    public interface InsetsCallback {

    }

    private InsetsCallback insetsCallback;

    private void initFromAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);

        if (a == null) {
            return;
        }
        drawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // Drawing stays off until fitSystemWindows supplies insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && drawable != null) {
            int saveCount = canvas.save();
            // Shifting by the scroll offset keeps the strips on the visible edges when the content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            tempBounds.set(0, 0, width, insets.top);
            drawable.setBounds(tempBounds);
            drawable.draw(canvas);
            // Bottom
            tempBounds.set(0, height - insets.bottom, width, height);
            drawable.setBounds(tempBounds);
            drawable.draw(canvas);
            // Left
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            drawable.setBounds(tempBounds);
            drawable.draw(canvas);
            // Right
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            drawable.setBounds(tempBounds);
            drawable.draw(canvas);

            canvas.restoreToCount(saveCount);
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    protected boolean fitSystemWindows(Rect systemInsets) {
        // Copied so later changes to the caller's Rect do not move the strips; super is not
        // called, so the insets are not applied as padding, and returning true marks them
        // consumed.
        insets = new Rect(systemInsets);
        setWillNotDraw(drawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (drawable != null) drawable.setCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (drawable != null) drawable.setCallback(null);
    }

    public void setOnInsetsCallback(InsetsCallback callback) {
        insetsCallback = callback;
    }
}

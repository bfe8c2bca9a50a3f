/*
 * Drops its adapter when the view is detached from its window, so a RecyclerView off screen stops
 * holding the adapter and its item views.
 */
package com.mivorio.dev295341.app463461;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true recycles the current item views while the adapter is removed; a later
        // reattach shows nothing until an adapter is set again.
        swapAdapter(null, true);
    }
}

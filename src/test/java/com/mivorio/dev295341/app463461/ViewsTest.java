/*
 * Robolectric tests for three custom views, all inside a bare activity: the inset layout paints
 * its foreground over the system-window strips, the scrolling text view still reports focus after
 * its window loses focus, and the recycler view drops its adapter once it leaves the window.
 */
package com.mivorio.dev295341.app463461;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void scrimInsetsLayoutPaintsItsDrawableOverTheInsetStrips() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ffff0000").build());
        layout.layout(0, 0, 100, 100);
        // A top inset of 10 and a bottom inset of 20 on a 100-pixel-high view: rows 0 to 9 and 80
        // to 99 get red, so y=5 and y=90 are red while y=50 stays transparent (0).
        layout.fitSystemWindows(new Rect(0, 10, 0, 20));
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.RED, bitmap.getPixel(50, 90));
        assertEquals(0, bitmap.getPixel(50, 50));
    }

    @Test
    public void scrollingTextViewKeepsReportingFocusForItsMarquee() {
        ScrollingTextView text = new ScrollingTextView(activity);
        activity.setContentView(text);
        // Losing window focus must not clear focus, or the marquee would stop.
        text.onWindowFocusChanged(false);
        assertTrue(text.isFocused());
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenItLeavesTheWindow() {
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        root.addView(list);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 2;
            }
        };
        list.setAdapter(adapter);
        assertSame(adapter, list.getAdapter());
        // Removing the list from its attached parent detaches it from the window, which clears the
        // adapter.
        root.removeView(list);
        assertNull(list.getAdapter());
    }
}

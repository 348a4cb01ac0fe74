/*
 * Drops its adapter whenever the view leaves the window, so a detached list holds no adapter
 * reference. The three constructors only forward to RecyclerView.
 */
package com.mivorio.dev842139.app961336;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Custom RecyclerView which detaches adapters on detach from window.
 */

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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true also removes and recycles the current child views. After reattaching, the
        // list stays empty until an adapter is set again.
        swapAdapter(null, true);
    }
}

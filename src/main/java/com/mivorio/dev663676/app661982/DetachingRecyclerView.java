/*
 * Drops its adapter through swapAdapter(null, true) once the view is detached from its window, so
 * a detached list stops holding the adapter.
 */
package com.mivorio.dev663676.app661982;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that detaches it's adapter when the view is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current views along with the adapter. Once
        // detached the list is empty until an adapter is set again.
        swapAdapter(null, true);
    }
}

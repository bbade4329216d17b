package com.ralrevo.dma;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Variant of RecyclerView that detaches its adapter when it is detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView
{
    /**
     * Adapter removal on detach means a reattached view shows nothing until an adapter is set
     * again.
     */
    public DetachingRecyclerView(Context context)
    {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Passing true removes and recycles the current item views, so they and the adapter are
        // released together with the window.
        swapAdapter(null, true);
    }
}

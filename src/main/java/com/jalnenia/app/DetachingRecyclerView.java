/*
 * A RecyclerView that empties itself when it leaves the window, so a detached list keeps no
 * adapter or item views; the three constructors only pass their arguments to RecyclerView.
 */
package com.jalnenia.app;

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

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing true also removes and recycles the views already attached; super runs first so
        // the normal detach work is finished before the adapter is cleared.
        swapAdapter(null, true);
    }
}

package com.jalnenia.app;

import android.content.Context;

public class DisplayUtils {
    static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.use_adaptive_columns);
    }

    // The target grid width in pixels, which ColumnGridLayoutManager divides by its column count.
    static int getTargetGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.target_grid_width);
    }
}

/*
 * Checks several custom widgets under Robolectric at mdpi, where one dp equals one pixel, so
 * widths given in pixels match dp sizes. The show helper makes a view the activity's content at a
 * given width and a height of 100, then drains the main looper so layout and attach callbacks run.
 * The spans helper lays out a RecyclerView with a ColumnGridLayoutManager created for 2 columns
 * and returns the span count it settles on. It also checks that detaching and reattaching gives
 * the same count again.
 */
package com.jalnenia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mdpi")
public class WidgetsTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private void show(View view, int width) {
        activity.setContentView(view, new ViewGroup.LayoutParams(width, 100));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int spans(Context context, int width) {
        RecyclerView view = new RecyclerView(context);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, 2);
        view.setLayoutManager(manager);
        show(view, width);
        // Read after the first layout at this width.
        int count = manager.getSpanCount();
        // Attached again, it works the count out afresh from the 2 given columns.
        show(new View(context), width);
        show(view, width);
        assertEquals(count, manager.getSpanCount());
        return count;
    }

    @Test
    public void detachingRecyclerViewDropsAdapter() {
        DetachingRecyclerView view = new DetachingRecyclerView(activity);
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int t) { return null; }
            public void onBindViewHolder(RecyclerView.ViewHolder h, int i) { }
            public int getItemCount() { return 0; }
        });
        show(view, 100);
        assertNotNull(view.getAdapter());
        // Showing another view detaches the RecyclerView, after which its adapter must be gone.
        show(new View(activity), 100);
        assertNull(view.getAdapter());
    }

    @Test
    public void columnsFollowWidth() {
        // Target 160px over 2 given columns: 80px wanted, at most 9 counts tried.
        assertEquals(4, spans(activity, 300));
        assertEquals(6, spans(activity, 500));
        assertEquals(10, spans(activity, 3000));
    }

    @Test
    public void columnsKeptWhenNotAdaptive() {
        // Resources that report use_adaptive_columns as false and pass every other boolean through
        // unchanged.
        Context context = new ContextWrapper(activity) {
            final Resources res = new Resources(getAssets(), super.getResources().getDisplayMetrics(),
                    super.getResources().getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    return id != R.bool.use_adaptive_columns && super.getBoolean(id);
                }
            };

            @Override
            public Resources getResources() {
                return res;
            }
        };
        // With adaptive columns off, the 2 given columns stay, at a width where the adaptive
        // layout gave 6.
        assertEquals(2, spans(context, 500));
    }

    @Test
    public void checkboxTitleWraps() {
        // The support preference layout is inflated under its preference theme overlay.
        Context context = new ContextThemeWrapper(activity,
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        View view = LayoutInflater.from(context).inflate(android.support.v7.preference.R.layout.preference, null);
        new CustomCheckboxPreference(context).onBindViewHolder(PreferenceViewHolder.createInstanceForTests(view));
        // After binding, the title must allow more than one line.
        assertFalse(((TextView) view.findViewById(android.R.id.title)).isSingleLine());
    }

    @Test
    public void glideDecodesArgb8888() throws Exception {
        // getDecodeFormat is not public, so reflection reads the decode format configured for the
        // app's Glide instance.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }
}

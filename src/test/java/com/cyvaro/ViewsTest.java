/*
 * Checks that ColumnGridLayoutManager recomputes its column count from the screen shape once laid
 * out, and that CustomCheckboxPreference lets its title wrap. Each grid check builds a fresh
 * activity holding a RecyclerView, idles the main looper so layout runs, then reads the span
 * count.
 */
package com.cyvaro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// ColumnGridLayoutManager on a screen in landscape and portrait; CustomCheckboxPreference's title
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    // Attaches a grid of 2 columns before it is laid out; its count is computed after the layout
    private int columnsAfterLayout(boolean reattach) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        activity.setContentView(list);
        // Before any layout the count is still the one passed to the constructor.
        assertEquals(2, manager.getSpanCount());
        // Idling the main looper runs the pending layout pass, where the count is recomputed.
        shadowOf(Looper.getMainLooper()).idle();
        if (reattach) { // attached again, it starts again from the 2 columns asked for
            activity.setContentView(new FrameLayout(activity));
            activity.setContentView(list);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return manager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-land")
    public void landscapeUsesMoreColumns() {
        assertEquals(3, columnsAfterLayout(false)); // 470 wide: 3 columns of 156 are nearest to 320 / 2
        // Detached and attached again, landscape still settles at 3 columns.
        assertEquals(3, columnsAfterLayout(true));
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp-port")
    public void portraitKeepsTheRequestedColumns() {
        // On the same 320 by 470 screen in portrait, the grid keeps the 2 columns asked for.
        assertEquals(2, columnsAfterLayout(false));
    }

    @Test
    public void checkboxTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout item = new FrameLayout(activity);
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // The title starts limited to one line so the test can see whether binding lifts that
        // limit.
        title.setSingleLine(true);
        item.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("Download over mobile data as well as wifi");
        // The hand-built item holds a child with android.R.id.title, so binding finds the title
        // view by that id.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));

        assertEquals("Download over mobile data as well as wifi", title.getText().toString());
        // Max lines of Integer.MAX_VALUE shows the single-line limit is gone and the title can
        // wrap.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}

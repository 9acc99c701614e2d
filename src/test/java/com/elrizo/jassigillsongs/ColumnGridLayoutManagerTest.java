/*
 * Tests how ColumnGridLayoutManager picks its column count from the RecyclerView's width and the
 * screen width. The manager is created with 3 columns. On a wide screen the count is refitted to
 * the view's width; on a narrow screen it stays 3. The order of setting the manager and laying out
 * the view matters: the count is fitted as soon as the width is known, either at once or after the
 * first layout.
 */
package com.elrizo.jassigillsongs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private Activity activity;
    private RecyclerView recyclerView;
    private ColumnGridLayoutManager layoutManager;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        recyclerView = new RecyclerView(activity);
        layoutManager = new ColumnGridLayoutManager(activity, 3);
    }

    /** Puts the RecyclerView, 1640 pixels wide, in the activity's content. */
    private void show() {
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(1640, 400));
    }

    // On an 820 pixel wide screen a third is 273 pixels; of 3 to 11 columns, 1640 / 6 = 273 comes closest.
    @Test
    @Config(qualifiers = "w820dp")
    public void aWideScreenFitsTheColumnsToTheWidth() {
        show();
        // Running the main looper lays the view out, so it has its width before the manager is
        // set.
        TestHost.idle();
        recyclerView.setLayoutManager(layoutManager);
        assertEquals(6, layoutManager.getSpanCount());
    }

    @Test
    public void aNarrowScreenKeepsTheColumns() {
        show();
        TestHost.idle();
        recyclerView.setLayoutManager(layoutManager);
        assertEquals(3, layoutManager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w820dp")
    public void withNoWidthYetTheColumnsAreFittedAfterTheFirstLayout() {
        // Set before the view is shown, the manager has no width to fit yet.
        recyclerView.setLayoutManager(layoutManager);
        show();
        assertEquals(3, layoutManager.getSpanCount());
        TestHost.idle();
        assertEquals(6, layoutManager.getSpanCount());
    }
}

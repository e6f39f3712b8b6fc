package com.fenlalio.moefragmentex;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheImageSiteInTheRightDrawer() throws Exception {
        TestSupport.rules("gallery.rule");
        MainActivity activity = TestSupport.startMain();
        RecyclerView list = activity.findViewById(R.id.drawerRightLayout_RecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Stand-in Gallery", MainActivity.getCurrentSite().getName());
    }

    @Test
    public void startWithAnEmptyRuleFolder() throws Exception {
        TestSupport.rules();
        MainActivity activity = TestSupport.startMain();
        RecyclerView list = activity.findViewById(R.id.drawerRightLayout_RecyclerView);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}

/*
 * Checks that the application singleton is the one Robolectric created and that home opens with
 * its four tab titles in order.
 */
package com.belnenor.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.widget.TextView;

import com.belnenor.wallpapers.ui.activities.HomeActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTest {
    @Test
    public void appStartsOnHomeWithItsFourTabs() {
        assertSame(RuntimeEnvironment.getApplication(), App.getInstance());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TabLayout tabs = home.findViewById(R.id.main_tab_layout);
        String[] titles = {"Trending", "Recent", "Downloads", "Created"};
        assertEquals(titles.length, tabs.getTabCount());
        for (int i = 0; i < titles.length; i++) {
            // Each tab has a custom view, so the title is read from that view's text field rather
            // than from the tab itself.
            TextView text = tabs.getTabAt(i).getCustomView().findViewById(R.id.text);
            assertEquals(titles[i], text.getText().toString());
        }
    }
}

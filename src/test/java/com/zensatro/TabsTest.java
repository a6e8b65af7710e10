package com.zensatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TabsTest extends ServerTest {

    @Test
    public void customerTabsOpenOnTheHomePage() {
        signIn(ALICE);
        TabActivity tabs = startTabs();
        assertTrue(currentTab(tabs) instanceof HomepageActivity);
        assertEquals(TabActivity.HOME, tabs.getTabHost().getCurrentTabTag());
    }
}

package com.zensatro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void startsWithTheManifestApplicationAndShowsTheSplash() {
        assertSame(Application.class, RuntimeEnvironment.getApplication().getClass());
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class).create().get();
        assertNotNull(activity.findViewById(R.id.splash_screen));
    }
}

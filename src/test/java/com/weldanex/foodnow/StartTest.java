package com.weldanex.foodnow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartWithoutAccountShowsSignUp() {
        MainActivity activity = new AppHost().launch();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("F262uA").isVisible());
    }
}

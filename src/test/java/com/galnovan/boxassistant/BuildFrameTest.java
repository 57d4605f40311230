/*
 * Runs under Robolectric with the app's merged manifest and resources. It checks that the launcher
 * entry is home.StartActivity and that the application label resolves to the app_name string.
 */
package com.galnovan.boxassistant;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BuildFrameTest {

    @Test
    public void manifestLauncherIsStartActivityAndResourcesResolve() {
        Application app = RuntimeEnvironment.getApplication();
        // Returns null when no activity is marked as launcher. getComponent then throws and fails
        // the test.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals("com.galnovan.boxassistant.home.StartActivity", launch.getComponent().getClassName());
        assertEquals(app.getString(R.string.app_name), app.getApplicationInfo().loadLabel(app.getPackageManager()));
    }
}

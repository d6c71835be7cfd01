/*
 * Stand-in for the device (not the app's code): Android starts an app in a new process, whose static
 * fields are empty; Robolectric keeps them from one test to the next in the same sandbox. Registered
 * as a Robolectric plugin (src/test/resources/META-INF/services), it ends the previous test's app
 * process (its timers stop, its running tasks finish and what they post is dropped) and empties the
 * app's static singletons before Robolectric creates each test's Application.
 */
package com.raltero.android.stub.device;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowPausedLooper;

public final class NewProcess implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        Device.endProcess();
        ShadowPausedLooper.resetLoopers();
        Device.freshProcess();
    }
}

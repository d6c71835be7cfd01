package com.raltero.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.raltero.android.stub.device.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherOpensSplashThenMainScreen() {
        MainActivity main = Device.launch().get();
        assertSame(main, RalteRoApplication.getInstance().getMainActivity());
        assertNotNull(main.findViewById(R.id.left_drawer));
    }
}

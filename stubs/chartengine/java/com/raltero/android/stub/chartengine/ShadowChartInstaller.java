// Stand-in for the chart unpacker of the native chart engine chartengine2jni (not the real
// engine): a Robolectric shadow of com.raltero.android.util.ChartInstaller's native unpackCharts.
package com.raltero.android.stub.chartengine;

import com.raltero.android.util.ChartInstaller;
import com.raltero.android.util.ResourceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Forwards unpackCharts to EngineData.unpack, preferring the base path ShadowChartLibrary recorded
 * in initLibrary.
 */
@Implements(ChartInstaller.class)
public class ShadowChartInstaller {
    /** Unzips the chart zip into basePath/charts/<first 4 characters of its name>/: 0, or negative for a bad zip. */
    @Implementation
    protected int unpackCharts(String productId, String zippedFile) {
        String base = ShadowChartLibrary.basePath();
        return EngineData.unpack(base != null ? base : ResourceManager.getInstance().getBasePath(), zippedFile);
    }
}

// Stand-in for MPAndroidChart 3.0 (not the real library): only what the app calls.
package com.github.mikephil.charting.components;

/**
 * A vertical axis. Without limits set it leaves 10% of the data range free above and below.
 */
public class YAxis extends AxisBase {

    public YAxis() {
        mSpacePercent = 10f;
    }
}

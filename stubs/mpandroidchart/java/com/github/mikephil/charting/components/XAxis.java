// Stand-in for MPAndroidChart 3.0 (not the real library): only what the app calls.
package com.github.mikephil.charting.components;

/**
 * The horizontal axis, labelled above or below the data.
 */
public class XAxis extends AxisBase {

    /**
     * Only two positions exist here, while MPAndroidChart also has BOTH_SIDED, TOP_INSIDE and
     * BOTTOM_INSIDE.
     */
    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }
}

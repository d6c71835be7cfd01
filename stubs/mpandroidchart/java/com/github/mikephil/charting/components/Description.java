// Stand-in for MPAndroidChart 3.0 (not the real library): only what the app calls.
package com.github.mikephil.charting.components;

/**
 * Text drawn in the lower right corner of the chart while enabled.
 */
public class Description extends ComponentBase {

    /**
     * This text is fixed here, with no setter, while MPAndroidChart's Description has setText.
     */
    private String text = "Description Label";

    public String getText() {
        return text;
    }
}

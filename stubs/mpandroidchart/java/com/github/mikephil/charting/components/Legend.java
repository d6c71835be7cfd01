// Stand-in for MPAndroidChart 3.0 (not the real library): only what the app calls.
package com.github.mikephil.charting.components;

/**
 * The data set labels with their colours, drawn in the lower left corner while enabled.
 */
public class Legend extends ComponentBase {
}

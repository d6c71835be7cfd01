// Stand-in for MPAndroidChart 3.0 (not the real library): only what the app calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.util.Locale;

/**
 * An axis: its range (from the data, or the limits set) and its labels, spaced at a round
 * interval, or evenly when the label count is forced.
 */
public abstract class AxisBase extends ComponentBase {

    protected IAxisValueFormatter mAxisValueFormatter;
    protected int mLabelCount = 6;
    protected boolean mForceLabels;
    protected float mGranularity = 1f;
    protected boolean mGranularityEnabled;
    /** Free space left above and below the data, in percent of its range. */
    protected float mSpacePercent;
    private boolean mCustomAxisMin;
    private boolean mCustomAxisMax;
    private float mCustomMin;
    private float mCustomMax;

    /** Range and label values, set by calculate. */
    public float mAxisMinimum;
    public float mAxisMaximum;
    public float[] mEntries = new float[0];
    /** Decimals of the labels when no formatter is set, set by calculate. */
    public int mDecimals;

    /**
     * Between 2 and 25 labels, at a round interval.
     */
    public void setLabelCount(int count) {
        mLabelCount = Math.max(2, Math.min(25, count));
        mForceLabels = false;
    }

    /**
     * With force, exactly count labels spread evenly from the minimum to the maximum.
     */
    public void setLabelCount(int count, boolean force) {
        setLabelCount(count);
        mForceLabels = force;
    }

    public void setValueFormatter(IAxisValueFormatter formatter) {
        mAxisValueFormatter = formatter;
    }

    /**
     * Smallest interval between labels; turns the granularity on.
     */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
        mGranularityEnabled = true;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mCustomMin = min;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mCustomMax = max;
    }

    public String getFormattedLabel(int index) {
        if (mAxisValueFormatter != null) {
            return mAxisValueFormatter.getFormattedValue(mEntries[index], this);
        }
        return String.format(Locale.getDefault(), "%." + mDecimals + "f", mEntries[index]);
    }

    /**
     * Sets the range from the data range, or the limits set, and computes the labels.
     */
    public void calculate(float dataMin, float dataMax) {
        float min = mCustomAxisMin ? mCustomMin : dataMin;
        float max = mCustomAxisMax ? mCustomMax : dataMax;
        if (min == max) {
            min -= 1f;
            max += 1f;
        }
        float space = Math.abs(max - min) / 100f * mSpacePercent;
        mAxisMinimum = mCustomAxisMin ? min : min - space;
        mAxisMaximum = mCustomAxisMax ? max : max + space;
        computeAxisValues();
    }

    private void computeAxisValues() {
        double min = mAxisMinimum;
        double range = (double) mAxisMaximum - min;
        double first;
        double interval;
        int count;
        if (mForceLabels) {
            first = min;
            interval = range / (mLabelCount - 1);
            count = mLabelCount;
        } else {
            interval = roundToNextSignificant(range / mLabelCount);
            if (mGranularityEnabled && interval < mGranularity) {
                interval = mGranularity;
            }
            // Avoid intervals like 0.7 or 90: go one magnitude up
            double magnitude = roundToNextSignificant(Math.pow(10, (int) Math.log10(interval)));
            if ((int) (interval / magnitude) > 5) {
                interval = 10 * magnitude;
            }
            first = Math.ceil(min / interval) * interval;
            double last = Math.nextUp(Math.floor(mAxisMaximum / interval) * interval);
            count = Math.max(0, (int) Math.floor((last - first) / interval + 1e-9) + 1);
        }
        mEntries = new float[count];
        for (int i = 0; i < count; i++) {
            mEntries[i] = (float) (first + i * interval);
        }
        mDecimals = interval < 1 ? (int) Math.ceil(-Math.log10(interval)) : 0;
    }

    private static double roundToNextSignificant(double number) {
        if (number == 0 || Double.isInfinite(number) || Double.isNaN(number)) {
            return 0;
        }
        double magnitude = Math.pow(10, 1 - (int) Math.ceil(Math.log10(Math.abs(number))));
        return Math.round(number * magnitude) / magnitude;
    }
}

// Stand-in for MPAndroidChart 3.0 (not the real library): only what the app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.ComponentBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/**
 * Line chart drawn on the view's canvas: grid, the data sets (fill, line, circles, values), the
 * highlighted entry, the axes with their labels, legend and description. Data use the left axis.
 * It does not zoom or drag.
 */
public class LineChart extends View {

    private LineData mData;
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private final Legend mLegend = new Legend();
    private Description mDescription = new Description();
    private boolean mHighlightPerTapEnabled = true;
    private boolean mHighlightPerDragEnabled = true;
    // x value of the highlight and its data set; null when nothing is highlighted
    private Float mHighlightX;
    private int mHighlightDataSet;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mContent = new RectF();

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The stand-in neither zooms nor drags, so there is nothing to set.
     */
    public void setPinchZoom(boolean enabled) {
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTapEnabled = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        mHighlightPerDragEnabled = enabled;
    }

    public void setDescription(Description description) {
        mDescription = description;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    /**
     * Removes the data and the highlight.
     */
    public void clear() {
        mData = null;
        mHighlightX = null;
        invalidate();
    }

    /**
     * Highlights the entry of the data set whose x is nearest to x; an index out of range
     * removes the highlight.
     */
    public void highlightValue(float x, int dataSetIndex) {
        if (mData == null || dataSetIndex < 0 || dataSetIndex >= mData.getDataSets().size()) {
            mHighlightX = null;
        } else {
            mHighlightX = x;
            mHighlightDataSet = dataSetIndex;
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mData == null) {
            return false;
        }
        int action = event.getActionMasked();
        // Each tap highlights again here, whereas in MPAndroidChart a tap on the entry that is
        // already highlighted removes the highlight.
        if ((action == MotionEvent.ACTION_UP && mHighlightPerTapEnabled)
                || (action == MotionEvent.ACTION_MOVE && mHighlightPerDragEnabled)) {
            float x = mXAxis.mAxisMinimum + (event.getX() - mContent.left) / mContent.width()
                    * (mXAxis.mAxisMaximum - mXAxis.mAxisMinimum);
            // Only data set 0 can be highlighted by touch here, whereas MPAndroidChart's touch
            // highlighting picks the data set whose entry lies nearest the touch.
            highlightValue(x, 0);
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float pad = 5 * density;
        if (mData == null || mData.getEntryCount() == 0) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(Color.rgb(247, 189, 51));
            mPaint.setTextSize(12 * density);
            mPaint.setTypeface(null);
            mPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mPaint);
            return;
        }
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMin = Float.MAX_VALUE, yMax = -Float.MAX_VALUE;
        for (LineDataSet set : mData.getDataSets()) {
            if (set.getEntryCount() > 0) {
                xMin = Math.min(xMin, set.getXMin());
                xMax = Math.max(xMax, set.getXMax());
                yMin = Math.min(yMin, set.getYMin());
                yMax = Math.max(yMax, set.getYMax());
            }
        }
        mXAxis.calculate(xMin, xMax);
        mAxisLeft.calculate(yMin, yMax);
        mAxisRight.calculate(yMin, yMax);

        // Content area: the view less the room for the labels, legend and padding
        float left = pad, top = pad, right = pad, bottom = pad;
        if (mAxisLeft.isEnabled()) {
            left += maxLabelWidth(mAxisLeft, density) + pad;
        }
        if (mAxisRight.isEnabled()) {
            right += maxLabelWidth(mAxisRight, density) + pad;
        }
        if (mXAxis.isEnabled()) {
            float height = mXAxis.getTextSize() * density + pad;
            if (mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
                bottom += height;
            } else {
                top += height;
            }
        }
        if (mLegend.isEnabled()) {
            bottom += mLegend.getTextSize() * density + pad;
        }
        mContent.set(left, top, getWidth() - right, getHeight() - bottom);
        if (mContent.width() <= 0 || mContent.height() <= 0) {
            return;
        }

        // Grid lines at the labels
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(density);
        mPaint.setColor(Color.GRAY);
        if (mXAxis.isEnabled()) {
            for (float v : mXAxis.mEntries) {
                canvas.drawLine(toPixelX(v), mContent.top, toPixelX(v), mContent.bottom, mPaint);
            }
        }
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (axis.isEnabled()) {
                for (float v : axis.mEntries) {
                    canvas.drawLine(mContent.left, toPixelY(axis, v), mContent.right, toPixelY(axis, v), mPaint);
                }
            }
        }

        canvas.save();
        canvas.clipRect(mContent);
        for (LineDataSet set : mData.getDataSets()) {
            drawDataSet(canvas, set, density);
        }
        canvas.restore();
        drawHighlight(canvas, density);

        // Axis lines and labels
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(density);
        mPaint.setColor(Color.GRAY);
        boolean xBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        if (mXAxis.isEnabled()) {
            float y = xBottom ? mContent.bottom : mContent.top;
            canvas.drawLine(mContent.left, y, mContent.right, y, mPaint);
            applyText(mXAxis, density);
            mPaint.setTextAlign(Paint.Align.CENTER);
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            float baseline = xBottom ? mContent.bottom + pad - fm.ascent : mContent.top - pad - fm.descent;
            for (int i = 0; i < mXAxis.mEntries.length; i++) {
                canvas.drawText(mXAxis.getFormattedLabel(i), toPixelX(mXAxis.mEntries[i]), baseline, mPaint);
            }
        }
        drawYAxis(canvas, mAxisLeft, true, density, pad);
        drawYAxis(canvas, mAxisRight, false, density, pad);

        if (mLegend.isEnabled()) {
            applyText(mLegend, density);
            mPaint.setTextAlign(Paint.Align.LEFT);
            float size = mLegend.getTextSize() * density;
            float baseline = getHeight() - pad - mPaint.getFontMetrics().descent;
            float x = pad;
            for (LineDataSet set : mData.getDataSets()) {
                mPaint.setColor(set.getColor());
                canvas.drawRect(x, baseline - size * 0.8f, x + size * 0.8f, baseline, mPaint);
                x += size + pad / 2;
                mPaint.setColor(mLegend.getTextColor());
                canvas.drawText(set.getLabel(), x, baseline, mPaint);
                x += mPaint.measureText(set.getLabel()) + 2 * pad;
            }
        }
        if (mDescription.isEnabled()) {
            applyText(mDescription, density);
            mPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), getWidth() - pad,
                    getHeight() - pad - mPaint.getFontMetrics().descent, mPaint);
        }
    }

    private void drawDataSet(Canvas canvas, LineDataSet set, float density) {
        int count = set.getEntryCount();
        if (count == 0) {
            return;
        }
        Path line = new Path();
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            if (i == 0) {
                line.moveTo(toPixelX(e.getX()), toPixelY(mAxisLeft, e.getY()));
            } else {
                line.lineTo(toPixelX(e.getX()), toPixelY(mAxisLeft, e.getY()));
            }
        }
        if (set.isDrawFilledEnabled()) {
            // Fill towards zero, or the near end of the axis when the line does not cross zero
            float fillValue = set.getYMin() >= 0 ? mAxisLeft.mAxisMinimum
                    : set.getYMax() <= 0 ? mAxisLeft.mAxisMaximum : 0f;
            float fillY = toPixelY(mAxisLeft, fillValue);
            Path fill = new Path(line);
            fill.lineTo(toPixelX(set.getEntryForIndex(count - 1).getX()), fillY);
            fill.lineTo(toPixelX(set.getEntryForIndex(0).getX()), fillY);
            fill.close();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor((set.getFillAlpha() << 24) | (set.getFillColor() & 0xffffff));
            canvas.drawPath(fill, mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(set.getLineWidth() * density);
        mPaint.setColor(set.getColor());
        canvas.drawPath(line, mPaint);

        float radius = set.getCircleRadius() * density;
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(9 * density);
        mPaint.setTypeface(null);
        for (int i = 0; i < count; i++) {
            Entry e = set.getEntryForIndex(i);
            float px = toPixelX(e.getX());
            float py = toPixelY(mAxisLeft, e.getY());
            if (set.isDrawCirclesEnabled()) {
                mPaint.setColor(set.getCircleColor());
                canvas.drawCircle(px, py, radius, mPaint);
                if (set.isDrawCircleHoleEnabled()) {
                    mPaint.setColor(Color.WHITE);
                    canvas.drawCircle(px, py, radius / 2, mPaint);
                }
            }
            if (set.isDrawValuesEnabled()) {
                mPaint.setColor(Color.BLACK);
                canvas.drawText(String.format("%.1f", e.getY()), px, py - radius - 2 * density, mPaint);
            }
        }
    }

    private void drawHighlight(Canvas canvas, float density) {
        if (mHighlightX == null || mHighlightDataSet >= mData.getDataSets().size()) {
            return;
        }
        LineDataSet set = mData.getDataSets().get(mHighlightDataSet);
        Entry e = set.getEntryForXValue(mHighlightX);
        if (e == null || !set.isDrawHighlightIndicatorsEnabled()) {
            return;
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(set.getHighlightLineWidth() * density);
        mPaint.setColor(set.getHighLightColor());
        float px = toPixelX(e.getX());
        float py = toPixelY(mAxisLeft, e.getY());
        canvas.drawLine(px, mContent.top, px, mContent.bottom, mPaint);
        canvas.drawLine(mContent.left, py, mContent.right, py, mPaint);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean isLeft, float density, float pad) {
        if (!axis.isEnabled()) {
            return;
        }
        float x = isLeft ? mContent.left : mContent.right;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(density);
        mPaint.setColor(Color.GRAY);
        canvas.drawLine(x, mContent.top, x, mContent.bottom, mPaint);
        applyText(axis, density);
        mPaint.setTextAlign(isLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        float labelX = isLeft ? x - pad : x + pad;
        for (int i = 0; i < axis.mEntries.length; i++) {
            float y = toPixelY(axis, axis.mEntries[i]) - (fm.ascent + fm.descent) / 2;
            canvas.drawText(axis.getFormattedLabel(i), labelX, y, mPaint);
        }
    }

    private float maxLabelWidth(AxisBase axis, float density) {
        applyText(axis, density);
        float width = 0;
        for (int i = 0; i < axis.mEntries.length; i++) {
            width = Math.max(width, mPaint.measureText(axis.getFormattedLabel(i)));
        }
        return width;
    }

    private void applyText(ComponentBase component, float density) {
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(component.getTextColor());
        mPaint.setTextSize(component.getTextSize() * density);
        mPaint.setTypeface(component.getTypeface());
    }

    private float toPixelX(float x) {
        double range = (double) mXAxis.mAxisMaximum - mXAxis.mAxisMinimum;
        return (float) (mContent.left + (x - (double) mXAxis.mAxisMinimum) / range * mContent.width());
    }

    private float toPixelY(YAxis axis, float y) {
        double range = (double) axis.mAxisMaximum - axis.mAxisMinimum;
        return (float) (mContent.bottom - (y - (double) axis.mAxisMinimum) / range * mContent.height());
    }
}

// Stand-in for MPAndroidChart (served by no registry these machines reach): a chart view that draws its data
// with axis labels from the axes' formatters and a legend of the series labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import java.util.List;

public abstract class Chart<T> extends View {
    private T data;
    /**
     * The description is never drawn here, while MPAndroidChart draws its text by default.
     */
    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final float[] extraOffsets = new float[4];
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected float left, top, right, bottom, xMin, xMax, yMin, yMax;

    public Chart(Context context, AttributeSet attrs) { super(context, attrs); }

    public T getData() { return data; }
    public void setData(T data) { this.data = data; invalidate(); }
    public void clear() { data = null; invalidate(); }
    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    public XAxis getXAxis() { return xAxis; }
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        extraOffsets[0] = left; extraOffsets[1] = top; extraOffsets[2] = right; extraOffsets[3] = bottom;
    }

    /** The data's series, each drawn in turn and named in the legend. */
    protected abstract List<? extends IDataSet<?>> dataSets();
    protected abstract void drawData(Canvas canvas);

    /** The colour that stands for a series in the legend. */
    protected int legendColor(IDataSet<?> set) { return set.getColor(); }

    protected float px(float x) { return left + (x - xMin) / (xMax - xMin) * (right - left); }
    protected float py(float y) { return bottom - (y - yMin) / (yMax - yMin) * (bottom - top); }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        paint.setTextSize(10 * density);
        if (data == null) {
            paint.setColor(legend.getTextColor());
            canvas.drawText("No chart data available.", 8 * density, getHeight() / 2f, paint);
            return;
        }
        boolean any = false;
        xMin = yMin = Float.MAX_VALUE; xMax = yMax = -Float.MAX_VALUE;
        for (IDataSet<?> set : dataSets()) {
            for (Entry e : set.getEntries()) {
                any = true;
                xMin = Math.min(xMin, e.getX()); xMax = Math.max(xMax, e.getX());
                yMin = Math.min(yMin, e.getY()); yMax = Math.max(yMax, e.getY());
            }
        }
        if (!any) { xMin = yMin = 0f; xMax = yMax = 1f; }
        adjustRange();
        // Only the left axis's custom minimum and maximum set the y range; a custom range on the
        // right axis is ignored, while MPAndroidChart gives each y axis its own range.
        if (xAxis.getCustomMinimum() != null) xMin = xAxis.getCustomMinimum();
        if (xAxis.getCustomMaximum() != null) xMax = xAxis.getCustomMaximum();
        if (axisLeft.getCustomMinimum() != null) yMin = axisLeft.getCustomMinimum();
        if (axisLeft.getCustomMaximum() != null) yMax = axisLeft.getCustomMaximum();
        if (xMax <= xMin) { xMin -= 1f; xMax += 1f; }
        if (yMax <= yMin) { yMin -= 1f; yMax += 1f; }

        left = (axisLeft.isEnabled() ? 36 : 8) * density + extraOffsets[0] * density;
        right = getWidth() - (axisRight.isEnabled() ? 36 : 8) * density - extraOffsets[2] * density;
        top = (legend.isEnabled() ? 22 : 8) * density + extraOffsets[1] * density;
        bottom = getHeight() - (xAxis.isEnabled() ? 22 : 8) * density - extraOffsets[3] * density;

        if (axisLeft.isEnabled()) drawYLabels(canvas, axisLeft, 4 * density);
        if (axisRight.isEnabled()) drawYLabels(canvas, axisRight, right + 4 * density);
        if (xAxis.isEnabled()) drawXLabels(canvas, density);
        canvas.save();
        canvas.clipRect(left - 8 * density, top - 8 * density, right + 8 * density, bottom + 8 * density);
        drawData(canvas);
        canvas.restore();
        if (legend.isEnabled()) {
            float x = left;
            for (IDataSet<?> set : dataSets()) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(legendColor(set));
                canvas.drawRect(x, 6 * density, x + 8 * density, 14 * density, paint);
                paint.setColor(legend.getTextColor());
                String label = set.getLabel() == null ? "" : set.getLabel();
                canvas.drawText(label, x + 11 * density, 14 * density, paint);
                x += paint.measureText(label) + 22 * density;
            }
        }
    }

    /** Lets a chart widen the range that its data gives (bars start at zero and need room on the sides). */
    protected void adjustRange() { }

    private void drawYLabels(Canvas canvas, AxisBase axis, float x) {
        paint.setStyle(Paint.Style.FILL);
        // This draws five labels evenly spaced from yMin to yMax, unlike MPAndroidChart, which
        // uses a label count and rounded intervals.
        for (int i = 0; i <= 4; i++) {
            float v = yMin + (yMax - yMin) * i / 4f;
            paint.setColor(axis.getGridColor());
            if (axis.isDrawGridLinesEnabled()) canvas.drawLine(left, py(v), right, py(v), paint);
            paint.setColor(axis.getTextColor());
            canvas.drawText(axis.getValueFormatter().getFormattedValue(v), x, py(v) + 4, paint);
        }
    }

    private void drawXLabels(Canvas canvas, float density) {
        float step = xAxis.isGranularityEnabled() ? xAxis.getGranularity() : 1f;
        while ((xMax - xMin) / step > 12) step *= 2;
        float y = xAxis.getPosition() == XAxis.XAxisPosition.TOP ? top - 4 * density : bottom + 14 * density;
        for (float v = (float) Math.ceil(xMin / step) * step; v <= xMax + 1e-3f; v += step) {
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(xAxis.getGridColor());
                canvas.drawLine(px(v), top, px(v), bottom, paint);
            }
            paint.setColor(xAxis.getTextColor());
            String label = xAxis.getValueFormatter().getFormattedValue(v);
            canvas.save();
            canvas.rotate(xAxis.getLabelRotationAngle(), px(v), y);
            canvas.drawText(label, px(v) - paint.measureText(label) / 2, y, paint);
            canvas.restore();
        }
    }
}

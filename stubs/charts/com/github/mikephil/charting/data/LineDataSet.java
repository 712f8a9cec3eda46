// Stand-in for MPAndroidChart: a line series, drawn as segments, dots and value labels.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    public enum Mode { LINEAR, CUBIC_BEZIER }

    private float lineWidth = 1f;
    private boolean dashed;
    private boolean drawCircles = true;
    private int circleColor = Color.rgb(140, 234, 255);
    private float circleRadius = 4f;
    private Mode mode = Mode.LINEAR;

    public LineDataSet(List<Entry> entries, String label) { super(entries, label); }

    public float getLineWidth() { return lineWidth; }
    public void setLineWidth(float width) { lineWidth = width; }
    /**
     * This only marks the line as dashed; the lengths and phase are dropped, and LineChart draws
     * fixed 10 and 5 dp dashes.
     */
    public void enableDashedLine(float lineLength, float spaceLength, float phase) { dashed = true; }
    public boolean isDashedLineEnabled() { return dashed; }
    public boolean isDrawCirclesEnabled() { return drawCircles; }
    public void setDrawCircles(boolean enabled) { drawCircles = enabled; }
    public int getCircleColor() { return circleColor; }
    public void setCircleColor(int color) { circleColor = color; }
    public float getCircleRadius() { return circleRadius; }
    public void setCircleRadius(float radius) { circleRadius = radius; }
    /**
     * Ignored here, while MPAndroidChart draws a hole in each circle by default.
     */
    public void setDrawCircleHole(boolean enabled) { }
    public Mode getMode() { return mode; }
    public void setMode(Mode mode) { this.mode = mode; }
}

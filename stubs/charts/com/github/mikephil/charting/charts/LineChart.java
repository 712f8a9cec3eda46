// Stand-in for MPAndroidChart: draws each series as line segments, dots and value labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.util.ArrayList;
import java.util.List;

public class LineChart extends Chart<LineData> {
    public LineChart(Context context) { super(context); }
    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected List<float[]> points() {
        List<float[]> all = new ArrayList<>();
        for (ILineDataSet set : getData().getDataSets()) {
            float[] p = new float[set.getEntries().size() * 2];
            for (int i = 0; i < set.getEntries().size(); i++) {
                p[2 * i] = set.getEntries().get(i).getX();
                p[2 * i + 1] = set.getEntries().get(i).getY();
            }
            all.add(p);
        }
        return all;
    }

    @Override
    protected List<String> labels() {
        List<String> labels = new ArrayList<>();
        for (ILineDataSet set : getData().getDataSets()) labels.add(set.getLabel());
        return labels;
    }

    @Override
    protected List<Integer> labelColors() {
        List<Integer> colors = new ArrayList<>();
        for (ILineDataSet set : getData().getDataSets()) colors.add(set.getLineWidth() > 0 ? set.getColor() : set.getCircleColor());
        return colors;
    }

    @Override
    protected void drawData(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        for (ILineDataSet set : getData().getDataSets()) {
            List<Entry> entries = set.getEntries();
            if (set.getLineWidth() > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(set.getColor());
                paint.setStrokeWidth(set.getLineWidth() * density);
                paint.setPathEffect(set.isDashedLineEnabled() ? new DashPathEffect(new float[] {10 * density, 5 * density}, 0) : null);
                for (int i = 1; i < entries.size(); i++) {
                    canvas.drawLine(px(entries.get(i - 1).getX()), py(entries.get(i - 1).getY()),
                            px(entries.get(i).getX()), py(entries.get(i).getY()), paint);
                }
                paint.setPathEffect(null);
                paint.setStrokeWidth(0);
            }
            paint.setStyle(Paint.Style.FILL);
            for (Entry e : entries) {
                if (set.isDrawCirclesEnabled()) {
                    paint.setColor(set.getCircleColor());
                    canvas.drawCircle(px(e.getX()), py(e.getY()), set.getCircleRadius() * density, paint);
                }
                if (set.isDrawValuesEnabled()) {
                    String label = set.getValueFormatter().getPointLabel(e);
                    if (label == null) continue;
                    paint.setColor(set.getValueTextColor());
                    paint.setTextSize(set.getValueTextSize() * density);
                    canvas.drawText(label, px(e.getX()) - paint.measureText(label) / 2, py(e.getY()) - 6 * density, paint);
                    paint.setTextSize(10 * density);
                }
            }
        }
    }
}

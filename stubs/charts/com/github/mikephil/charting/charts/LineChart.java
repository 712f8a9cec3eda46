// Stand-in for MPAndroidChart: draws each series as line segments, dots and value labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.util.List;

public class LineChart extends Chart<LineData> {
    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected List<ILineDataSet> dataSets() { return getData().getDataSets(); }

    @Override
    protected int legendColor(IDataSet<?> set) {
        ILineDataSet line = (ILineDataSet) set;
        return line.getLineWidth() > 0 ? line.getColor() : line.getCircleColor();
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
                // Every series is joined with straight segments, even one set to
                // Mode.CUBIC_BEZIER, which MPAndroidChart draws as a curve.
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

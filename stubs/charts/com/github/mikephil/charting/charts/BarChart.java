// Stand-in for MPAndroidChart: draws each entry as a bar from zero, with its value on top.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import java.util.List;

public class BarChart extends Chart<BarData> {
    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected List<BarDataSet> dataSets() { return getData().getDataSets(); }

    @Override
    protected void adjustRange() {
        float half = getData().getBarWidth() / 2f;
        // This always widens x by half a bar on each side, while MPAndroidChart does so only after
        // setFitBars(true).
        xMin -= half; xMax += half;
        yMin = Math.min(0f, yMin); yMax = Math.max(0f, yMax) * 1.1f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        float half = getData().getBarWidth() / 2f;
        for (BarDataSet set : getData().getDataSets()) {
            for (int i = 0; i < set.getEntries().size(); i++) {
                BarEntry e = set.getEntries().get(i);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.getColor(i));
                canvas.drawRect(px(e.getX() - half), py(Math.max(0f, e.getY())), px(e.getX() + half), py(Math.min(0f, e.getY())), paint);
                if (set.isDrawValuesEnabled()) {
                    String label = set.getValueFormatter().getPointLabel(e);
                    paint.setColor(set.getValueTextColor());
                    paint.setTextSize(set.getValueTextSize() * density);
                    canvas.drawText(label, px(e.getX()) - paint.measureText(label) / 2, py(e.getY()) - 4 * density, paint);
                    paint.setTextSize(10 * density);
                }
            }
        }
    }
}

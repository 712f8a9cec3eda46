// Stand-in for MPAndroidChart: what a line chart draws from a series.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;

public interface ILineDataSet extends IDataSet<Entry> {
    float getLineWidth();
    boolean isDashedLineEnabled();
    boolean isDrawCirclesEnabled();
    int getCircleColor();
    float getCircleRadius();
    boolean isDrawValuesEnabled();
    int getValueTextColor();
    float getValueTextSize();
    ValueFormatter getValueFormatter();
}

// Stand-in for MPAndroidChart: the series a LineChart draws.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineData {
    private final List<ILineDataSet> dataSets = new ArrayList<>();

    public LineData(ILineDataSet... sets) { dataSets.addAll(Arrays.asList(sets)); }
    /**
     * This copies the given list, while MPAndroidChart keeps that list itself.
     */
    public LineData(List<ILineDataSet> sets) { dataSets.addAll(sets); }

    public void addDataSet(ILineDataSet set) { dataSets.add(set); }
    public List<ILineDataSet> getDataSets() { return dataSets; }
}

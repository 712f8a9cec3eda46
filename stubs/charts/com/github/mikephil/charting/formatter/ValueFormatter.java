// Stand-in for MPAndroidChart: turns axis values and point values into label text.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import java.util.Locale;

public abstract class ValueFormatter {
    public String getFormattedValue(float value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.format(Locale.US, "%.1f", value);
    }

    public String getPointLabel(Entry entry) { return getFormattedValue(entry.getY()); }
}

// Stand-in for MPAndroidChart: the chart's legend of series labels.
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}

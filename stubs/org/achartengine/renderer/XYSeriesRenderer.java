// Stand-in for AChartEngine's XYSeriesRenderer: keeps whether the series shows its legend item;
// the setters that only change how a line looks do nothing.
package org.achartengine.renderer;

import android.graphics.Paint;

import org.achartengine.chart.PointStyle;

import java.text.NumberFormat;

public class XYSeriesRenderer {
    private boolean mShowLegendItem = true;

    public void setShowLegendItem(boolean showLegend) {
        mShowLegendItem = showLegend;
    }

    public boolean isShowLegendItem() {
        return mShowLegendItem;
    }

    public void setChartValuesTextSize(float textSize) {}
    public void setChartValuesSpacing(float spacing) {}
    public void setPointStyle(PointStyle style) {}
    public void setFillPoints(boolean fill) {}
    public void setLineWidth(float lineWidth) {}
    public void setChartValuesTextAlign(Paint.Align align) {}
    public void setColor(int color) {}
    public void setChartValuesFormat(NumberFormat format) {}
}

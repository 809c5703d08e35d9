// Stand-in for AChartEngine's XYMultipleSeriesRenderer: keeps the axis ranges, the X text labels
// and the series renderers; the setters that only change how a chart looks do nothing.
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class XYMultipleSeriesRenderer {
    /**
     * These bounds read as 0 in this stub until set. AChartEngine instead leaves them unset and
     * fits an unset axis to the data when drawing.
     */
    private double mXMin, mXMax, mYMin, mYMax;
    private final Map<Double, String> mXTextLabels = new TreeMap<>();
    private final List<XYSeriesRenderer> mRenderers = new ArrayList<>();

    public double getXAxisMin() { return mXMin; }
    public void setXAxisMin(double min) { mXMin = min; }
    public double getXAxisMax() { return mXMax; }
    public void setXAxisMax(double max) { mXMax = max; }
    public double getYAxisMin() { return mYMin; }
    public void setYAxisMin(double min) { mYMin = min; }
    public double getYAxisMax() { return mYMax; }
    public void setYAxisMax(double max) { mYMax = max; }

    public void addXTextLabel(double x, String text) {
        mXTextLabels.put(x, text);
    }

    public void clearXTextLabels() {
        mXTextLabels.clear();
    }

    public Map<Double, String> getXTextLabels() {
        return mXTextLabels;
    }

    public void addSeriesRenderer(XYSeriesRenderer renderer) {
        mRenderers.add(renderer);
    }

    public XYSeriesRenderer getSeriesRendererAt(int index) {
        return mRenderers.get(index);
    }

    public void setShowGrid(boolean showGrid) {}
    public void setShowCustomTextGrid(boolean showGrid) {}
    public void setGridColor(int color) {}
    public void setXRoundedLabels(boolean rounded) {}
    public void setClickEnabled(boolean enabled) {}
    public void setMarginsColor(int color) {}
    public void setBackgroundColor(int color) {}
    public void setApplyBackgroundColor(boolean apply) {}
    public void setYLabels(int yLabels) {}
    public void setXLabels(int xLabels) {}
    public void setPanLimits(double[] panLimits) {}
    public void setZoomLimits(double[] zoomLimits) {}
    public void setPanEnabled(boolean enabledX, boolean enabledY) {}
    public void setZoomEnabled(boolean enabledX, boolean enabledY) {}
    public void setChartTitle(String title) {}
    public void setShowLegend(boolean showLegend) {}
    public void setFitLegend(boolean fit) {}
    public void setXLabelsAlign(Paint.Align align) {}
    public void setXLabelsColor(int color) {}
    public void setYLabelsAlign(Paint.Align align) {}
    public void setYLabelsColor(int scale, int color) {}
    public void setAxesColor(int color) {}
    public void setLabelsColor(int color) {}
    public void setMargins(int[] margins) {}
    public void setChartTitleTextSize(float textSize) {}
    public void setLegendTextSize(float textSize) {}
    public void setLabelsTextSize(float textSize) {}
}

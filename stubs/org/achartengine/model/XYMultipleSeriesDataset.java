// Stand-in for AChartEngine's XYMultipleSeriesDataset: the series a chart shows.
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {
    private final List<XYSeries> mSeries = new ArrayList<>();

    public void addSeries(XYSeries series) {
        mSeries.add(series);
    }

    public void clear() {
        mSeries.clear();
    }

    public XYSeries getSeriesAt(int index) {
        return mSeries.get(index);
    }
}

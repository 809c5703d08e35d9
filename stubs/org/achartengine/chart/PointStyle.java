// Stand-in for AChartEngine's PointStyle: the styles this app names.
package org.achartengine.chart;

public enum PointStyle {
    X, CIRCLE, TRIANGLE, SQUARE, DIAMOND
}

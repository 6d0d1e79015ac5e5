/*
 * Small stand-in for the outside AChartEngine library (PointStyle), which no reachable
 * registry serves. Written only from this app's calls: XYSeriesRenderer.setPointStyle(
 * PointStyle.CIRCLE).
 */
package org.achartengine.chart;

/**
 * Only CIRCLE exists here; AChartEngine's PointStyle also has X, TRIANGLE, SQUARE, DIAMOND and
 * POINT.
 */
public enum PointStyle {
	CIRCLE
}

/*
 * Small stand-in for the outside AChartEngine library (XYSeriesRenderer), which no reachable
 * registry serves. Written only from this app's calls: setPointStyle, setColor,
 * setFillPoints, setLineWidth. The getters are read by the stand-in's GraphicalView to draw.
 */
package org.achartengine.renderer;

import android.graphics.Color;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {

	/**
	 * Null until set here, so no dots are drawn; AChartEngine's XYSeriesRenderer starts at
	 * PointStyle.POINT.
	 */
	private PointStyle pointStyle;
	private int color = Color.BLUE;
	private boolean fillPoints;
	private float lineWidth = 1f;

	public void setPointStyle(PointStyle pointStyle) {
		this.pointStyle = pointStyle;
	}

	public PointStyle getPointStyle() {
		return pointStyle;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getColor() {
		return color;
	}

	public void setFillPoints(boolean fillPoints) {
		this.fillPoints = fillPoints;
	}

	public boolean isFillPoints() {
		return fillPoints;
	}

	public void setLineWidth(float lineWidth) {
		this.lineWidth = lineWidth;
	}

	public float getLineWidth() {
		return lineWidth;
	}
}

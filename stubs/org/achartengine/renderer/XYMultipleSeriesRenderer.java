/*
 * Small stand-in for the outside AChartEngine library (XYMultipleSeriesRenderer), which no
 * reachable registry serves. Written only from this app's calls (GraphFragment.initRenderer
 * and update): it stores every setting set; getters exist only for what the stand-in's
 * GraphicalView reads to draw (series renderers, axis ranges, margins, point size,
 * antialiasing). An axis bound never set reads as Double.NaN, meaning "take it from the data".
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {

	private final List<XYSeriesRenderer> seriesRenderers = new ArrayList<XYSeriesRenderer>();

	/**
	 * Every setting without a getter (label alignment, sizes and padding, colours, scroll, legend,
	 * grid, titles, pan and zoom flags and limits) is only stored and never read here, so it
	 * changes nothing on screen. AChartEngine's renderer uses these values to draw and to handle
	 * touches.
	 */
	private Paint.Align xLabelsAlign;
	private Paint.Align yLabelsAlign;
	private int axesColor;
	private int backgroundColor;
	private int marginsColor;
	private int labelsColor;
	private boolean inScroll;
	private boolean showLegend = true;
	private float axisTitleTextSize;
	private boolean showGrid;
	private float chartTitleTextSize;
	private float labelsTextSize;
	private float legendTextSize;
	private float pointSize = 3f;
	private boolean antialiasing = true;
	private int xLabels;
	private int yLabels;
	private int[] margins = new int[] { 20, 30, 10, 20 };
	private double xAxisMin = Double.NaN;
	private double xAxisMax = Double.NaN;
	private double yAxisMin = Double.NaN;
	private double yAxisMax = Double.NaN;
	private float yLabelsPadding;
	private float xLabelsPadding;
	private boolean zoomXEnabled = true;
	private boolean zoomYEnabled = true;
	private boolean panXEnabled = true;
	private boolean panYEnabled = true;
	private String xTitle = "";
	private String yTitle = "";
	private double[] panLimits;
	private double[] zoomLimits;

	public synchronized void addSeriesRenderer(XYSeriesRenderer renderer) {
		seriesRenderers.add(renderer);
	}

	public synchronized int getSeriesRendererCount() {
		return seriesRenderers.size();
	}

	public synchronized XYSeriesRenderer getSeriesRendererAt(int index) {
		return seriesRenderers.get(index);
	}

	public void setXLabelsAlign(Paint.Align align) {
		this.xLabelsAlign = align;
	}

	public void setYLabelsAlign(Paint.Align align) {
		this.yLabelsAlign = align;
	}

	public void setAxesColor(int color) {
		this.axesColor = color;
	}

	public void setBackgroundColor(int color) {
		this.backgroundColor = color;
	}

	public void setMarginsColor(int color) {
		this.marginsColor = color;
	}

	public void setLabelsColor(int color) {
		this.labelsColor = color;
	}

	public void setInScroll(boolean inScroll) {
		this.inScroll = inScroll;
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	public void setAxisTitleTextSize(float size) {
		this.axisTitleTextSize = size;
	}

	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
	}

	public void setChartTitleTextSize(float size) {
		this.chartTitleTextSize = size;
	}

	public void setLabelsTextSize(float size) {
		this.labelsTextSize = size;
	}

	public void setLegendTextSize(float size) {
		this.legendTextSize = size;
	}

	public void setPointSize(float size) {
		this.pointSize = size;
	}

	public float getPointSize() {
		return pointSize;
	}

	public void setAntialiasing(boolean antialiasing) {
		this.antialiasing = antialiasing;
	}

	public boolean isAntialiasing() {
		return antialiasing;
	}

	public void setXLabels(int xLabels) {
		this.xLabels = xLabels;
	}

	public void setYLabels(int yLabels) {
		this.yLabels = yLabels;
	}

	/** Margins in pixels: top, left, bottom, right. */
	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public int[] getMargins() {
		return margins;
	}

	public void setXAxisMin(double min) {
		this.xAxisMin = min;
	}

	public double getXAxisMin() {
		return xAxisMin;
	}

	public void setXAxisMax(double max) {
		this.xAxisMax = max;
	}

	public double getXAxisMax() {
		return xAxisMax;
	}

	public void setYAxisMin(double min) {
		this.yAxisMin = min;
	}

	public double getYAxisMin() {
		return yAxisMin;
	}

	public void setYAxisMax(double max) {
		this.yAxisMax = max;
	}

	public double getYAxisMax() {
		return yAxisMax;
	}

	public void setYLabelsPadding(float padding) {
		this.yLabelsPadding = padding;
	}

	public void setXLabelsPadding(float padding) {
		this.xLabelsPadding = padding;
	}

	public void setZoomEnabled(boolean xEnabled, boolean yEnabled) {
		this.zoomXEnabled = xEnabled;
		this.zoomYEnabled = yEnabled;
	}

	public void setPanEnabled(boolean xEnabled, boolean yEnabled) {
		this.panXEnabled = xEnabled;
		this.panYEnabled = yEnabled;
	}

	public void setXTitle(String title) {
		this.xTitle = title;
	}

	public void setYTitle(String title) {
		this.yTitle = title;
	}

	/** Pan limits: minX, maxX, minY, maxY. */
	public void setPanLimits(double[] panLimits) {
		this.panLimits = panLimits;
	}

	/** Zoom limits: minX, maxX, minY, maxY. */
	public void setZoomLimits(double[] zoomLimits) {
		this.zoomLimits = zoomLimits;
	}
}

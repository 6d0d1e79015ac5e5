/*
 * Small stand-in for the outside AChartEngine library (XYMultipleSeriesDataset), which no
 * reachable registry serves. Written only from this app's calls: new
 * XYMultipleSeriesDataset(), addSeries(TimeSeries), removeSeries(int). getSeriesCount and
 * getSeriesAt are read by the stand-in's GraphicalView to draw.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesDataset {

	/**
	 * Holds only TimeSeries, whereas AChartEngine's dataset takes any XYSeries.
	 */
	private final List<TimeSeries> series = new ArrayList<TimeSeries>();

	public synchronized void addSeries(TimeSeries s) {
		series.add(s);
	}

	public synchronized void removeSeries(int index) {
		series.remove(index);
	}

	public synchronized int getSeriesCount() {
		return series.size();
	}

	public synchronized TimeSeries getSeriesAt(int index) {
		return series.get(index);
	}
}

/*
 * Small stand-in for the outside AChartEngine library (ChartFactory), which no reachable
 * registry serves. Written only from this app's call: ChartFactory.getTimeChartView(context,
 * dataset, renderer, format). The date format string (used by the real library for X labels)
 * is accepted and unused, since this stand-in draws no labels.
 */
package org.achartengine;

import android.content.Context;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

public final class ChartFactory {

	private ChartFactory() {
	}

	public static GraphicalView getTimeChartView(Context context,
			XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer, String format) {
		// Passes dataset and renderer on unchecked. AChartEngine's ChartFactory throws
		// IllegalArgumentException when either is null or their series counts differ.
		return new GraphicalView(context, dataset, renderer);
	}
}

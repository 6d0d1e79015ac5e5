/*
 * Small stand-in for the outside AChartEngine library (GraphicalView), which no reachable
 * registry serves. Written only from this app's calls: GraphFragment adds it to a layout, sets
 * an OnTouchListener and background colour, forwards touch events to onTouchEvent (the plain
 * View one) and calls repaint() after changing the dataset or renderer.
 *
 * A plain android.view.View that draws series i of the dataset with series renderer i as a
 * polyline (Canvas.drawLine between consecutive points) in the renderer's colour and line
 * width, plus a dot per point for PointStyle.CIRCLE, scaled into the renderer's X/Y axis range
 * inside its margins. An axis bound that is not set (NaN) comes from the data; an empty or
 * zero-width range is widened so nothing divides by zero. No axes, labels, grid or legend.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.achartengine.chart.PointStyle;
import org.achartengine.model.TimeSeries;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Touches do nothing here, since onTouchEvent is not overridden: the plain View method runs, so
 * the chart never pans or zooms. AChartEngine's GraphicalView pans and zooms on touch when the
 * renderer enables it.
 */
public class GraphicalView extends View {

	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final Paint paint = new Paint();

	GraphicalView(Context context, XYMultipleSeriesDataset dataset,
			XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	/** Redraws the chart; may be called from any thread. */
	public void repaint() {
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int[] m = renderer.getMargins();
		int top = marginAt(m, 0);
		int left = marginAt(m, 1);
		int bottom = getHeight() - marginAt(m, 2);
		int right = getWidth() - marginAt(m, 3);
		if (right <= left || bottom <= top) {
			return;
		}

		double[] range = axisRange();
		double minX = range[0];
		double maxX = range[1];
		double minY = range[2];
		double maxY = range[3];
		double xScale = (right - left) / (maxX - minX);
		double yScale = (bottom - top) / (maxY - minY);

		paint.setAntiAlias(renderer.isAntialiasing());
		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		int seriesCount = dataset.getSeriesCount();
		int rendererCount = renderer.getSeriesRendererCount();
		// If the two counts differ, the extra series or renderers are skipped. AChartEngine's
		// ChartFactory instead refuses such a pair with an IllegalArgumentException when the view
		// is made.
		for (int i = 0; i < seriesCount && i < rendererCount; i++) {
			TimeSeries series = dataset.getSeriesAt(i);
			XYSeriesRenderer sr = renderer.getSeriesRendererAt(i);
			paint.setColor(sr.getColor());
			paint.setStrokeWidth(sr.getLineWidth());
			float lastX = 0;
			float lastY = 0;
			int n = series.getItemCount();
			for (int p = 0; p < n; p++) {
				float x = (float) (left + (series.getX(p) - minX) * xScale);
				float y = (float) (bottom - (series.getY(p) - minY) * yScale);
				if (p > 0) {
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawLine(lastX, lastY, x, y, paint);
				}
				if (sr.getPointStyle() == PointStyle.CIRCLE) {
					paint.setStyle(sr.isFillPoints() ? Paint.Style.FILL : Paint.Style.STROKE);
					canvas.drawCircle(x, y, renderer.getPointSize(), paint);
				}
				lastX = x;
				lastY = y;
			}
		}
		canvas.restore();
	}

	private static int marginAt(int[] margins, int index) {
		return (margins != null && margins.length > index) ? margins[index] : 0;
	}

	/** minX, maxX, minY, maxY: the renderer's bounds, or the data's where unset; never empty. */
	private double[] axisRange() {
		double dMinX = Double.MAX_VALUE;
		double dMaxX = -Double.MAX_VALUE;
		double dMinY = Double.MAX_VALUE;
		double dMaxY = -Double.MAX_VALUE;
		for (int i = 0; i < dataset.getSeriesCount(); i++) {
			TimeSeries s = dataset.getSeriesAt(i);
			if (s.getItemCount() > 0) {
				dMinX = Math.min(dMinX, s.getMinX());
				dMaxX = Math.max(dMaxX, s.getMaxX());
				dMinY = Math.min(dMinY, s.getMinY());
				dMaxY = Math.max(dMaxY, s.getMaxY());
			}
		}
		double[] x = bounds(renderer.getXAxisMin(), renderer.getXAxisMax(), dMinX, dMaxX);
		double[] y = bounds(renderer.getYAxisMin(), renderer.getYAxisMax(), dMinY, dMaxY);
		return new double[] { x[0], x[1], y[0], y[1] };
	}

	private static double[] bounds(double setMin, double setMax, double dataMin, double dataMax) {
		boolean haveData = dataMin <= dataMax;
		double min = usable(setMin) ? setMin : (haveData ? dataMin : 0);
		double max = usable(setMax) ? setMax : (haveData ? dataMax : 1);
		if (!(max > min)) {
			// Zero-width (or inverted) range: centre it and give it a width of at least 1.
			double mid = usable((min + max) / 2) ? (min + max) / 2 : 0;
			double half = Math.max(1, Math.abs(mid) * 0.05);
			min = mid - half;
			max = mid + half;
		}
		return new double[] { min, max };
	}

	private static boolean usable(double v) {
		return !Double.isNaN(v) && !Double.isInfinite(v) && Math.abs(v) < Double.MAX_VALUE / 4;
	}
}

/*
 * Small stand-in for the outside AChartEngine library (TimeSeries), which no reachable
 * registry serves. Written only from this app's calls: new TimeSeries(title), add(Date,
 * double), getItemCount(), getMinX(), getMaxX(), getMinY(), getMaxY().
 *
 * X values are the dates' epoch milliseconds. Points are kept in the order added. For an empty
 * series the minimums are Double.MAX_VALUE and the maximums -Double.MAX_VALUE: GraphFragment
 * only sets its X axis from them when getItemCount() > 0, clamps its Y axis at 0 from either
 * side, and uses Math.min/max against "now" for its pan limits, so these sentinels give it an
 * empty chart from 90 days ago to now and a 0..0 Y axis, with no NaN or infinity. getX/getY
 * are used by the stand-in's GraphicalView to draw.
 */
package org.achartengine.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TimeSeries {

	/**
	 * Stored but never read, as no getTitle() exists here, unlike AChartEngine's XYSeries.
	 */
	private final String title;
	private final List<double[]> points = new ArrayList<double[]>();
	private double minX = Double.MAX_VALUE;
	private double maxX = -Double.MAX_VALUE;
	private double minY = Double.MAX_VALUE;
	private double maxY = -Double.MAX_VALUE;

	public TimeSeries(String title) {
		this.title = title;
	}

	public synchronized void add(Date x, double y) {
		double xv = x.getTime();
		points.add(new double[] { xv, y });
		minX = Math.min(minX, xv);
		maxX = Math.max(maxX, xv);
		minY = Math.min(minY, y);
		maxY = Math.max(maxY, y);
	}

	public synchronized int getItemCount() {
		return points.size();
	}

	public synchronized double getX(int index) {
		return points.get(index)[0];
	}

	public synchronized double getY(int index) {
		return points.get(index)[1];
	}

	public double getMinX() {
		return minX;
	}

	public double getMaxX() {
		return maxX;
	}

	public double getMinY() {
		return minY;
	}

	public double getMaxY() {
		return maxY;
	}
}

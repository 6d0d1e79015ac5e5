package com.telrolia.gui;

import static com.telrolia.gui.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ch.talderen.oscar.TestApp;

import com.telrolia.gui.fragments.GraphFragment;

import org.achartengine.model.TimeSeries;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** Job 13: the consumption graph and its weekly list. */
@RunWith(RobolectricTestRunner.class)
public class GraphTest {

	@After
	public void tearDown() {
		TestApp.reset();
	}

	private static TimeSeries plotted(FragmentPager pager) throws Exception {
		Field series = GraphFragment.class.getDeclaredField("graphDataset");
		series.setAccessible(true);
		return (TimeSeries) series.get(pager.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":4"));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void plotsTheWeeklyConsumptionBetweenSuccessiveReadings() throws Exception {
		meter(7, "DayTime/NightTime", true);
		reading(7, 1000 * DAY, 100, 50);
		FragmentPager pager = pager().get();
		View page = page(pager, 4);
		View overlay = page.findViewById(R.id.fragment_verbrauch_layover).findViewById(R.id.fragment_overlay_text);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals(0, plotted(pager).getItemCount());

		reading(7, 1007 * DAY, 110, 60);
		reading(7, 1010 * DAY + DAY / 2, 125, 60);
		TestApp.waitFor("two weeks plotted", () -> plotted(pager).getItemCount() == 2);
		TimeSeries weeks = plotted(pager);
		assertEquals(1007 * DAY, weeks.getX(0), 0);
		assertEquals(20.0, weeks.getY(0), 1e-9);
		assertEquals(1010 * DAY + DAY / 2, weeks.getX(1), 0);
		assertEquals(30.0, weeks.getY(1), 1e-9);
		assertEquals(View.GONE, overlay.getVisibility());

		page.findViewById(R.id.fragment_efficiency_button_more).performClick();
		GraphDetailActivity detail = Robolectric.buildActivity(GraphDetailActivity.class,
				shadowOf(pager).getNextStartedActivity()).setup().get();
		ListView list = detail.getListView();
		assertEquals(2, list.getCount());
		assertEquals("15.0", text(list.getChildAt(0), R.id.cosumation));
		assertEquals("30.0 " + detail.getString(R.string.kWh), text(list.getChildAt(0), R.id.weeklyConsumation));
		assertEquals("20.0 " + detail.getString(R.string.kWh), text(list.getChildAt(1), R.id.weeklyConsumation));
	}

	@Test
	public void theWeeklyListShowsItsEmptyTextWithoutReadings() throws Exception {
		meter(7, "DayTime/NightTime", true);
		FragmentPager pager = pager().get();
		page(pager, 4).findViewById(R.id.fragment_efficiency_button_more).performClick();
		GraphDetailActivity detail = Robolectric.buildActivity(GraphDetailActivity.class,
				shadowOf(pager).getNextStartedActivity()).setup().get();
		assertEquals(0, detail.getListView().getCount());
		assertEquals(View.VISIBLE, detail.findViewById(android.R.id.empty).getVisibility());
	}
}

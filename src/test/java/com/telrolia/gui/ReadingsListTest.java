package com.telrolia.gui;

import static com.telrolia.gui.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ch.fenrivo.orm.CounterEntry;
import ch.talderen.oscar.TestApp;

import com.telrolia.service.IService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 7: the readings list of the current meter. */
@RunWith(RobolectricTestRunner.class)
public class ReadingsListTest {

	@After
	public void tearDown() {
		TestApp.reset();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Opens the row's context menu and picks its only entry, delete. */
	private static void delete(AllCounterEntriesListActivity list, int position, Runnable beforePicking) {
		ListView view = list.getListView();
		list.openContextMenu(view.getChildAt(position));
		beforePicking.run();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		menu.getListView().performItemClick(menu.getListView().getChildAt(0), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void listsTheReadingsNewestFirstAndDeletesOne() throws Exception {
		meter(7, "DayTime/NightTime", true);
		CounterEntry older = reading(7, 1000 * DAY, 100, 50);
		reading(7, 1007 * DAY, 110.5, 52);
		FragmentPager pager = pager().get();
		page(pager, 1).findViewById(R.id.fragment_measurement_button_more).performClick();
		Intent intent = shadowOf(pager).getNextStartedActivity();
		AllCounterEntriesListActivity list = Robolectric
				.buildActivity(AllCounterEntriesListActivity.class, intent).setup().get();
		ListView view = list.getListView();
		assertEquals(2, view.getCount());
		assertEquals("110.5", text(view.getChildAt(0), R.id.fragment_measurement_detail_ht_field));
		assertEquals("52.0", text(view.getChildAt(0), R.id.fragment_measurement_detail_nt_field));

		delete(list, 1, () -> {
		});

		assertTrue(older.getDeleted());
		assertEquals(1, view.getCount());
		assertEquals(1, factory().findCounterEntryByMeterId(7).size());
	}

	@Test
	public void refusesToDeleteWhileAMeterSyncRuns() throws Exception {
		meter(8, "Single", false);
		CounterEntry entry = reading(8, 1000 * DAY, 42, 0);
		AllCounterEntriesListActivity list = Robolectric.buildActivity(AllCounterEntriesListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), AllCounterEntriesListActivity.class)).setup().get();
		assertEquals("42.0", text(list.getListView().getChildAt(0), R.id.fragment_measurement_detail_single_field));

		delete(list, 0, () -> factory().findStatusObject()
				.setProgressOngoingForTypew(IService.StatusTypes.METER_SYNC, true));

		assertEquals(list.getString(R.string.status_error_deletewhilesync), ShadowToast.getTextOfLatestToast());
		assertFalse(entry.getDeleted());
	}
}

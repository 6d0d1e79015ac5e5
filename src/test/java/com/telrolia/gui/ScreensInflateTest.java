/*
 * Walks every pager page and every detail activity after a login and a finished sync, and checks
 * that each layout holds every view id its code looks up. The logged-in user and the pager come
 * from FragmentPagerTest's helpers. TestApp.waitFor blocks until both the sync and feed timestamps
 * are set, so the lists have rows to bind. Pages are fetched by the FragmentPagerAdapter tag of
 * their pager position, and activities are built through Robolectric with a position extra.
 * assertViews and row then do the lookups on either kind of root, and TestApp.reset clears the
 * stored state after the test.
 */
package com.telrolia.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import ch.fenrivo.orm.UserDetail;
import ch.talderen.oscar.StubBackend;
import ch.talderen.oscar.TestApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each page and each activity inflates with the views its code looks up. */
@RunWith(RobolectricTestRunner.class)
public class ScreensInflateTest {

	@After
	public void tearDown() {
		TestApp.reset();
	}

	/**
	 * Looks each id up under root and fails with the id's resource entry name as the message, so a
	 * failing run names the missing view instead of a bare number; findViewById searches the whole
	 * subtree, so nested views pass too.
	 */
	private static void assertViews(View root, int... ids) {
		for (int id : ids) {
			assertNotNull(root.getResources().getResourceEntryName(id), root.findViewById(id));
		}
	}

	/** The first row of the screen's list, as its adapter binds it. */
	private static View row(View root) {
		// android.R.id.list is the id that ListActivity and ListFragment layouts give their list.
		// The child count is asserted first because getChildAt(0) returns null on an empty list,
		// and the lookups that follow would then fail less clearly.
		ListView list = (ListView) root.findViewById(android.R.id.list);
		assertTrue(list.getChildCount() > 0);
		return list.getChildAt(0);
	}

	/**
	 * Every activity gets position 0 as its extra; setup() takes it from create through resume and
	 * makes it visible, so the window's decor view already holds the bound content when the caller
	 * inspects it.
	 */
	private static Activity open(Class<? extends Activity> type) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), type)
				.putExtra("position", 0);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * FragmentPagerAdapter tags each fragment it adds as android:switcher:<pager id>:<position>,
	 * so i is the page's position; a page the pager has not created has no fragment under that
	 * tag.
	 */
	private static View page(FragmentPager pager, int i) {
		return pager.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView();
	}

	@Test
	public void pagesAndActivitiesInflateWithTheViewsTheirCodeBinds() throws Exception {
		// The backend is restarted before the login so that the sync and feed requests get
		// answers; the wait below depends on both finishing.
		StubBackend.restart();
		final UserDetail user = FragmentPagerTest.storedLogin();
		FragmentPager pager = FragmentPagerTest.start();
		TestApp.waitFor("the sync and the feed",
				() -> user.getLastSync() != null && user.getLastRSS() != null);

		// Row i lists the ids of page i, from the home buttons at position 0 to the login form at
		// 7; the loop relies on this order matching the pager's.
		int[][] pages = {
				{ R.id.button_zaehler, R.id.button_erinnerung, R.id.button_effizienz,
						R.id.button_verbrauch, R.id.button_nachbar, R.id.button_info,
						R.id.rootLayout_hello, R.id.badge_view },
				{ R.id.fragment_measurement_measurement_highPrice,
						R.id.fragment_measurement_measurement_lowPrice,
						R.id.fragment_measurement_button_changeDate,
						R.id.fragment_measurement_button_save_measurment,
						R.id.fragment_measurement_button_more,
						R.id.fragment_measurement_meterSpinner, R.id.fragment_measurement_webview,
						R.id.fragment_measurement_meter_entry, R.id.fragment_measurement_title,
						R.id.webViewLiveData },
				{ R.id.fragment_reminder_button_time, R.id.fragment_reminder_day_spinner,
						R.id.fragment_reminder_toggle },
				{ R.id.fragment_efficiency_image1, R.id.fragment_efficiency_image2,
						R.id.fragment_efficiency_button_more, R.id.efficiency_scrollview,
						R.id.fragment_efficiency_meterSpinner, R.id.fragment_efficiency_progress },
				{ R.id.chart, R.id.fragment_efficiency_button_more,
						R.id.fragment_verbrauch_meter_spinner },
				{ R.id.fragment_neighbor_neighbor_label, R.id.neigbor_scrollview,
						R.id.fragment_neighbor_progressbar, R.id.fragment_neighbor_button_more,
						R.id.fragment_neighbor_meterSpinner },
				{ R.id.news_fragment_title },
				{ R.id.link_oscar, R.id.button_login, R.id.button_sync, R.id.login_username,
						R.id.login_password, R.id.Progress, R.id.login_buttonlayout,
						R.id.fragment_login_button_more } };
		for (int i = 0; i < pages.length; i++) {
			assertViews(page(pager, i), pages[i]);
		}
		// views the code looks up inside a container
		assertViews(page(pager, 3).findViewById(R.id.fragment_efficiency_overlay),
				R.id.fragment_overlay_text);
		// Pages 3, 4 and 5 each include a view carrying the same overlay text id, so each lookup
		// starts from that page's own container to prove every include has it.
		assertViews(page(pager, 4).findViewById(R.id.fragment_verbrauch_layover),
				R.id.fragment_overlay_text);
		assertViews(page(pager, 5).findViewById(R.id.fragment_neighbor_overlay),
				R.id.fragment_overlay_text);
		// Both consumption bars carry the same two inner ids, so each bar is searched on its own;
		// searching the page as a whole would let the first bar alone satisfy the check.
		for (int bar : new int[] { R.id.fragment_neightbor_consumption_bar_1,
				R.id.fragment_neightbor_consumption_bar_2 }) {
			assertViews(page(pager, 5).findViewById(bar), R.id.fragment_neighbor_consumption_field,
					R.id.fragment_neighbor_bar);
		}
		// The news page's list has a row only once the feed has been fetched, which is why the
		// test waited for getLastRSS before these checks.
		assertViews(row(page(pager, 6)), R.id.title, R.id.description, R.id.icon,
				R.id.icon_list_follow);

		View news = open(NewsDetailPager.class).getWindow().getDecorView();
		assertViews(news, R.id.pager, R.id.webview);
		// GraphDetailActivity's rows go through the same row helper, which asserts that the list
		// is not empty before taking its first child.
		assertViews(row(open(GraphDetailActivity.class).getWindow().getDecorView()), R.id.date,
				R.id.cosumation, R.id.weeklyConsumation);
		// the main meter 7 (day and night), then the single meter 8
		View readings = open(AllCounterEntriesListActivity.class).getWindow().getDecorView();
		// The readings screen first opens with meter 7 current, so its row shows the day and night
		// fields. After setCurrentActiveMeter(8), a fresh activity binds the single-field row
		// instead; both row layouts share the time and date views.
		assertViews(readings, R.id.counter_entry_overlay);
		assertViews(row(readings), R.id.fragment_measurement_detail_ht_field,
				R.id.fragment_measurement_detail_nt_field, R.id.fragment_measurement_detail_time,
				R.id.fragment_measurement_detail_date);
		user.setCurrentActiveMeter(8);
		assertViews(row(open(AllCounterEntriesListActivity.class).getWindow().getDecorView()),
				R.id.fragment_measurement_detail_single_field,
				R.id.fragment_measurement_detail_time, R.id.fragment_measurement_detail_date);

		// Each detail screen's decor view is kept in a variable because it is used again for the
		// click-listener checks further down.
		View edit = open(EfficiencyDetailActivity.class).getWindow().getDecorView();
		assertViews(edit, R.id.fragment_efficiency_detail_primary_heater_spinner,
				R.id.fragment_efficiency_detail_housetype_checkHouse,
				R.id.fragment_efficiency_detail_housetype_checkApartment,
				R.id.fragment_efficiency_detail_water_spinner,
				R.id.fragment_efficiency_detail_numberOfElectro_spinner,
				R.id.fragment_efficiency_detail_size_seeker,
				R.id.fragment_efficiency_detail_size_seeker_value,
				R.id.fragment_efficiency_detail_people_seeker,
				R.id.fragment_efficiency_detail_people_seeker_value);
		View view = open(ViewEfficiencyDetailActivity.class).getWindow().getDecorView();
		assertViews(view, R.id.fragment_efficiency_detail_housetype,
				R.id.fragment_efficiency_detail_primary_heater,
				R.id.fragment_efficiency_detail_water,
				R.id.fragment_efficiency_detail_numberOfElectro,
				R.id.fragment_efficiency_detail_size, R.id.fragment_efficiency_detail_people_value);
		View address = open(NeighborDetailActivity.class).getWindow().getDecorView();
		assertViews(address, R.id.fragment_neighbor_neighbor_detail_country_spinner,
				R.id.fragment_neighbor_neighbor_detail_zip_field,
				R.id.fragment_neighbor_neighbor_detail_city_field,
				R.id.fragment_neighbor_neighbor_detail_street_field,
				R.id.fragment_neighbor_neighbor_detail_hausenr_field);
		// these buttons reach the activity's onClicked through android:onClick
		assertTrue(edit.findViewById(R.id.oscar_save_button).hasOnClickListeners());
		// hasOnClickListeners is true only when some listener is attached, so the binding is
		// proven without performing the click.
		assertTrue(view.findViewById(R.id.ok_button).hasOnClickListeners());
		assertTrue(address.findViewById(R.id.oscar_save_button).hasOnClickListeners());
		// LicenseActivity is opened last with the same position extra, and only its web view is
		// checked.
		assertViews(open(LicenseActivity.class).getWindow().getDecorView(),
				R.id.license_webview);
	}
}

/*
 * Drives the Measurement page, pager position 1, to enter readings and choose the current meter.
 * Device's meter, pager, page and find helpers seed meters and reach the pages and views. Readings
 * are entered through save, whose result is the latest toast, and then checked in the factory.
 * Further tests cover the smart meter's web view, the meter spinner that the graph page follows,
 * and the spinner's labels and lifetime. TestApp.reset clears the stored state after each test.
 */
package com.telrolia.gui.fragments;

import static com.telrolia.gui.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TimePicker;

import ch.fenrivo.orm.CounterEntry;
import ch.fenrivo.orm.Meter;
import ch.talderen.oscar.TestApp;

import com.telrolia.gui.FragmentPager;
import com.telrolia.gui.MeterSpinner;
import com.telrolia.gui.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/** Jobs 6 (enter a reading) and 8 (choose the current meter). */
@RunWith(RobolectricTestRunner.class)
public class MeasurmentFragmentTest {

	@After
	public void tearDown() {
		TestApp.reset();
	}

	/**
	 * Both fields are filled even for a single meter, whose low field is hidden. The toast text is
	 * the only result returned, so callers compare it with the saved or error string.
	 */
	private static String save(View page, String high, String low) {
		((EditText) page.findViewById(R.id.fragment_measurement_measurement_highPrice)).setText(high);
		((EditText) page.findViewById(R.id.fragment_measurement_measurement_lowPrice)).setText(low);
		page.findViewById(R.id.fragment_measurement_button_save_measurment).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void savesADayNightReadingAtTheTimeChosenInTheDateDialog() throws Exception {
		meter(7, "DayTime/NightTime", true);
		FragmentPager pager = pager().get();
		View page = page(pager, 1);

		page.findViewById(R.id.fragment_measurement_button_changeDate).performClick();
		// The date button opens one dialog with both a date picker and a time picker;
		// android.R.id.button1 is the dialog's positive button, which applies both.
		Dialog dialog = ShadowDialog.getLatestDialog();
		find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(2026, Calendar.MARCH, 2);
		TimePicker time = find(dialog.getWindow().getDecorView(), TimePicker.class);
		time.setHour(8);
		time.setMinute(30);
		dialog.findViewById(android.R.id.button1).performClick();

		// Meter 7 is a day/night meter, so the low field stays visible after the dialog.
		assertEquals(View.VISIBLE, page.findViewById(R.id.fragment_measurement_measurement_lowPrice).getVisibility());
		assertEquals(pager.getString(R.string.status_entry_saved), save(page, "1234.5", "678.9"));
		List<CounterEntry> entries = factory().findCounterEntryByMeterId(7);
		assertEquals(1, entries.size());
		// This Date constructor counts years from 1900 and months from 0, in local time, so 126
		// and MARCH match the date set in the picker, with 8:30 from the time picker.
		assertEquals(new Date(126, Calendar.MARCH, 2, 8, 30), entries.get(0).getTimestamp());
		assertEquals(1234.5, entries.get(0).getDtEntryDouble(), 0);
		assertEquals(678.9, entries.get(0).getNtEntryDouble(), 0);
	}

	@Test
	public void aSingleMeterHasOneFieldAndANonNumberIsRefused() throws Exception {
		meter(8, "Single", false);
		FragmentPager pager = pager().get();
		View page = page(pager, 1);

		assertEquals(View.GONE, page.findViewById(R.id.fragment_measurement_measurement_lowPrice).getVisibility());
		// 12,5x is not a number, so the save is refused with the empty-field message and nothing
		// is stored; 12.5 with an empty low field is then saved.
		assertEquals(pager.getString(R.string.status_error_emptyloworhightextfield), save(page, "12,5x", ""));
		assertEquals(0, factory().getCounterEntryCount(8));
		assertEquals(pager.getString(R.string.status_entry_saved), save(page, "12.5", ""));
		assertEquals(12.5, factory().findCounterEntryByMeterId(8).get(0).getDtEntryDouble(), 0);
	}

	@Test
	public void aSingleMeterReadingHasNoNightValueForTheWeeklyConsumption() throws Exception {
		meter(8, "Single", false);
		save(page(pager().get(), 1), "141", "");
		CounterEntry entered = factory().findCounterEntryByMeterId(8).get(0);

		// a week older, as the sync stores a Single meter's reading: night 0
		reading(8, entered.getTimestamp().getTime() - 7 * DAY, 100, 0);
		// Weekly consumption here is 141 - 100 = 41 kWh over the 7 days; the night value adds
		// nothing, since the older reading's night is 0.
		TestApp.waitFor("41 kWh a week", () -> user().getCurrentWeeklyConsumption() == 41);
	}

	@Test
	public void aSmartMeterShowsTheLivePageOrTheOfflinePage() throws Exception {
		Meter smart = meter(9, "Single", false);
		// Meter 9 is made smart with an EMI number and a unit, and the user gets a token and
		// username; the live page puts these into its URL.
		smart.setSmart(true);
		smart.setEmiNr("EMI-0009");
		smart.setUnit("kWh");
		user().setUserToken("tok-anna-1001");
		user().setUsername("anna@example.org");
		ActivityController<FragmentPager> controller = pager();
		View page = page(controller.get(), 1);
		WebView web = (WebView) page.findViewById(R.id.webViewLiveData);

		assertEquals(View.VISIBLE, page.findViewById(R.id.fragment_measurement_webview).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.fragment_measurement_meter_entry).getVisibility());
		String url = shadowOf(web).getLastLoadedUrl();
		// The @ in the username appears percent-encoded as %40 in the query.
		assertTrue(url, url.matches(".*ben-subject-id=anna%40example.org.*")
				&& url.matches(".*ben-subject-secret=tok-anna-1001.*") && url.matches(".*emiNr=EMI-0009.*"));
		// Pausing and resuming shows the page again, which loads the URL anew; each regex pulls
		// out the ben-flow-uid value up to the next &.
		controller.pause().resume();
		// every showing asks for a new flow id
		assertNotEquals(url.replaceAll(".*ben-flow-uid=([^&]+).*", "$1"),
				shadowOf(web).getLastLoadedUrl().replaceAll(".*ben-flow-uid=([^&]+).*", "$1"));

		// With no active network, the next resume loads the bundled offline page instead of the
		// live URL.
		shadowOf((ConnectivityManager) controller.get().getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		controller.pause().resume();
		assertEquals("file:///android_asset/no-connection.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void theMeterSpinnerSetsTheCurrentMeterAndThePagesFollow() throws Exception {
		meter(7, "DayTime/NightTime", true);
		meter(8, "Single", false);
		FragmentPager pager = pager().get();
		View measurement = page(pager, 1);
		Spinner graphSpinner = find(page(pager, 4), MeterSpinner.class);
		Spinner spinner = find(measurement, MeterSpinner.class);
		// Two meters give two spinner entries, and the second is labelled by its id.
		assertEquals(2, spinner.getCount());
		assertEquals("Meter 8", spinner.getItemAtPosition(1));

		spinner.setSelection(1);
		// Selecting the second entry makes meter 8 current; the graph page's spinner on page 4 and
		// the hidden low field show that the other pages follow the change.
		TestApp.waitFor("meter 8 to be current", () -> user().getCurrentActiveMeterId() == 8
				&& graphSpinner.getSelectedItemPosition() == 1
				&& measurement.findViewById(R.id.fragment_measurement_measurement_lowPrice)
						.getVisibility() == View.GONE);
	}

	@Test
	public void aMeterWithoutANameIsListedAsTheMainMeter() throws Exception {
		// A null name makes the spinner fall back to the main-meter label.
		meter(7, "DayTime/NightTime", true).setName(null);
		FragmentPager pager = pager().get();
		assertEquals(pager.getString(R.string.main_meter_label),
				find(page(pager, 1), MeterSpinner.class).getItemAtPosition(0));
	}

	@Test
	public void aClosedScreensSpinnerNoLongerFollowsTheMeters() throws Exception {
		Meter m = meter(7, "DayTime/NightTime", true);
		ActivityController<FragmentPager> controller = pager();
		Spinner spinner = find(page(controller.get(), 1), MeterSpinner.class);
		// The activity goes through pause, stop and destroy before the meter is renamed.
		controller.pause().stop().destroy();

		m.setName("Renamed");
		settle();
		// Idling the main looper delivers any queued change. The old spinner still showing Meter 7
		// proves that the destroyed screen no longer listens.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Meter 7", spinner.getItemAtPosition(0));
	}
}

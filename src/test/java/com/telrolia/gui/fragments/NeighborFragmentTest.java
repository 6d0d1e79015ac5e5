/*
 * Robolectric tests for the neighbourhood comparison page, which FragmentPager holds at pager
 * position 5, and for the NeighborDetailActivity it opens. StubBackend is restarted before every
 * test and TestApp.reset runs after it, so each test starts from a fresh backend and app state.
 * The anna helper writes a logged-in user, two meters and two readings through the shared
 * SMManagedObjectFactory. Each test then builds FragmentPager, which starts the comparison itself,
 * and polls with TestApp.waitFor because the request runs in the background.
 */
package com.telrolia.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ch.fenrivo.orm.CounterEntry;
import ch.fenrivo.orm.Meter;
import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.UserDetail;
import ch.talderen.oscar.StubBackend;
import ch.talderen.oscar.TestApp;

import com.telrolia.gui.FragmentPager;
import com.telrolia.gui.NeighborDetailActivity;
import com.telrolia.gui.R;
import com.telrolia.service.net.Tasks.Gate;

import java.time.Instant;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 14: the Neighbour page compares with the stand-in; its detail screen uploads the address. */
@RunWith(RobolectricTestRunner.class)
public class NeighborFragmentTest {

	/**
	 * Shared with the app under test, so the objects written here are the ones the activities
	 * read.
	 */
	private final SMManagedObjectFactory factory = SMManagedObjectFactory.getInstance();

	@Before
	public void setUp() throws Exception {
		// Restarted before every test, because the failure test stops it.
		StubBackend.restart();
	}

	@After
	public void tearDown() {
		TestApp.reset();
	}

	/** Anna with her main meter 7 (94 kWh/week between the two readings) and her stored address. */
	private UserDetail anna(int activeMeter) throws Exception {
		// Fills the stored user from a login answer in the backend's JSON shape, with links to its
		// household and address resources on localhost.
		UserDetail user = factory.findOrCreateUserDetail();
		user.updateWithLoginJsonObject(new JSONObject("{ID:1001,Token:'tok-anna-1001',FirstName:'Anna',"
				+ "Surname:'Sonne',HouseholdDetail:{href:'http://localhost:8765/api/v2/HouseholdDetail/601.json'},"
				+ "Address:{href:'http://localhost:8765/api/v2/Address/501.json'}}"));
		user.setUsername("anna@example.org");
		user.setPassword("sonne2014");
		// The detail screen must show these stored address fields back when it opens.
		user.setCountry("Schweiz");
		user.setZip("8000");
		user.setCity("Zürich");
		user.setStreet("Bahnhofstrasse");
		user.setStreetNumber("1");
		// Meter 7 is the main day/night meter with readings; meter 8 is a single-rate meter that
		// is not main. The activeMeter argument picks which one is current.
		Meter main = factory.findOrCreateMeterByMeterID(7);
		main.setName("Hauptzähler");
		main.setType(Meter.METER_TYPE_VALUE_DTNT);
		main.setMain(true);
		Meter other = factory.findOrCreateMeterByMeterID(8);
		other.setName("Wärmepumpe");
		other.setType(Meter.METER_TYPE_VALUE_SINGLE);
		// The two readings are seven days apart. The day counter rises from 1262.5 to 1321.0
		// (58.5) and the night counter from 835.5 to 871.0 (35.5), which gives 94.0 kWh in one
		// week, the value bar 1 must show.
		reading(7, "2014-01-13T18:00:00Z", 1262.5, 835.5);
		reading(7, "2014-01-20T18:00:00Z", 1321.0, 871.0);
		// Passing 8 here makes the non-main meter current, which the overlay test relies on.
		user.setCurrentActiveMeter(activeMeter);
		return user;
	}

	/**
	 * The time is parsed as an ISO-8601 UTC instant, so the spacing of the readings does not
	 * depend on the machine's time zone.
	 */
	private void reading(int meter, String time, double dt, double nt) {
		CounterEntry entry = factory.findOrCreateCounterEntryWithDate(meter, Date.from(Instant.parse(time)));
		entry.setDtEntryDouble(dt);
		entry.setNtEntryDouble(nt);
	}

	/**
	 * Each bar is a container, and the number is read from the consumption field inside it, so
	 * both bars share one child id.
	 */
	private static String text(View root, int bar) {
		return ((TextView) root.findViewById(bar).findViewById(R.id.fragment_neighbor_consumption_field)).getText().toString();
	}

	@Test
	public void comparesWithNeighboursAndDetailUploadsNewAddress() throws Exception {
		UserDetail user = anna(7);
		FragmentPager activity = Robolectric.buildActivity(FragmentPager.class).setup().get();
		// FragmentPagerAdapter gives the fragment at pager position 5 this tag; its view exists
		// once setup has attached the page.
		View page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":5").getView();
		TextView label = (TextView) page.findViewById(R.id.fragment_neighbor_neighbor_label);
		// at street level Anna is alone, so the stand-in answers for postcode 8000 (Anna 94, Ben 60)
		TestApp.waitFor("comparison", () -> "8000".equals(label.getText().toString())
				&& !factory.findStatusObject().isProgressOngoing());
		// Bar 1 is the user's own 94.0. Bar 2's 77.0 equals the mean of the two weekly values, 94
		// and 60.
		assertEquals("94.0", text(page, R.id.fragment_neightbor_consumption_bar_1));
		assertEquals("77.0", text(page, R.id.fragment_neightbor_consumption_bar_2));
		// The overlay is GONE because meter 7, the current meter, is the main one; the last test
		// covers the opposite case.
		assertEquals(View.GONE, page.findViewById(R.id.fragment_overlay_text).getVisibility());

		// The button only starts an intent, which Robolectric records instead of launching, so the
		// detail activity is built by hand from that intent.
		page.findViewById(R.id.fragment_neighbor_button_more).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(NeighborDetailActivity.class.getName(), intent.getComponent().getClassName());
		NeighborDetailActivity detail = Robolectric.buildActivity(NeighborDetailActivity.class, intent).setup().get();
		assertEquals("Schweiz", ((Spinner) detail.findViewById(R.id.fragment_neighbor_neighbor_detail_country_spinner))
				.getSelectedItem().toString());
		assertEquals("Bahnhofstrasse", ((EditText) detail.findViewById(R.id.fragment_neighbor_neighbor_detail_street_field))
				.getText().toString());
		((EditText) detail.findViewById(R.id.fragment_neighbor_neighbor_detail_street_field)).setText("Limmatquai");
		((EditText) detail.findViewById(R.id.fragment_neighbor_neighbor_detail_hausenr_field)).setText("12");
		// Saving must finish the activity and write the new street into the local user at once,
		// before any upload has finished.
		detail.findViewById(R.id.oscar_save_button).performClick();
		assertTrue(detail.isFinishing());
		assertEquals("Limmatquai", user.getStreet());

		// a street-level match needs the stand-in to hold Anna's new street too (Ben lives there)
		TestApp.waitFor("new comparison", () -> "Limmatquai".equals(label.getText().toString()));
		// This is checked only after the label changes, because the dirty flag clears once the
		// address upload has gone through. The house number typed with the street is stored as
		// well.
		assertFalse(user.isAddressDirty());
		assertEquals("12", user.getStreetNumber());
	}

	@Test
	public void aFailedComparisonIsToldToTheUser() throws Exception {
		anna(7);
		// The backend is stopped, and the Gate holds the app's serial executor. The comparison
		// task therefore queues behind the Gate, and its progress bar can be seen before the
		// request runs.
		StubBackend.stop();
		Gate gate = Gate.hold();
		FragmentPager activity = Robolectric.buildActivity(FragmentPager.class).setup().get();
		View progress = activity.findViewById(R.id.fragment_neighbor_progressbar);
		TestApp.waitFor("the comparison to start", () -> progress.getVisibility() == View.VISIBLE);
		// Opening the Gate lets the request reach the stopped backend and fail, and the user must
		// then get the load error as a toast.
		gate.open();
		String error = activity.getString(R.string.error_neighbourhoodeffiziency_could_not_load);
		TestApp.waitFor("the error toast", () -> ShadowToast.showedToast(error));
	}

	@Test
	public void overlayShowsForMeterThatIsNotTheMainOne() throws Exception {
		// With meter 8 current, a meter that is not the main one gets the overlay saying the
		// comparison is not supported. This is checked right after setup, without waiting.
		anna(8);
		FragmentPager activity = Robolectric.buildActivity(FragmentPager.class).setup().get();
		View page = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":5").getView();
		TextView overlay = (TextView) page.findViewById(R.id.fragment_overlay_text);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals(activity.getString(R.string.status_overlay_efficiency_not_supported), overlay.getText().toString());
	}
}

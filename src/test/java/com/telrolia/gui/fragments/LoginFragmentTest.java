/*
 * Exercises login, logout and the manual sync from the pager's Login page, position 7, against
 * StubBackend, which is restarted before each test. The helpers build up state in order: loggedIn
 * stores credentials and runs the login and its sync through the service, openLoginPage then
 * builds the activity, and the tests click the page's buttons. Gate.hold pauses the background
 * tasks so a test can check what a click did at once, such as progress shown or data wiped.
 * gate.open then lets the requests run, and TestApp.waitFor polls for the outcome. Device's static
 * factory() and user() give the stored objects.
 */
package com.telrolia.gui.fragments;

import static com.telrolia.gui.Device.factory;
import static com.telrolia.gui.Device.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ch.fenrivo.orm.CounterEntry;
import ch.fenrivo.orm.DataChangeListener;
import ch.fenrivo.orm.Meter;
import ch.fenrivo.orm.SMStatus;
import ch.fenrivo.orm.UserDetail;
import ch.talderen.oscar.StubBackend;
import ch.talderen.oscar.TestApp;

import com.telrolia.gui.FragmentPager;
import com.telrolia.gui.R;
import com.telrolia.service.IService.StatusTypes;
import com.telrolia.service.ServiceFactory;
import com.telrolia.service.net.Tasks;
import com.telrolia.service.net.Tasks.Gate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2-4: log in, log out and the manual sync, from the Login page against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private FragmentPager pager;

	@Before
	public void setUp() throws Exception {
		StubBackend.restart();
	}

	@After
	public void tearDown() throws Exception {
		// Settling the tasks before TestApp.reset keeps work the test started from running against
		// state that the reset has cleared.
		Tasks.settle();
		TestApp.reset();
	}

	private static SMStatus status() {
		return factory().findStatusObject();
	}

	/** 18:00 UTC of a day in January 2014. */
	private static Date jan(int day) {
		// Date.UTC counts years from 1900 and months from 0; the result is wrapped in a Date so
		// jan(day) can be compared with getTimestamp() of the stored readings.
		return new Date(Date.UTC(114, 0, day, 18, 0, 0));
	}

	/** Starts the launcher activity and turns to the Login page once its start-up tasks ended. */
	private void openLoginPage() throws Exception {
		pager = Robolectric.buildActivity(FragmentPager.class).setup().get();
		((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(7);
		Tasks.settle();
	}

	private View view(int id) {
		return pager.findViewById(id);
	}

	/**
	 * The fields are filled before the click because the login button reads them; an empty field
	 * is refused without a request, as anEmptyFieldShowsAToastAndSendsNothing checks.
	 */
	private void typeAndClickLogin(String username, String password) {
		((EditText) view(R.id.login_username)).setText(username);
		((EditText) view(R.id.login_password)).setText(password);
		view(R.id.button_login).performClick();
	}

	/**
	 * Starts a login while the tasks are held and lets it run once NetDaemon, which starts the sync
	 * after a login it saw running, has been told of it (it hears of a change before this spy).
	 */
	private void logIn(Runnable start) throws Exception {
		Gate gate = Gate.hold();
		// The latch counts down on the first status notification showing LOGIN in progress; later
		// notifications find it already at zero.
		CountDownLatch seen = new CountDownLatch(1);
		DataChangeListener spy = ob -> {
			if (ob instanceof SMStatus && ((SMStatus) ob).isProgressOngoingOfType(StatusTypes.LOGIN)) {
				seen.countDown();
			}
		};
		ServiceFactory.getInstance(app).addNotificationListener(spy);
		start.run();
		// The wait is capped at 20 seconds, so a login that never reports progress fails the test
		// instead of hanging it; the spy is removed before the gate opens.
		assertTrue(seen.await(20, TimeUnit.SECONDS));
		ServiceFactory.getInstance(app).removeNotificationListener(spy);
		gate.open();
	}

	/** Anna as logged in earlier: stored credentials, LoginTask and the sync that follows it. */
	private void loggedIn() throws Exception {
		user().setUsername("anna@example.org");
		user().setPassword("sonne2014");
		// The login is started through the service, not the page, so no activity exists yet; tests
		// call openLoginPage afterwards to see the logged-in page.
		logIn(() -> ServiceFactory.getInstance(app).invokeLogin());
		// The wait needs both the sync time and no progress of any type, so later steps start from
		// an idle state.
		TestApp.waitFor("login and sync", () -> user().getLastSync() != null && !status().isProgressOngoing());
	}

	/** Clicks Sync while the tasks are held and checks the progress shown, then lets them run. */
	private void syncWithProgress() throws Exception {
		Gate gate = Gate.hold();
		view(R.id.button_sync).performClick();
		// Right after the click, with the tasks held, the sync and feed times are already null:
		// the click cleared them, and the held tasks cannot set them again yet.
		assertNull(user().getLastSync());
		assertNull(user().getLastRSS());
		TestApp.waitFor("the progress", () -> view(R.id.Progress).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, view(R.id.login_buttonlayout).getVisibility());
		assertEquals(app.getString(R.string.refresh_user_data), ShadowToast.getTextOfLatestToast());
		gate.open();
	}

	@Test
	public void loginShowsTheLoggedInViewAndSyncsTheAccount() throws Exception {
		openLoginPage();
		logIn(() -> typeAndClickLogin("anna@example.org", "sonne2014"));
		TestApp.waitFor("login and sync", () -> user().getLastSync() != null && !status().isProgressOngoing());

		// After the login, the same button reads as logout and the Sync button becomes visible.
		assertEquals(app.getString(R.string.logout), ((Button) view(R.id.button_login)).getText().toString());
		assertEquals(View.VISIBLE, view(R.id.button_sync).getVisibility());
		UserDetail user = user();
		// The values below are what StubBackend answers for this account: user id, token, address
		// and household, then the meters, readings and saving tips.
		assertEquals(1001, user.getUserID());
		assertEquals("tok-anna-1001", user.getUserToken());
		assertEquals("Bahnhofstrasse 1 8000 Zürich Schweiz", user.getStreet() + " " + user.getStreetNumber()
				+ " " + user.getZip() + " " + user.getCity() + " " + user.getCountry());
		assertEquals(120, user.getM2());
		assertEquals(3.0f, user.getHouseHoldMember(), 0);

		List<Integer> meterIds = new ArrayList<Integer>();
		for (Meter meter : factory().findAllRealMeter()) {
			meterIds.add(meter.getMeterID());
		}
		// Meters come back in id order; meter 7 becomes current and meter 9 is the smart one.
		assertEquals("[7, 8, 9]", meterIds.toString());
		assertEquals(7, user.getCurrentActiveMeterId());
		assertTrue(factory().findMeterByMeterId(9).isSmart());
		List<CounterEntry> readings = factory().findCounterEntryByMeterId(7);
		assertEquals(3, readings.size());
		// The readings list starts with the newest, the jan(20) reading with day 1321.0 and night
		// 871.0.
		assertEquals(jan(20), readings.get(0).getTimestamp());
		assertEquals(1321.0, readings.get(0).getDtEntryDouble(), 0);
		assertEquals(871.0, readings.get(0).getNtEntryDouble(), 0);

		assertEquals("Promised", factory().findSavingTipById(1).getStatus());
		assertEquals("Done", factory().findSavingTipById(2).getStatus());
		assertEquals("New", factory().findSavingTipById(3).getStatus());
		assertNull(factory().findSavingTipById(4));
	}

	@Test
	public void anEmptyFieldShowsAToastAndSendsNothing() throws Exception {
		openLoginPage();
		// An empty password stops the login on the device: the toast appears, no LOGIN progress
		// starts and no username is stored.
		typeAndClickLogin("anna@example.org", "");

		assertEquals(app.getString(R.string.error_input_invalid_title), ShadowToast.getTextOfLatestToast());
		assertFalse(status().isProgressOngoingOfType(StatusTypes.LOGIN));
		assertNull(user().getUsername());
	}

	@Test
	public void aWrongPasswordShowsTheErrorAndWipesLocalData() throws Exception {
		openLoginPage();
		// A meter and a reading are stored first, so the test can see that a refused login removes
		// them.
		factory().findOrCreateMeterByMeterID(7);
		factory().findOrCreateCounterEntryWithDate(7, jan(27)).setDtEntryDouble(1380);
		logIn(() -> typeAndClickLogin("anna@example.org", "falsch"));
		TestApp.waitFor("the error toast",
				() -> app.getString(R.string.error_login).equals(ShadowToast.getTextOfLatestToast()));

		assertTrue(factory().findAllRealMeter().isEmpty());
		assertEquals(0, factory().getCounterEntryCount(7, false));
		assertNull(user().getUsername());
		assertEquals(app.getString(R.string.button_txt_login), ((Button) view(R.id.button_login)).getText().toString());
	}

	@Test
	public void logoutWipesTheDataAndRefetchesTheFeed() throws Exception {
		loggedIn();
		openLoginPage();
		assertFalse(factory().findAllFeeds().isEmpty());
		// The gate is held before the logout click, so the checks below see the wiping done at the
		// click, before the feed request that follows can run.
		Gate gate = Gate.hold();
		view(R.id.button_login).performClick();

		assertTrue(factory().findAllFeeds().isEmpty());
		assertTrue(factory().findAllRealMeter().isEmpty());
		assertFalse(factory().hasUserDetail());
		assertEquals("", ((EditText) view(R.id.login_username)).getText().toString());
		assertEquals(app.getString(R.string.button_txt_login), ((Button) view(R.id.button_login)).getText().toString());
		assertEquals(View.GONE, view(R.id.button_sync).getVisibility());
		gate.open();
		// Once the gate opens, the feed is fetched again even though no user is stored.
		TestApp.waitFor("the feed", () -> !factory().findAllFeeds().isEmpty());
	}

	@Test
	public void syncButtonUploadsTheReadingsAndMergesTheAnswer() throws Exception {
		loggedIn();
		openLoginPage();
		// Local changes before the sync: a new jan(27) reading, the jan(13) reading marked
		// deleted, and a second reading 500 ms after jan(20) with an older created time.
		CounterEntry entered = factory().findOrCreateCounterEntryWithDate(7, jan(27));
		entered.setDtEntryDouble(1380);
		entered.setNtEntryDouble(905);
		factory().findOrCreateCounterEntryWithDate(7, jan(13)).setDeleted(true);
		// a second entry within the same second as the 20th: the backend keeps one of them
		factory().findOrCreateCounterEntryWithDate(7, new Date(jan(20).getTime() + 500)).setCreated(jan(6));

		syncWithProgress();
		TestApp.waitFor("sync, feed and the progress to end", () -> user().getLastSync() != null
				&& user().getLastRSS() != null && view(R.id.Progress).getVisibility() == View.GONE);

		List<CounterEntry> readings = factory().findCounterEntryByMeterId(7);
		// Three live readings remain, newest first: jan(27) with the entered 905.0, then jan(20)
		// with 871.0, so the duplicate was merged away. The deleted jan(13) entry is still stored,
		// which makes getCounterEntryCount(7, false) four.
		assertEquals(3, readings.size());
		assertEquals(jan(27), readings.get(0).getTimestamp());
		assertEquals(905.0, readings.get(0).getNtEntryDouble(), 0);
		assertEquals(871.0, readings.get(1).getNtEntryDouble(), 0);
		assertTrue(factory().findOrCreateCounterEntryWithDate(7, jan(13)).getDeleted());
		assertEquals(4, factory().getCounterEntryCount(7, false));
	}

	@Test
	public void aFailedMeterRequestLeavesTheSyncError() throws Exception {
		loggedIn();
		openLoginPage();
		// Stopping the backend after the login makes the meter request of the manual sync fail.
		StubBackend.stop();

		syncWithProgress();
		String error = app.getString(R.string.status_error_sync);
		TestApp.waitFor("the error toast", () -> error.equals(ShadowToast.getTextOfLatestToast()));

		assertEquals(error, status().getErrorMessage(StatusTypes.METER_SYNC));
		// The three meters from the login stay stored after the failure.
		assertEquals(3, factory().findAllRealMeter().size());
	}
}

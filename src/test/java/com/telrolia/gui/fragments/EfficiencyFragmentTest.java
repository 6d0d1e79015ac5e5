/*
 * Drives the Efficiency page, pager position 3, against StubBackend and checks the rating it
 * stores and the image it shows. Each test seeds meters 7 and 8 and their readings through the
 * shared factory. It waits for the user's weekly consumption to be derived, then builds the pager
 * and polls with TestApp.waitFor until the rating and the page have followed. The shown image is
 * read by reflection from the fragment's currentRatingImage field and resolved to its drawable
 * resource by the shadow. Failures are checked through the toast and the status object's error for
 * the EFFICIENCY type.
 */
package com.telrolia.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import ch.fenrivo.orm.CounterEntry;
import ch.fenrivo.orm.Meter;
import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.UserDetail;
import ch.talderen.oscar.StubBackend;
import ch.talderen.oscar.TestApp;

import com.telrolia.gui.FragmentPager;
import com.telrolia.gui.R;
import com.telrolia.service.IService;
import com.telrolia.service.calculate.EfficiencyCalculator;

import java.lang.reflect.Field;
import java.time.Instant;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Job 11: the rating from the stand-in's efficiency answer, shown on the Efficiency page. */
@RunWith(RobolectricTestRunner.class)
public class EfficiencyFragmentTest {

	/**
	 * These fields are read when JUnit creates the instance for each test, so they are fetched
	 * after the previous test's TestApp.reset.
	 */
	private final SMManagedObjectFactory factory = SMManagedObjectFactory.getInstance();
	private final UserDetail user = factory.findOrCreateUserDetail();

	@After
	public void tearDown() {
		TestApp.reset();
	}

	/** Main meter 7 with readings a week apart, 94 kWh/week; the household keeps its defaults. */
	private void mainMeterWithReadings(int readings) throws Exception {
		Meter main = factory.findOrCreateMeterByMeterID(7);
		main.setName("Hauptzähler");
		main.setMain(true);
		factory.findOrCreateMeterByMeterID(8).setName("Wärmepumpe");
		// Two readings a week apart give 94 kWh/week: day 1321.0 - 1262.5 = 58.5 plus night 871.0
		// - 835.5 = 35.5. With one reading, only the first timestamp is used and no consumption
		// can be derived.
		String[] times = { "2014-01-13T18:00:00Z", "2014-01-20T18:00:00Z" };
		for (int i = 0; i < readings; i++) {
			CounterEntry entry = factory.findOrCreateCounterEntryWithDate(7, Date.from(Instant.parse(times[i])));
			entry.setDtEntryDouble(1262.5 + 58.5 * i);
			entry.setNtEntryDouble(835.5 + 35.5 * i);
		}
		user.setCurrentActiveMeter(7);
	}

	private static View page(FragmentPager activity) {
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":3").getView();
	}

	/** The rating image the page faded in last. */
	private static int shownImage(FragmentPager activity) throws Exception {
		// The field is private to EfficiencyFragment, so it is opened with setAccessible; the
		// fragment is found by the same pager tag that page() uses.
		Field field = EfficiencyFragment.class.getDeclaredField("currentRatingImage");
		field.setAccessible(true);
		ImageButton image = (ImageButton) field.get(activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":3"));
		// getCreatedFromResId gives the resource id the drawable was loaded from, which is what is
		// compared against the per-rating drawables.
		return shadowOf(image.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void ratingFromBackendIsShownAndFollowsHouseholdChange() throws Exception {
		StubBackend.restart();
		mainMeterWithReadings(2);
		// The wait comes before the activity is built, so the page starts with the weekly
		// consumption already known.
		TestApp.waitFor("weekly consumption", () -> user.getCurrentWeeklyConsumption() == 94.0);
		FragmentPager activity = Robolectric.buildActivity(FragmentPager.class).setup().get();
		// 2 people, 100 m2, electric water: the stand-in expects 61 kWh/week, 94 is above G's 85
		TestApp.waitFor("rating G", () -> user.getCurrentRating() == EfficiencyCalculator.Rating.G.value);
		TestApp.waitFor("G shown", () -> shownImage(activity) == R.drawable.efficiciency_g_black);
		// While a rating is shown, the overlay text stays hidden.
		assertEquals(View.GONE, page(activity).findViewById(R.id.fragment_overlay_text).getVisibility());

		user.setHouseHoldMember(4f); // now 93 expected: 94 is within E's 102
		TestApp.waitFor("rating E", () -> user.getCurrentRating() == EfficiencyCalculator.Rating.E.value);
		TestApp.waitFor("E shown", () -> shownImage(activity) == R.drawable.efficiciency_e_black);
		// The thresholds from the efficiency answer stay stored on the status object after the
		// household change.
		assertEquals(7, factory.findStatusObject().getEfficiencyThresholds().size());
	}

	@Test
	public void overlaysForNonMainMeterAndForTooFewReadings() throws Exception {
		// There is no backend restart here, because both overlays come from local state alone:
		// first the non-main meter 8, then main meter 7 with a single reading.
		mainMeterWithReadings(1);
		user.setCurrentActiveMeter(8);
		FragmentPager activity = Robolectric.buildActivity(FragmentPager.class).setup().get();
		TextView overlay = (TextView) page(activity).findViewById(R.id.fragment_overlay_text);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals(activity.getString(R.string.status_overlay_efficiency_not_supported), overlay.getText().toString());

		user.setCurrentActiveMeter(7);
		String tooFew = activity.getString(R.string.disabled_page_message);
		// The overlay text changes only after the meter switch reaches the page, so it is awaited
		// rather than read at once; the same TextView stays in use.
		TestApp.waitFor("too-few-readings overlay", () -> tooFew.equals(overlay.getText().toString()));
		assertEquals(View.VISIBLE, overlay.getVisibility());
	}

	@Test
	public void failedRequestIsToldToTheUserAndLeavesTheRating() throws Exception {
		// The backend is stopped before anything is seeded, so the efficiency request made once
		// the page starts fails.
		StubBackend.stop();
		mainMeterWithReadings(2);
		TestApp.waitFor("weekly consumption", () -> user.getCurrentWeeklyConsumption() == 94.0);
		FragmentPager activity = Robolectric.buildActivity(FragmentPager.class).setup().get();
		String error = activity.getString(R.string.status_error_efficiency);
		TestApp.waitFor("the error toast", () -> ShadowToast.showedToast(error));
		assertEquals(error, factory.findStatusObject().getErrorMessage(IService.StatusTypes.EFFICIENCY));
		// The failed request leaves the stored rating at NA, the value it had before any answer.
		assertEquals(EfficiencyCalculator.Rating.NA.value, user.getCurrentRating());
	}
}

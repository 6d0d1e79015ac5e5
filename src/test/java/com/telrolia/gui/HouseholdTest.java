package com.telrolia.gui;

import static com.telrolia.gui.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import ch.fenrivo.orm.UserDetail;
import ch.talderen.oscar.StubBackend;
import ch.talderen.oscar.TestApp;

import com.telrolia.service.IService;
import com.telrolia.service.net.SyncTask;
import com.telrolia.service.net.UserDataSyncer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

/** Job 12: the household details. */
@RunWith(RobolectricTestRunner.class)
public class HouseholdTest {

	private static final String HOUSEHOLD = "http://localhost:8765/api/v2/HouseholdDetail/601.json";

	@After
	public void tearDown() {
		TestApp.reset();
		StubBackend.stop();
	}

	/** Clicks the Efficiency page's info button and starts the activity it asks for. */
	private static <T extends Activity> T openFromEfficiencyPage(FragmentPager pager, Class<T> expected) {
		page(pager, 3).findViewById(R.id.fragment_efficiency_button_more).performClick();
		Intent intent = shadowOf(pager).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void theEditedHouseholdIsUploadedAtTheNextUserDataSync() throws Exception {
		FragmentPager pager = pager().get();
		EfficiencyDetailActivity edit = openFromEfficiencyPage(pager, EfficiencyDetailActivity.class);
		edit.findViewById(R.id.fragment_efficiency_detail_housetype_checkApartment).performClick();
		((SeekBar) edit.findViewById(R.id.fragment_efficiency_detail_size_seeker)).setProgress(70);
		((SeekBar) edit.findViewById(R.id.fragment_efficiency_detail_people_seeker)).setProgress(7);
		((Spinner) edit.findViewById(R.id.fragment_efficiency_detail_primary_heater_spinner))
				.setSelection(IService.HeaterType.Gas.ordinal());
		((Spinner) edit.findViewById(R.id.fragment_efficiency_detail_water_spinner))
				.setSelection(IService.WaterHeaterType.PartiallyElectric.ordinal());
		((Spinner) edit.findViewById(R.id.fragment_efficiency_detail_numberOfElectro_spinner)).setSelection(3);
		edit.findViewById(R.id.oscar_save_button).performClick();

		UserDetail user = user();
		assertTrue(edit.isFinishing());
		assertEquals(80, user.getM2());
		assertTrue(user.isHouseholdDetailDirty());

		// then Anna logs in, and the user-data sync runs against the backend
		loginAnnaAndSyncUserData(user);
		TestApp.waitFor("the upload", () -> !user.isHouseholdDetailDirty());

		URLConnection get = new URL(HOUSEHOLD + "?token=oscar-app-token").openConnection();
		// anna@example.org:sonne2014
		get.setRequestProperty("Authorization", "Basic YW5uYUBleGFtcGxlLm9yZzpzb25uZTIwMTQ=");
		try (Scanner in = new Scanner(get.getInputStream(), "UTF-8")) {
			JSONObject h = new JSONObject(in.useDelimiter("\\A").next());
			assertEquals("appartment gas partial 15 80 3.5", h.get("HouseholdType") + " " + h.get("MainHeatingType")
					+ " " + h.get("WaterHeatingType") + " " + h.get("NumDevices") + " " + h.get("LivingAreaM2")
					+ " " + h.get("HouseholdMembers"));
		}
	}

	private static SyncTask loginAnnaAndSyncUserData(UserDetail user) throws Exception {
		StubBackend.restart();
		user.setPassword("sonne2014");
		user.setUsername("anna@example.org");
		user.updateWithLoginJsonObject(new JSONObject().put("ID", 1001).put("FirstName", "Anna")
				.put("Surname", "Muster").put("Token", "tok-anna-1001")
				.put("HouseholdDetail", new JSONObject().put("href", HOUSEHOLD))
				.put("Address", new JSONObject().put("href", "http://localhost:8765/api/v2/Address/501.json")));
		SyncTask sync = new SyncTask(RuntimeEnvironment.getApplication()).setSyncers(new UserDataSyncer())
				.setForceSync(true);
		sync.execute();
		return sync;
	}

	/** The upload paths name the household and address in ASCII digits, whatever the device locale writes. */
	@Test
	public void householdAndAddressAreUploadedInALocaleWithOtherDigits() throws Exception {
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.forLanguageTag("ar-EG"));
			UserDetail user = user();
			user.setHouseholdDetailDirty(true);
			user.setAddressDirty(true);

			loginAnnaAndSyncUserData(user).get(20, TimeUnit.SECONDS);
			assertFalse(user.isHouseholdDetailDirty());
			assertFalse(user.isAddressDirty());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void theDefaultIsMediumAndTheChosenDeviceAmountIsShownAgain() throws Exception {
		FragmentPager pager = pager().get();
		EfficiencyDetailActivity edit = openFromEfficiencyPage(pager, EfficiencyDetailActivity.class);
		Spinner devices = (Spinner) edit.findViewById(R.id.fragment_efficiency_detail_numberOfElectro_spinner);
		assertEquals(IService.DevicesAmountTypes.DevicesAmountMedium.getIndex(), devices.getSelectedItemPosition());
		devices.setSelection(IService.DevicesAmountTypes.DevicesAmountMany.getIndex());
		edit.findViewById(R.id.oscar_save_button).performClick();

		user().setUserToken("tok-anna-1001");
		ViewEfficiencyDetailActivity view = openFromEfficiencyPage(pager, ViewEfficiencyDetailActivity.class);
		assertEquals(view.getString(R.string.amount_choose_high),
				text(view, R.id.fragment_efficiency_detail_numberOfElectro));
	}

	@Test
	public void withAUserTokenTheInfoButtonShowsTheHouseholdReadOnly() throws Exception {
		user().setUserToken("tok-anna-1001");
		user().setM2(75);
		user().setHouseHoldMember(2.5f);
		user().setHousingType(UserDetail.HOUSING_TYPE_HOUSE);
		user().setMainHeating(IService.HeaterType.Oil);
		FragmentPager pager = pager().get();

		ViewEfficiencyDetailActivity view = openFromEfficiencyPage(pager, ViewEfficiencyDetailActivity.class);
		assertEquals(view.getString(R.string.house), text(view, R.id.fragment_efficiency_detail_housetype));
		assertEquals("75", text(view, R.id.fragment_efficiency_detail_size));
		assertEquals("2.5", text(view, R.id.fragment_efficiency_detail_people_value));
		assertEquals(IService.HeaterType.Oil.toLocalizedString(view),
				text(view, R.id.fragment_efficiency_detail_primary_heater));
	}
}

/*
 * Checks the weekly consumption that the app's Calculator stores on the user for the current
 * meter, using the Device helpers for meters, readings and day lengths. The tests only write
 * readings or the status and then poll the user, because the recalculation runs in the background.
 */
package com.telrolia.service.calculate;

import static com.telrolia.gui.Device.*;
import static org.junit.Assert.*;

import ch.fenrivo.orm.SMStatus;
import ch.talderen.oscar.TestApp;

import com.telrolia.service.IService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: the weekly consumption of the current meter (the app starts the Calculator). */
@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {

	@After
	public void tearDown() {
		TestApp.reset();
	}

	private static void waitForConsumption(double expected) throws Exception {
		TestApp.waitFor("a weekly consumption of " + expected,
				() -> user().getCurrentWeeklyConsumption() == expected);
	}

	@Test
	public void followsTheTwoNewestReadingsOfTheCurrentMeter() throws Exception {
		meter(7, "DayTime/NightTime", true);
		meter(8, "Single", false);
		reading(7, 1000 * DAY, 100, 50);
		reading(7, 1003 * DAY + DAY / 2, 107, 57);
		// The day and night counters each rise by 7 over 3.5 days, which is 14 kWh, or 28 per
		// week.
		waitForConsumption(28);
		reading(7, 1010 * DAY + DAY / 2, 128, 71);
		// The newest pair now spans exactly seven days, from 1003.5 to 1010.5, so 21 + 14 gives
		// 35.
		waitForConsumption(35);
		reading(8, 1000 * DAY, 10, 0);
		reading(8, 1014 * DAY, 30, 0);

		user().setCurrentActiveMeter(8);
		// Meter 8 rises by 20 over 14 days, so switching to it gives 10.
		waitForConsumption(10);
	}

	@Test
	public void waitsForAMeterSyncToEndBeforeRecalculating() throws Exception {
		meter(7, "DayTime/NightTime", true);
		settle();
		SMStatus status = factory().findStatusObject();

		status.setProgressOngoingForTypew(IService.StatusTypes.METER_SYNC, true);
		reading(7, 1000 * DAY, 100, 50);
		reading(7, 1007 * DAY, 107, 57);
		settle();
		// The value stays -1 while a meter sync is flagged ongoing, although the two readings
		// would give 14.
		assertEquals(-1, user().getCurrentWeeklyConsumption(), 0);

		status.setProgressOngoingForTypew(IService.StatusTypes.METER_SYNC, false);
		waitForConsumption(14);
	}
}

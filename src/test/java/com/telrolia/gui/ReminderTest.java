package com.telrolia.gui;

import static com.telrolia.gui.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Spinner;

import ch.talderen.oscar.TestApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Job 10: the weekly reminder. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	private final NotificationManager notifications = (NotificationManager) app
			.getSystemService(Context.NOTIFICATION_SERVICE);

	@After
	public void tearDown() {
		TestApp.reset();
	}

	/** Waits until the one weekly alarm is set for the user's reminder, and returns it. */
	private ScheduledAlarm alarmAtTheReminder() throws Exception {
		TestApp.waitFor("the weekly alarm at the reminder", () -> {
			List<ScheduledAlarm> all = alarms.getScheduledAlarms();
			return all.size() == 1 && all.get(0).triggerAtTime == user().getCurrentReminder().getTime();
		});
		assertEquals(AlarmManager.INTERVAL_DAY * 7, alarms.getScheduledAlarms().get(0).interval);
		return alarms.getScheduledAlarms().get(0);
	}

	@Test
	public void theReminderPageSetsTheWeeklyAlarm() throws Exception {
		View page = page(pager().get(), 2);
		View toggle = page.findViewById(R.id.fragment_reminder_toggle);

		toggle.performClick();
		// the default reminder, Monday 21 May 2012 10:00, lies in the past: the alarm fires at once
		assertEquals(new Date(112, 4, 21, 10, 0).getTime(), alarmAtTheReminder().triggerAtTime);

		((Spinner) page.findViewById(R.id.fragment_reminder_day_spinner)).setSelection(3);
		TestApp.waitFor("a Wednesday reminder", () -> user().getCurrentReminder().getDay() == 3);
		alarmAtTheReminder();

		page.findViewById(R.id.fragment_reminder_button_time).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		NumberPicker hour = find(dialog.getWindow().getDecorView(), NumberPicker.class);
		hour.setValue(7);
		((NumberPicker) ((ViewGroup) hour.getParent()).getChildAt(1)).setValue(6);
		dialog.findViewById(android.R.id.button1).performClick();
		Calendar reminder = Calendar.getInstance();
		reminder.setTime(user().getCurrentReminder());
		assertEquals(Calendar.WEDNESDAY, reminder.get(Calendar.DAY_OF_WEEK));
		assertEquals(7, reminder.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, reminder.get(Calendar.MINUTE));
		assertTrue(reminder.getTime().after(new Date()));
		alarmAtTheReminder();

		toggle.performClick();
		assertFalse(user().isReminderSet());
		TestApp.waitFor("the alarm to be removed", () -> alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void aWeekStartingOnSaturdayShowsTheStoredMonday() throws Exception {
		Locale before = Locale.getDefault();
		Locale.setDefault(new Locale("en", "AE"));
		try {
			// Saturday, Sunday, Monday: the default reminder's Monday is the third entry
			View page = page(pager().get(), 2);
			assertEquals(2, ((Spinner) page.findViewById(R.id.fragment_reminder_day_spinner)).getSelectedItemPosition());
		} finally {
			Locale.setDefault(before);
		}
	}

	@Test
	public void theAlarmPostsTheNotificationThatOpensPageOne() throws Exception {
		// the main screen is not created before the alarm, as a week after it was last used
		user().setReminderSet(true);
		alarms.fireAlarm(alarmAtTheReminder());
		TestApp.waitFor("the notification", () -> shadowOf(notifications).getNotification(111) != null);

		Notification n = shadowOf(notifications).getNotification(111);
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		FragmentPager pager = Robolectric.buildActivity(FragmentPager.class, open).setup().get();
		assertEquals(1, ((ViewPager) pager.findViewById(R.id.pager)).getCurrentItem());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertFalse(pager.getIntent().hasExtra(app.getPackageName() + ".alarm"));
	}
}

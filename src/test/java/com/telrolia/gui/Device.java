package com.telrolia.gui;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import ch.fenrivo.orm.CounterEntry;
import ch.fenrivo.orm.DataChangeListener;
import ch.fenrivo.orm.Meter;
import ch.fenrivo.orm.SMManagedObject;
import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.SMNotificationCenter;
import ch.fenrivo.orm.UserDetail;
import ch.talderen.oscar.TestApp;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

/** State of the device-side tests, set up through the factory as the app stores it. */
public final class Device {

	public static final long DAY = 86400000L;

	private Device() {
	}

	public static SMManagedObjectFactory factory() {
		return SMManagedObjectFactory.getInstance();
	}

	public static UserDetail user() {
		return factory().findOrCreateUserDetail();
	}

	/** A meter of the given type (as the sync stores it); the first one made becomes current. */
	public static Meter meter(int id, String type, boolean main) {
		Meter m = factory().findOrCreateMeterByMeterID(id);
		m.setName("Meter " + id);
		m.setType(type);
		m.setMain(main);
		if (user().getCurrentActiveMeterId() == UserDetail.INVALID_CURRENT_METER_ID) {
			user().setCurrentActiveMeter(id);
		}
		return m;
	}

	public static CounterEntry reading(int meterId, long time, double dt, double nt) {
		CounterEntry e = factory().findOrCreateCounterEntryWithDate(meterId, new Date(time));
		e.setDtEntryDouble(dt);
		e.setNtEntryDouble(nt);
		return e;
	}

	/** Starts the launcher and waits until the syncs and feed refreshes it asks for are over. */
	public static ActivityController<FragmentPager> pager() throws Exception {
		ActivityController<FragmentPager> c = Robolectric.buildActivity(FragmentPager.class).setup();
		TestApp.waitFor("the start-up tasks", () -> !factory().findStatusObject().isProgressOngoing());
		return c;
	}

	/** Waits until every change queued so far has reached all listeners. */
	public static void settle() throws Exception {
		SMManagedObject marker = new SMManagedObject() {
			@Override
			public Integer getUniqueCashID() {
				return 0;
			}
		};
		boolean[] seen = { false };
		DataChangeListener spy = ob -> seen[0] |= ob == marker;
		SMNotificationCenter.getInstance().addListener(spy);
		SMNotificationCenter.getInstance().dataChanged(marker);
		TestApp.waitFor("the queued changes", () -> seen[0]);
		SMNotificationCenter.getInstance().removeListener(spy);
	}

	public static View page(FragmentPager pager, int position) {
		Fragment f = pager.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
		return f.getView();
	}

	/** The first view of the given type in the tree. */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

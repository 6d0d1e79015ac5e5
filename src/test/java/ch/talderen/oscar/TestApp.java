package ch.talderen.oscar;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import ch.fenrivo.orm.DataChangeListener;
import ch.fenrivo.orm.SMManagedObject;
import ch.fenrivo.orm.SMNotificationCenter;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Test helpers: Robolectric keeps the app's classes, and so its singletons, from one test to the
 * next, while every test gets a new application and data folder.
 */
public final class TestApp {

	private TestApp() {
	}

	/** Drops the process-wide singletons; call after each test, so the next one starts fresh. */
	public static void reset() {
		waitForBackgroundTasks();
		drainNotifications();
		waitForBackgroundTasks();
		String[][] singletons = {
				{ "ch.fenrivo.orm.SMManagedObjectFactory", "instance" },
				{ "ch.fenrivo.orm.SMNotificationCenter", "instance" },
				{ "com.telrolia.service.Service", "instance" },
				{ "com.telrolia.service.net.NetDaemon", "netDaemon" },
				{ "com.telrolia.service.net.EfficiencyTask", "efficiencyTask" },
				{ "com.telrolia.service.calculate.Calculator", "instance" },
				{ "com.telrolia.service.calculate.EfficiencyCalculator", "theEfficiencyCalculator" },
				{ "com.telrolia.service.calculate.BENAlarmCenter", "reminderActivity" } };
		try {
			for (String[] singleton : singletons) {
				Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
				field.setAccessible(true);
				field.set(null, null);
			}
			// shared by every MeterSpinner: its first selection only sets the start position
			Field lastSelection = Class.forName("com.telrolia.gui.MeterSpinner")
					.getDeclaredField("lastSelection");
			lastSelection.setAccessible(true);
			lastSelection.setInt(null, -1);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lets the AsyncTasks still running end first (a page's onResume starts some): one that called
	 * into the factory after the reset would rebuild it with this test's context and database. The
	 * serial executor is asked, as the pool alone looks idle while it hands on the next task.
	 */
	public static void waitForBackgroundTasks() {
		Object serial = AsyncTask.SERIAL_EXECUTOR;
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long end = System.currentTimeMillis() + 20000;
		try {
			Field active = serial.getClass().getDeclaredField("mActive");
			Field queued = serial.getClass().getDeclaredField("mTasks");
			active.setAccessible(true);
			queued.setAccessible(true);
			while (true) {
				synchronized (serial) {
					if (active.get(serial) == null && ((Collection<?>) queued.get(serial)).isEmpty()
							&& pool.getActiveCount() == 0) {
						return;
					}
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("background tasks still running");
				}
				Thread.sleep(20);
			}
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Lets the notification worker deliver every queued change first: a listener that ran after
	 * the reset would rebuild the singletons with this test's context and database.
	 */
	public static void drainNotifications() {
		try {
			Field instance = SMNotificationCenter.class.getDeclaredField("instance");
			Field changes = SMNotificationCenter.class.getDeclaredField("changes");
			instance.setAccessible(true);
			changes.setAccessible(true);
			SMNotificationCenter center = (SMNotificationCenter) instance.get(null);
			if (center == null) {
				return;
			}
			CountDownLatch idle = new CountDownLatch(1);
			SMManagedObject marker = new SMManagedObject() {
				@Override
				public Integer getUniqueCashID() {
					return 0;
				}
			};
			// the last listener gets the marker after all others; queue it again while more waits
			DataChangeListener last = ob -> {
				synchronized (center) {
					try {
						if (ob != marker) {
							return;
						} else if (((List<?>) changes.get(center)).isEmpty()) {
							idle.countDown();
						} else {
							center.dataChanged(marker);
						}
					} catch (IllegalAccessException e) {
						throw new IllegalStateException(e);
					}
				}
			};
			center.addListener(last);
			center.dataChanged(marker);
			if (!idle.await(20, TimeUnit.SECONDS)) {
				throw new AssertionError("the notification worker did not settle");
			}
			center.removeListener(last);
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until the condition holds (background tasks included), or fails. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}

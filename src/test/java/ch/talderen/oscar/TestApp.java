package ch.talderen.oscar;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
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
		// A task still queued or running would re-create the factory after the reset, on this
		// test's database, and the next test would use it: let the queue run empty first.
		drainBackgroundTasks();
		String[][] singletons = {
				{ "ch.fenrivo.orm.SMManagedObjectFactory", "instance" },
				{ "ch.fenrivo.orm.SMNotificationCenter", "instance" },
				{ "com.telrolia.service.Service", "instance" },
				{ "com.telrolia.service.net.NetDaemon", "netDaemon" },
				{ "com.telrolia.service.net.EfficiencyTask", "efficiencyTask" },
				{ "com.telrolia.service.calculate.Calculator", "weeklyConsumption" },
				{ "com.telrolia.service.calculate.EfficiencyCalculator", "theEfficiencyCalculator" } };
		try {
			for (String[] singleton : singletons) {
				Field field = Class.forName(singleton[0]).getDeclaredField(singleton[1]);
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void drainBackgroundTasks() {
		try {
			for (int i = 0; i < 3; i++) {
				FutureTask<Void> marker = new FutureTask<Void>(() -> null);
				AsyncTask.SERIAL_EXECUTOR.execute(marker);
				marker.get(60, TimeUnit.SECONDS);
				shadowOf(Looper.getMainLooper()).idle();
			}
		} catch (Exception e) {
			throw new IllegalStateException("background tasks did not finish", e);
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

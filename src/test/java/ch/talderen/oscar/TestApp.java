package ch.talderen.oscar;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/**
 * Test helpers: Robolectric keeps the app's classes, and so its singletons, from one test to the
 * next, while every test gets a new application and data folder.
 */
public final class TestApp {

	private TestApp() {
	}

	/** Drops the process-wide singletons; call after each test, so the next one starts fresh. */
	public static void reset() {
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

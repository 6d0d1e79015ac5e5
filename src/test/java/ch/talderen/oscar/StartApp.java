/*
 * Boots the configured application under Robolectric, resolves and starts the launcher activity,
 * waits until the start-up work has stored feeds and finished, then renders each pager page to a
 * PNG. Every page is selected without animation, the main looper is idled, and the window's decor
 * view is measured, laid out and drawn by hand at 480 by 800 pixels. The page names only label the
 * files.
 */
package ch.talderen.oscar;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;

import ch.fenrivo.orm.SMManagedObjectFactory;

import com.telrolia.gui.FragmentPager;
import com.telrolia.gui.R;
import com.telrolia.gui.SMApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host (not a test; run it with -Dtest=StartApp): SMApplication, then the
 * launcher activity against the backend stand-in, and writes each page to
 * target/screens/page-N-name.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartApp {

	/**
	 * Index i of this array is both the pager item selected and the number in the file name, so
	 * the order must match the pager's pages.
	 */
	private static final String[] PAGES = { "hello", "measurement", "reminder", "efficiency",
			"graph", "neighbour", "news", "login" };

	@After
	public void tearDown() {
		TestApp.reset();
	}

	@Test
	public void start() throws Exception {
		StubBackend.restart();
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof SMApplication);
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		// Takes the first activity of the package that answers the launcher intent.
		ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		launcher.setClassName(app, info.activityInfo.name);
		// setup drives the activity through create, start and resume before any page is drawn.
		FragmentPager activity = Robolectric
				.buildActivity(FragmentPager.class, launcher).setup().get();
		// Blocks until feeds are stored and the status reports no progress, so the pages show
		// synced data.
		TestApp.waitFor("the start-up sync and feed", () -> !SMManagedObjectFactory
				.getInstance().findAllFeeds().isEmpty()
				&& !SMManagedObjectFactory.getInstance().findStatusObject().isProgressOngoing());
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		File dir = new File("target/screens");
		dir.mkdirs();
		for (int i = 0; i < PAGES.length; i++) {
			pager.setCurrentItem(i, false);
			// Idling the main looper for a second lets the page switch and posted work run before
			// drawing.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			View decor = activity.getWindow().getDecorView();
			// Exact specs of 480 by 800 match the mdpi qualifier, where one dp is one pixel.
			decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, 480, 800);
			Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
			// the frame time, which a device's ViewRootImpl sets, so animations (the badge's
			// fade-in) are drawn as they stand now
			Object attachInfo = field(View.class, "mAttachInfo").get(decor);
			field(attachInfo.getClass(), "mDrawingTime").setLong(attachInfo,
					SystemClock.uptimeMillis());
			decor.draw(new Canvas(bitmap));
			try (FileOutputStream out = new FileOutputStream(
					new File(dir, "page-" + i + "-" + PAGES[i] + ".png"))) {
				// PNG is lossless, so the quality argument has no effect.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	private static Field field(Class<?> type, String name) throws Exception {
		// getDeclaredField finds only fields declared on that exact class, so callers name the
		// declaring class; setAccessible opens the private field.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}

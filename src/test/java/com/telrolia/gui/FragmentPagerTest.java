package com.telrolia.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;

import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.UserDetail;
import ch.talderen.oscar.StubBackend;
import ch.talderen.oscar.TestApp;

import com.telrolia.gui.fragments.EfficiencyFragment;
import com.telrolia.gui.fragments.GraphFragment;
import com.telrolia.gui.fragments.HelloFragment;
import com.telrolia.gui.fragments.LoginFragment;
import com.telrolia.gui.fragments.MeasurmentFragment;
import com.telrolia.gui.fragments.NeighborFragment;
import com.telrolia.gui.fragments.NewsFragment;
import com.telrolia.gui.fragments.ReminderFragment;
import com.telrolia.service.net.Tasks;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FragmentPagerTest {

	private FragmentPager activity;
	private ViewPager pager;

	@Before
	public void setUp() throws Exception {
		StubBackend.restart();
	}

	@After
	public void tearDown() throws Exception {
		// let the start-up tasks end before the next test's app
		Tasks.settle();
		TestApp.reset();
	}

	/** Starts the launcher activity as the host does, from the manifest's MAIN/LAUNCHER filter. */
	static FragmentPager start() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		assertEquals(FragmentPager.class.getName(), RuntimeEnvironment.getApplication()
				.getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo.name);
		return Robolectric.buildActivity(FragmentPager.class, launcher).setup().get();
	}

	/** The user data a login on an earlier run left behind. */
	public static UserDetail storedLogin() {
		UserDetail user = SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
		user.setUsername("anna@example.org");
		user.setPassword("sonne2014");
		user.setUserID(1001);
		return user;
	}

	private void startPager() {
		activity = start();
		pager = (ViewPager) activity.findViewById(R.id.pager);
	}

	private void assertPage(int page) {
		assertEquals(page, pager.getCurrentItem());
		ViewGroup navigation = (ViewGroup) activity.findViewById(R.id.view_pager_navigationLayout);
		for (int i = 0; i < navigation.getChildCount(); i++) {
			assertEquals("button " + i, i == page, navigation.getChildAt(i).isEnabled());
		}
	}

	@Test
	public void startsWithEightPagesAndAsksForSyncAndFeed() throws Exception {
		UserDetail user = storedLogin();
		startPager();

		Class<?>[] pages = { HelloFragment.class, MeasurmentFragment.class,
				ReminderFragment.class, EfficiencyFragment.class, GraphFragment.class,
				NeighborFragment.class, NewsFragment.class, LoginFragment.class };
		assertEquals(pages.length, pager.getAdapter().getCount());
		for (int i = 0; i < pages.length; i++) {
			assertEquals(pages[i], activity.getSupportFragmentManager()
					.findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getClass());
		}
		ViewGroup navigation = (ViewGroup) activity.findViewById(R.id.view_pager_navigationLayout);
		assertEquals(8, navigation.getChildCount());
		assertTrue(navigation.getChildAt(7) instanceof ImageButton);
		assertPage(0);

		// the sync brings the user's meters, the feed refresh the stand-in's news
		TestApp.waitFor("the sync", () -> user.getLastSync() != null);
		assertEquals(3, SMManagedObjectFactory.getInstance().findAllRealMeter().size());
		TestApp.waitFor("the feed", () -> user.getLastRSS() != null);
		assertFalse(SMManagedObjectFactory.getInstance().findAllFeeds().isEmpty());
	}

	@Test
	public void helloButtonsSwitchPagesAndBackReturnsToPageZero() {
		startPager();
		int[] buttons = { R.id.button_zaehler, R.id.button_erinnerung, R.id.button_effizienz,
				R.id.button_verbrauch, R.id.button_nachbar, R.id.button_info };
		for (int i = 0; i < buttons.length; i++) {
			pager.setCurrentItem(0);
			activity.findViewById(buttons[i]).performClick();
			assertPage(i + 1);
		}

		// Back on another page goes to page 0 and is consumed
		pressBack();
		assertPage(0);
		assertFalse(activity.isFinishing());
		// on page 0 it takes the default way and closes the activity
		pressBack();
		assertTrue(activity.isFinishing());
	}

	private void pressBack() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void loginInfoButtonOpensTheLicensePage() throws Exception {
		startPager();
		pager.setCurrentItem(7);
		activity.findViewById(R.id.fragment_login_button_more).performClick();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(LicenseActivity.class.getName(), next.getComponent().getClassName());
		LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class, next).setup()
				.get();
		WebView web = (WebView) license.findViewById(R.id.license_webview);
		assertTrue(web.isShown());
		assertEquals("file:///android_asset/license.html", shadowOf(web).getLastLoadedUrl());
		license.getAssets().open("license.html").close();
	}
}

/*
 * Robolectric tests for the two news lists: the general feed on FragmentPager's page 6, and the
 * utility feed from NewsFragment.newInstance(true), both filled from StubBackend. A feed task
 * stores items through SMManagedObjectFactory and the list shows them. A row click starts
 * NewsDetailPager, and showing a page there marks that item read, which the unread badge on the
 * News button follows. Tasks.Gate and Tasks.settle order the background work so that each state
 * can be checked in turn.
 */
package com.telrolia.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.fenrivo.orm.FeedItemDBO;
import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.UtilityFeedItemDBO;
import ch.talderen.oscar.StubBackend;
import ch.talderen.oscar.TestApp;

import com.telrolia.gui.FragmentPager;
import com.telrolia.gui.NewsDetailPager;
import com.telrolia.gui.R;
import com.telrolia.service.net.Tasks;

import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 15: both feeds read from the stand-in, listed, opened in NewsDetailPager and marked read. */
@RunWith(RobolectricTestRunner.class)
public class NewsFragmentTest {

	private final SMManagedObjectFactory factory = SMManagedObjectFactory.getInstance();

	@BeforeClass
	public static void startBackend() throws Exception {
		// The backend is started once for the class, not before each test.
		StubBackend.restart();
	}

	@After
	public void tearDown() {
		TestApp.reset();
	}

	/**
	 * Finds the NewsFragment by its fragment tag and returns its list.
	 */
	private static ListView list(FragmentActivity activity, String tag) {
		return ((NewsFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getListView();
	}

	/** Opens the row's NewsDetailPager and returns the HTML its first shown page loaded. */
	private static NewsDetailPager open(FragmentActivity activity, ListView list, int row) {
		// Builds the row's view through the adapter and clicks it as a touch would; Robolectric
		// records the started intent instead of launching it.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(NewsDetailPager.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(NewsDetailPager.class, intent).setup().get();
	}

	private static String shownHtml(NewsDetailPager pager, int page) {
		// Uses the pager's tag for the given position. The HTML returned is what that page's
		// WebView last received through loadDataWithBaseURL.
		View v = pager.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView();
		return shadowOf((WebView) v.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void newsPageShowsFeedWithImagesBadgeAndMarksShownItemsRead() throws Exception {
		// An unread item is stored before start, so the badge shows 1 while the Gate keeps the
		// feed download queued.
		factory.findOrCreateFeedByDateAndTitle(new Date(0), "Stale");
		Tasks.Gate gate = Tasks.Gate.hold();
		ActivityController<FragmentPager> controller = Robolectric.buildActivity(FragmentPager.class).setup();
		FragmentPager activity = controller.get();
		// Idling the main looper runs the layout pass, so the button gets a size and a position.
		shadowOf(Looper.getMainLooper()).idle();
		// the stored unread item's badge stands at the News button's corner
		TextView badge = (TextView) activity.findViewById(R.id.badge_view);
		View info = activity.findViewById(R.id.button_info);
		int[] at = new int[2];
		int[] root = new int[2];
		info.getLocationOnScreen(at);
		activity.findViewById(R.id.rootLayout_hello).getLocationOnScreen(root);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) badge.getLayoutParams();
		assertEquals("1", badge.getText().toString());
		assertTrue(info.getWidth() > 0);
		// The left margin is the button's x relative to rootLayout_hello plus two thirds of its
		// width, using integer division. For example, a 100-pixel-wide button at x 300 gives 300 +
		// 33 * 2 = 366.
		int left = at[0] - root[0] + info.getWidth() / 3 * 2;
		assertEquals(left, params.leftMargin);
		// The top margin places the badge a third of the button's height above the button's top
		// edge.
		assertEquals(at[1] - root[1] - info.getHeight() / 3, params.topMargin);
		gate.open();
		// Exactly two items are required, and both titles asserted below are new, so the stored
		// Stale item does not remain after the feed run.
		TestApp.waitFor("feed items with images", () -> {
			List<FeedItemDBO> items = factory.findAllFeeds();
			return items.size() == 2 && items.get(0).getItemImage() != null && items.get(1).getItemImage() != null;
		});
		List<FeedItemDBO> items = factory.findAllFeeds();
		assertEquals("Energiesparwoche in Zürich", items.get(0).getItemTitle());
		assertEquals("Neue Stromtarife ab April", items.get(1).getItemTitle());
		assertEquals("image/png", items.get(0).getItemImageMIMEType());
		// The image is stored apart from the text, so the description keeps no img tag.
		assertFalse(items.get(0).getItemDescription().contains("<img"));
		TestApp.waitFor("badge 2", () -> "2".equals(badge.getText().toString()) && badge.getVisibility() == View.VISIBLE);

		ListView list = list(activity, "android:switcher:" + R.id.pager + ":6");
		TestApp.waitFor("two rows", () -> list.getAdapter().getCount() == 2);
		// the news are read while the main screen is paused; Back resumes it
		controller.pause();
		NewsDetailPager pager = open(activity, list, 0);
		assertTrue(shownHtml(pager, 0).contains("Energiesparwoche in Zürich"));
		assertTrue(shownHtml(pager, 0).contains("data:image/png;base64,"));
		// Opening the first page marks only that item read. The objects fetched earlier are
		// expected to show the change.
		assertTrue(items.get(0).getItemRead());
		assertFalse(items.get(1).getItemRead());
		// Lets the queued tasks and change notifications finish before resume, so the badge reads
		// the new count.
		Tasks.settle();
		controller.resume();
		TestApp.waitFor("badge 1", () -> "1".equals(badge.getText().toString()));
		// The badge's position must survive the resume unchanged.
		assertEquals(left, params.leftMargin);

		((ViewPager) pager.findViewById(R.id.pager)).setCurrentItem(1);
		// Paging to the second item marks it read as well; the unread count then drops to 0 and
		// the badge hides.
		assertTrue(items.get(1).getItemRead());
		TestApp.waitFor("badge hidden", () -> badge.getVisibility() != View.VISIBLE);
		assertEquals(0, factory.getUnreadFeedCount());
	}

	@Test
	public void utilityNewsFragmentListsUtilityFeedAndMarksOpenedItemRead() throws Exception {
		// A bare FragmentActivity hosts the fragment, so the utility list is tested without
		// FragmentPager. The argument true selects the utility feed, titled second_feed_title.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, NewsFragment.newInstance(true), "utility").commit();
		TestApp.waitFor("utility item with image", () -> {
			List<UtilityFeedItemDBO> items = factory.findAllUtilityFeeds();
			return items.size() == 1 && items.get(0).getItemImage() != null;
		});
		UtilityFeedItemDBO item = factory.findAllUtilityFeeds().get(0);
		assertEquals("Wartungsarbeiten am Netz", item.getItemTitle());
		assertEquals("image/png", item.getItemImageMIMEType());
		assertEquals(activity.getString(R.string.second_feed_title),
				((TextView) activity.findViewById(R.id.news_fragment_title)).getText().toString());

		ListView list = list(activity, "utility");
		TestApp.waitFor("one row", () -> list.getAdapter().getCount() == 1);
		NewsDetailPager pager = open(activity, list, 0);
		assertTrue(shownHtml(pager, 0).contains("Wartungsarbeiten am Netz"));
		assertTrue(item.getItemRead());
	}
}

/*
 * Feeds malformed or incomplete server answers to the app's network tasks and checks what they
 * store and which error each sets in the shared SMStatus. Most tests replace StubBackend with a
 * FixedAnswer server, run a task directly, and wait until its progress flag clears; tearDown stops
 * that server and resets the app. Two tests also cover the hourly limit of the utility feed and
 * cancelAllTasks reaching a task that was never started.
 */
package com.telrolia.service.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import ch.fenrivo.orm.FeedItemDBO;
import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.SMStatus;
import ch.fenrivo.orm.UserDetail;
import ch.fenrivo.orm.UtilityFeedItemDBO;
import ch.talderen.oscar.TestApp;

import com.sun.net.httpserver.HttpServer;
import com.telrolia.service.IService;
import com.telrolia.service.R;

import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskErrorTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Set only by the tests that use FixedAnswer, and null otherwise, hence the null check in
	 * tearDown.
	 */
	private HttpServer server;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
		TestApp.reset();
	}

	private static SMStatus waitForFeeds() throws Exception {
		SMStatus status = SMManagedObjectFactory.getInstance().findStatusObject();
		// Waits for both feed flags, because some tests start both tasks; the returned status
		// holds their errors.
		TestApp.waitFor("feed runs", () -> !status.isProgressOngoingOfType(IService.StatusTypes.RSS_SYNC)
				&& !status.isProgressOngoingOfType(IService.StatusTypes.UTILITY_RSS_SYNC));
		return status;
	}

	/** Items without a description, with an empty one, or published at noon are stored by both feeds. */
	@Test
	public void bothFeedsStoreItemsWithoutDescriptionAndKeepTheNoonHour() throws Exception {
		SMManagedObjectFactory factory = SMManagedObjectFactory.getInstance();
		// Both feeds get the same answer: one item with no description and one with an empty
		// description, published at different times.
		server = FixedAnswer.serve("application/rss+xml", "<rss><channel>"
				+ "<item><title>Noon</title><link>http://x/noon</link><pubDate>Wed, 5 Mar 2014 12:30:00 +0000</pubDate></item>"
				+ "<item><title>Empty</title><description></description><pubDate>Wed, 5 Mar 2014 10:00:00 +0000</pubDate>"
				+ "</item></channel></rss>");

		new FeedTask(context).execute();
		new UtilityFeedTask(context).execute();
		SMStatus status = waitForFeeds();

		assertNull(status.getErrorMessage(IService.StatusTypes.RSS_SYNC));
		assertNull(status.getErrorMessage(IService.StatusTypes.UTILITY_RSS_SYNC));
		Date noon = new Date(Date.UTC(114, 2, 5, 12, 30, 0));
		Date ten = new Date(Date.UTC(114, 2, 5, 10, 0, 0));
		assertEquals(2, factory.findAllFeeds().size());
		for (FeedItemDBO item : factory.findAllFeeds()) {
			// The title is the assertion message, so a failure names the item. The noon item must
			// keep 12:30 UTC and the other 10:00.
			assertEquals(item.getItemTitle(), item.getItemTitle().equals("Noon") ? noon : ten, item.getDate());
		}
		assertEquals(2, factory.findAllUtilityFeeds().size());
		for (UtilityFeedItemDBO item : factory.findAllUtilityFeeds()) {
			assertEquals(item.getItemTitle(), item.getItemTitle().equals("Noon") ? noon : ten, item.getDate());
		}
	}

	/** An unparsable pubDate aborts the run: stored items stay, the RSS error is set, lastRSS cleared. */
	@Test
	public void badDateKeepsStoredItemsAndSetsRssError() throws Exception {
		SMManagedObjectFactory factory = SMManagedObjectFactory.getInstance();
		// Stored before the run; the failed run must leave this item untouched.
		factory.findOrCreateFeedByDateAndTitle(new Date(0), "Stored");
		server = FixedAnswer.serve("application/rss+xml", "<rss><channel><item><title>New</title>"
				+ "<description>Text</description><pubDate>yesterday</pubDate></item></channel></rss>");

		new FeedTask(context).execute();
		SMStatus status = waitForFeeds();

		assertEquals(context.getString(R.string.status_error_rss), status.getErrorMessage(IService.StatusTypes.RSS_SYNC));
		assertEquals(1, factory.findAllFeeds().size());
		assertEquals("Stored", factory.findAllFeeds().get(0).getItemTitle());
		// lastRSS stays null after the failure, and the hourly limit tested below depends on that
		// field.
		assertNull(factory.findOrCreateUserDetail().getLastRSS());
	}

	/** An item without a pubDate ends both feed runs with their error, as an unparsable one does. */
	@Test
	public void anItemWithoutPubDateIsAFeedError() throws Exception {
		server = FixedAnswer.serve("application/rss+xml",
				"<rss><channel><item><title>Undated</title><description>Text</description></item></channel></rss>");

		new FeedTask(context).execute();
		new UtilityFeedTask(context).execute();
		SMStatus status = waitForFeeds();

		assertEquals(context.getString(R.string.status_error_rss), status.getErrorMessage(IService.StatusTypes.RSS_SYNC));
		assertEquals(context.getString(R.string.status_error_rss),
				status.getErrorMessage(IService.StatusTypes.UTILITY_RSS_SYNC));
	}

	/** The utility feed, like the news feed, is read at most once an hour. */
	@Test
	public void theUtilityFeedIsNotReadAgainWithinAnHour() {
		// Two seconds ago is inside the hour, so the task must cancel itself.
		SMManagedObjectFactory.getInstance().findOrCreateUserDetail()
				.setLastRSS(new Date(System.currentTimeMillis() - 2000));

		// Checked straight after execute, without waiting, so the cancellation happens before
		// execute returns.
		assertTrue(new UtilityFeedTask(context).execute().isCancelled());
	}

	/** A registered task is held until cancelAllTasks, whatever the garbage collector does meanwhile. */
	@Test
	public void cancelAllTasksReachesATaskAfterAGarbageCollection() {
		// The task is never executed, so construction alone must register it for cancelAllTasks to
		// reach it.
		QuizMetadataSyncTask task = new QuizMetadataSyncTask(context);
		for (int i = 0; i < 3; i++) {
			// Garbage collections are requested before the cancel, so the test fails if
			// registration does not keep the task reachable.
			System.gc();
		}

		BenNetworkTask.cancelAllTasks();
		assertTrue(task.isCancelled());
	}

	/** A 200 answer that is no JSON object is a failed login and a failed meter sync, not a crash. */
	@Test
	public void aPlainTextAnswerIsALoginAndMeterSyncError() throws Exception {
		SMStatus status = SMManagedObjectFactory.getInstance().findStatusObject();
		server = FixedAnswer.serve("text/plain", "Wartung");

		// The login runs first and is awaited through its progress flag. The sync is then forced
		// with MeterSyncer alone and awaited through its future.
		new LoginTask(context).execute();
		TestApp.waitFor("the login", () -> !status.isProgressOngoingOfType(IService.StatusTypes.LOGIN));
		new SyncTask(context).setSyncers(new MeterSyncer()).setForceSync(true).execute().get(20, TimeUnit.SECONDS);

		assertEquals(context.getString(R.string.error_login), status.getErrorMessage(IService.StatusTypes.LOGIN));
		assertEquals(context.getString(R.string.status_error_sync), status.getErrorMessage(IService.StatusTypes.METER_SYNC));
	}

	/** While no meter is current, a merge of a real meter keeps the readings that wait for one. */
	@Test
	public void aMergeKeepsTheReadingsOfNoMeterWhileNoneIsCurrent() throws Exception {
		SMManagedObjectFactory factory = SMManagedObjectFactory.getInstance();
		factory.findOrCreateCounterEntryWithDate(UserDetail.INVALID_CURRENT_METER_ID, new Date(0)).setDtEntryDouble(5);
		// A reading is stored under the invalid meter id, and the answer lists only meter 8, which
		// is not main.
		server = FixedAnswer.serve("application/json", "{\"items\":[{\"ID\":8,\"Name\":\"Heat\",\"Type\":\"Single\","
				+ "\"Unit\":\"kWh\",\"Main\":\"0\",\"Kind\":\"electricity\",\"Smart\":\"0\"}],\"response\":{\"items\":[]}}");

		new SyncTask(context).setSyncers(new MeterSyncer()).setForceSync(true).execute().get(20, TimeUnit.SECONDS);

		assertNull(factory.findStatusObject().getErrorMessage(IService.StatusTypes.METER_SYNC));
		// The merge must leave that one reading in place and set no meter-sync error.
		assertEquals(1, factory.findCounterEntryByMeterId(UserDetail.INVALID_CURRENT_METER_ID).size());
	}

	/** An answer without MatchInstance sets the neighbourhood error and stores no comparison. */
	@Test
	public void answerMissingMandatoryFieldSetsError() throws Exception {
		server = FixedAnswer.serve("application/json",
				"{\"response\":{\"WeeklyConsumption\":50.0,\"MatchLevel\":\"city\"}}");

		// An empty parameter map is enough, because the server answers every request the same way.
		new NeighbourTask(context).execute(new HashMap<String, String>());
		SMStatus status = SMManagedObjectFactory.getInstance().findStatusObject();
		TestApp.waitFor("neighbour request", () -> !status.isProgressOngoingOfType(IService.StatusTypes.NEIGHBOUR));

		assertEquals(context.getString(R.string.error_neighbourhoodeffiziency_could_not_load),
				status.getErrorMessage(IService.StatusTypes.NEIGHBOUR));
		// No response is stored for the screen to show.
		assertNull(status.getTaskResponse(IService.StatusTypes.NEIGHBOUR));
	}
}

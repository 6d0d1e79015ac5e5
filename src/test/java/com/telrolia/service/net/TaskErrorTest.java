package com.telrolia.service.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.SMStatus;
import ch.talderen.oscar.TestApp;

import com.sun.net.httpserver.HttpServer;
import com.telrolia.service.IService;
import com.telrolia.service.R;

import java.util.Date;
import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskErrorTest {

	private HttpServer server;

	@After
	public void tearDown() {
		server.stop(0);
		TestApp.reset();
	}

	/** An unparsable pubDate aborts the run: stored items stay, the RSS error is set, lastRSS cleared. */
	@Test
	public void badDateKeepsStoredItemsAndSetsRssError() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		SMManagedObjectFactory factory = SMManagedObjectFactory.getInstance();
		factory.findOrCreateFeedByDateAndTitle(new Date(0), "Stored");
		server = FixedAnswer.serve("application/rss+xml", "<rss><channel><item><title>New</title>"
				+ "<description>Text</description><pubDate>yesterday</pubDate></item></channel></rss>");

		new FeedTask(context).execute();
		SMStatus status = factory.findStatusObject();
		TestApp.waitFor("feed run", () -> !status.isProgressOngoingOfType(IService.StatusTypes.RSS_SYNC));

		assertEquals(context.getString(R.string.status_error_rss), status.getErrorMessage(IService.StatusTypes.RSS_SYNC));
		assertEquals(1, factory.findAllFeeds().size());
		assertEquals("Stored", factory.findAllFeeds().get(0).getItemTitle());
		assertNull(factory.findOrCreateUserDetail().getLastRSS());
	}

	/** An answer without MatchInstance sets the neighbourhood error and stores no comparison. */
	@Test
	public void answerMissingMandatoryFieldSetsError() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		server = FixedAnswer.serve("application/json",
				"{\"response\":{\"WeeklyConsumption\":50.0,\"MatchLevel\":\"city\"}}");

		new NeighbourTask(context).execute(new HashMap<String, String>());
		SMStatus status = SMManagedObjectFactory.getInstance().findStatusObject();
		TestApp.waitFor("neighbour request", () -> !status.isProgressOngoingOfType(IService.StatusTypes.NEIGHBOUR));

		assertEquals(context.getString(R.string.error_neighbourhoodeffiziency_could_not_load),
				status.getErrorMessage(IService.StatusTypes.NEIGHBOUR));
		assertNull(status.getTaskResponse(IService.StatusTypes.NEIGHBOUR));
	}
}

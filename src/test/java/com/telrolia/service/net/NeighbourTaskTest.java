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

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NeighbourTaskTest {

	private HttpServer server;

	@After
	public void tearDown() {
		server.stop(0);
		TestApp.reset();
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

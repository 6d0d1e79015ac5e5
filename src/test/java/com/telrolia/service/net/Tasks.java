package com.telrolia.service.net;

import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;

import ch.fenrivo.orm.DataChangeListener;
import ch.fenrivo.orm.QuizMetadata;
import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.SMNotificationCenter;
import ch.talderen.oscar.TestApp;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Holds back or waits out the app's AsyncTasks (one serial executor) and its change notifications. */
public final class Tasks {

	private Tasks() {
	}

	/** Waits in the serial executor until opened, so the tasks started after it wait as well. */
	public static class Gate extends AsyncTask<Void, Void, Void> {
		private final CountDownLatch open = new CountDownLatch(1);

		public static Gate hold() {
			Gate gate = new Gate();
			gate.execute();
			return gate;
		}

		public void open() {
			open.countDown();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				open.await();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return null;
		}
	}

	/** Returns once the tasks queued so far and then the changes notified so far are through. */
	public static void settle() throws Exception {
		TestApp.waitFor("the tasks to end", () -> !SMManagedObjectFactory.getInstance().findStatusObject()
				.isProgressOngoing());
		Gate last = Gate.hold();
		last.open();
		last.get(20, TimeUnit.SECONDS);
		final QuizMetadata marker = new QuizMetadata(-1);
		final CountDownLatch through = new CountDownLatch(1);
		DataChangeListener listener = ob -> {
			if (ob == marker) {
				through.countDown();
			}
		};
		SMNotificationCenter.getInstance().addListener(listener);
		SMNotificationCenter.getInstance().dataChanged(marker);
		assertTrue(through.await(20, TimeUnit.SECONDS));
		SMNotificationCenter.getInstance().removeListener(listener);
	}
}

/*
 * Controls the app's AsyncTasks, which run one at a time on the serial executor, and its change
 * notifications. Gate blocks that executor so that tests can look at state before queued work
 * runs. settle waits for the progress flags, then the background tasks, then the notifications, in
 * that order.
 */
package com.telrolia.service.net;

import android.os.AsyncTask;

import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.talderen.oscar.TestApp;

import java.util.concurrent.CountDownLatch;

/** Holds back or waits out the app's AsyncTasks (one serial executor) and its change notifications. */
public final class Tasks {

	private Tasks() {
	}

	/** Waits in the serial executor until opened, so the tasks started after it wait as well. */
	public static class Gate extends AsyncTask<Void, Void, Void> {
		private final CountDownLatch open = new CountDownLatch(1);

		public static Gate hold() {
			Gate gate = new Gate();
			// execute() uses AsyncTask's serial executor, so every task started after this waits
			// until open() is called.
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
				// Restores the interrupt flag; the Gate then ends as if it had been opened.
				Thread.currentThread().interrupt();
			}
			return null;
		}
	}

	/** Returns once the tasks queued so far and then the changes notified so far are through. */
	public static void settle() throws Exception {
		TestApp.waitFor("the tasks to end", () -> !SMManagedObjectFactory.getInstance().findStatusObject()
				.isProgressOngoing());
		TestApp.waitForBackgroundTasks();
		TestApp.drainNotifications();
	}
}

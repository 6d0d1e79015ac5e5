/*
 * Runs a list of Syncer handlers (by default the user data, meter and saving tip syncers) with a
 * five-minute throttle. onPreExecute cancels the task if the user's last sync is less than five
 * minutes old, unless a sync is forced or the user has never synced; otherwise it calls
 * willStartSync on every syncer. doInBackground loads the per-syncer last-run times from the
 * default shared preferences and runs each syncer that is due, stamping it with the run's start
 * time. onPostExecute handles the result: on success it saves those times and, for the default
 * syncers only, sets the user's last sync date. On failure or cancellation it clears that date, so
 * the next run is forced.
 */
package com.telrolia.service.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.UserDetail;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class takes care of starting all the necessary sync processes (call the
 * sync processes etc..)
 * 
 */
public class SyncTask extends BenNetworkTask<Void, Void, Boolean> {
	public final static String SYNC = "SYN";
	/**
	 * Five minutes, or 300,000 ms; used both for the user-wide check in onPreExecute and for the
	 * per-syncer check in doInBackground.
	 */
	private static final long SYNC_DELAY = (1000L * 60L * 5L);
	/**
	 * The stored value alternates class names and epoch milliseconds, separated by ':', e.g.
	 * "a.B:1000:c.D:2000".
	 */
	final static String SYNC_TIMES_PREFS_KEY = SyncTask.class.getName()
			+ ".sync_times";

	/**
	 * willStartSync is called for all syncers before the background work; performSync is called
	 * only for syncers that are due, and a false return makes the whole run count as failed.
	 */
	public static interface Syncer {
		public void willStartSync(Context ctx);

		public boolean performSync(Context ctx);
	}

	private final Context context;

	private boolean forceSync;

	/**
	 * Set once setSyncers receives a non-null array; it stops a run of custom syncers from
	 * updating the user's overall last sync date.
	 */
	private boolean hasCustomSyncers = false;
	private Syncer[] syncers;

	/**
	 * Filled in doInBackground and persisted by onPostExecute only when the run succeeds.
	 */
	private Map<String, Date> lastSyncTimes;

	public SyncTask(Context ctx) {
		// Keeps the application context rather than the caller's context.
		context = ctx.getApplicationContext();
		syncers = new Syncer[] { new UserDataSyncer(), new MeterSyncer(),
				new SavingTipSyncer() };
	}

	public boolean isForceSync() {
		return forceSync;
	}

	/**
	 * Whether to force a sync, regardless of when the last sync was performed.
	 */
	public SyncTask setForceSync(boolean b) {
		forceSync = b;
		return this;
	}

	public List<Syncer> getSyncers() {
		// The list is a fixed-size view backed by the syncers array, so set() on it replaces
		// entries in the array.
		return Arrays.asList(syncers);
	}

	/**
	 * Replace the default syncers with these syncers. Consequently, only these
	 * sync handlers are invoked when the sync task is executed.
	 * 
	 * @param syncers
	 *            the new syncers
	 * @return this task
	 */
	public SyncTask setSyncers(Syncer... syncers) {
		// A null argument keeps the current syncers; an empty array is accepted and makes the run
		// do nothing.
		if (syncers != null) {
			this.syncers = syncers;
			hasCustomSyncers = true;
		}

		return this;
	}

	private Map<String, Date> getLastSyncTimes() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);
		String storedSyncTimes = prefs.getString(SYNC_TIMES_PREFS_KEY, "");
		String[] syncTimePairs = storedSyncTimes.split(":");

		// Sized to one map entry per name and time pair.
		Map<String, Date> lastSyncTimes = new HashMap<String, Date>(
				syncTimePairs.length / 2);
		// An odd element count means a name has no time; the whole value is discarded and the
		// preference is reset rather than guessed at.
		if (syncTimePairs.length % 2 != 0) {
			Log.e(SYNC,
					"Invalid sync times, should have even length: "
							+ Arrays.toString(syncTimePairs));

			prefs.edit().putString(SYNC_TIMES_PREFS_KEY, "").apply();
		} else {
			// Steps two elements at a time: "a.B:1000:c.D:2000" becomes {a.B → 1000 ms, c.D → 2000
			// ms}.
			for (int i = 0; i < syncTimePairs.length; i = i + 2) {
				try {
					long stamp = Long.parseLong(syncTimePairs[i + 1], 10);

					Date date = new Date(stamp);
					lastSyncTimes.put(syncTimePairs[i], date);
				} catch (NumberFormatException nfe) {
					Log.e(SYNC,
							"Invalid sync time for " + syncTimePairs[i] + ": "
									+ syncTimePairs[i + 1], nfe);
				}
			}
		}
		return lastSyncTimes;
	}

	private void storeLastSyncTimes(Map<String, Date> lastSyncTimes) {
		// An empty or null map writes nothing, so the previously stored times stay.
		if ((lastSyncTimes != null) && (!lastSyncTimes.isEmpty())) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(context);

			StringBuilder storedSyncTimes = new StringBuilder();
			for (Map.Entry<String, Date> e : lastSyncTimes.entrySet()) {
				if (storedSyncTimes.length() > 0) {
					storedSyncTimes.append(':');
				}

				// A null date is stored as 0, the epoch, so that syncer counts as due on the next
				// run.
				long stamp = (e.getValue() != null ? e.getValue().getTime() : 0);
				storedSyncTimes.append(e.getKey()).append(':').append(stamp);
			}

			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(SYNC_TIMES_PREFS_KEY, storedSyncTimes.toString());
			editor.apply();
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		Date nowDate = new Date();

		SMManagedObjectFactory.getInstance().findStatusObject();
		UserDetail user = SMManagedObjectFactory.getInstance()
				.findOrCreateUserDetail();

		// A user who has never synced always gets a forced sync.
		forceSync |= (user.getLastSync() == null);
		// First we check last sync .... and decide if we do this
		if (!forceSync && user.getLastSync() != null
				&& (nowDate.getTime() - user.getLastSync().getTime()) <= SYNC_DELAY) {
			Log.i(SYNC,
					"We did a sync in less then SYNC_DELAY (300 sec). I will cancel and not sync!");

			// doInBackground checks isCancelled before each syncer and returns null when it is
			// set.
			cancel(false);
		} else {
			// Every syncer is told a sync is starting, including ones doInBackground later skips
			// as not yet due.
			for (Syncer syncer : syncers) {
				syncer.willStartSync(context);
			}
		}
	}

	@Override
	protected Boolean doInBackground(Void... dummy) {
		lastSyncTimes = getLastSyncTimes();
		// A syncer is due when its last run is not after this cutoff, which is five minutes before
		// now.
		Date prevDate = new Date(System.currentTimeMillis() - SYNC_DELAY);
		Date nowDate = new Date();

		Boolean success = true;

		for (Syncer syncer : syncers) {
			if (isCancelled()) {
				// Null marks a cancelled run; onPostExecute treats it as a failure.
				success = null;
				break;
			}

			Date lastSyncDate = null;

			// Skip the sync if this syncer ran less than SYNC_DELAY ago,
			// unless a sync is forced.
			if (isForceSync()
					|| (lastSyncDate = lastSyncTimes.get(syncer.getClass()
							.getName())) == null
					|| !lastSyncDate.after(prevDate)) {
				// One false result makes the overall result false, but the remaining syncers still
				// run.
				success &= syncer.performSync(context);

				// The start time is recorded even when performSync returned false; it is saved
				// only if the whole run succeeds.
				lastSyncTimes.put(syncer.getClass().getName(), nowDate);
			}
		}

		return success;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		// A null result (cancelled) is handled like a failed sync.
		Boolean success = (result == null) ? false : result;
		SMManagedObjectFactory.getInstance().findStatusObject();

		if (success) {
			// A run with custom syncers covers only part of the data, so the user-wide last sync
			// date is left unchanged.
			if (!hasCustomSyncers) {
				UserDetail detail = SMManagedObjectFactory.getInstance()
						.findOrCreateUserDetail();
				detail.setLastSync(new Date());
			}
			storeLastSyncTimes(lastSyncTimes);
		} else {
			UserDetail detail = SMManagedObjectFactory.getInstance()
					.findOrCreateUserDetail();
			// Clearing the date makes the next onPreExecute force a sync.
			detail.setLastSync(null);
		}
		Log.d("NET", "...Sync Task Done");
	}
}

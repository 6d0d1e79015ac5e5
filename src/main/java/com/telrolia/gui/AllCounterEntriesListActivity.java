/*
 * Lists the counter entries of the meter that is active when the screen opens, and lets the user
 * flag one as deleted from a long-press context menu. Whether a meter sync is running is read from
 * the shared status object. While it runs, the adapter is frozen, an overlay covers the list and
 * deletion is refused with a toast. The activity listens for data changes only between onResume
 * and onPause, and each status change is handed to the UI thread to recheck the sync state. finish
 * closes the adapter before the activity leaves.
 */
package com.telrolia.gui;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ch.fenrivo.orm.CounterEntry;
import ch.fenrivo.orm.DataChangeListener;
import ch.fenrivo.orm.SMManagedObject;
import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.SMStatus;

import com.telrolia.gui.listAdapter.CounterEntryAdapter;
import com.telrolia.service.IService;
import com.telrolia.service.ServiceFactory;
import com.google.analytics.tracking.android.EasyTracker;

public class AllCounterEntriesListActivity extends ListActivity implements
		DataChangeListener {

	private CounterEntryAdapter listAdapter;
	private TextView layover;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.counterentry_list);
		// The meter id is read once here, so the adapter stays bound to this meter even if another
		// meter becomes active later.
		int meterid = SMManagedObjectFactory.getInstance()
				.findOrCreateUserDetail().getCurrentActiveMeter().getMeterID();
		ListView list = (ListView) findViewById(android.R.id.list);
		listAdapter = new CounterEntryAdapter(this,
				R.layout.counterentry_list_item,
				R.layout.counterentry_list_item_single, meterid);
		layover = (TextView) findViewById(R.id.counter_entry_overlay);
		this.setTitle(R.string.counter_list_title);
		setListAdapter(listAdapter);
		registerForContextMenu(list);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Google Analytics
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Google Analytics
		EasyTracker.getInstance().activityStop(this);
	}

	/**
	 * Keeps the adapter's frozen flag and the overlay in step with a running METER_SYNC. The list
	 * is refreshed only when it is unfrozen.
	 */
	private void checkforSyncProcess() {
		SMStatus status = SMManagedObjectFactory.getInstance()
				.findStatusObject();
		if (status
				.isProgressOngoingOfType(IService.StatusTypes.METER_SYNC)) {
			listAdapter.setFreezed(true);
			layover.setVisibility(View.VISIBLE);
		} else {
			listAdapter.setFreezed(false);
			layover.setVisibility(View.GONE);
			listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Only the list view gets the delete item; a long press on any other view builds an empty
		// menu.
		switch (v.getId()) {
		case android.R.id.list:

			AdapterView.AdapterContextMenuInfo temp = (AdapterView.AdapterContextMenuInfo) menuInfo;
			menu.setHeaderTitle(getString(R.string.confirm_delete_question));
			menu.add(getString(R.string.button_txt_delete));
			break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		SMStatus status = SMManagedObjectFactory.getInstance()
				.findStatusObject();
		// The sync state is checked again at selection time, because a sync may have started after
		// the menu was opened.
		if (!status
				.isProgressOngoingOfType(IService.StatusTypes.METER_SYNC)) {

			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo();
			CounterEntry ce = (CounterEntry) listAdapter.getItem(info.position);
			// The entry is only flagged as deleted, not removed from the adapter's data, and the
			// list is then redrawn.
			ce.setDeleted(true);
			listAdapter.notifyDataSetChanged();
		} else {
			Toast.makeText(this,
					getString(R.string.status_error_deletewhilesync), Toast.LENGTH_SHORT).show();
		}
		// Returns true in both branches, so the selection always counts as handled.
		return true;
	}

	@Override
	public void finish() {
		// The adapter is closed before super.finish() so it is released whenever the screen is
		// left through finish.
		listAdapter.close();
		super.finish();
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
	}

	@Override
	public void dataChanged(SMManagedObject ob) {
		// Only status objects can change the freeze state, so all other changed objects are
		// ignored.
		if (ob instanceof SMStatus) {
			// only check if we freeze
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					checkforSyncProcess();

				}
			});
		}
	}

	@Override
	protected void onResume() {

		// The listener is added before the check, so a status change that arrives right after the
		// check is still handled.
		ServiceFactory.getInstance(this).addNotificationListener(this);
		checkforSyncProcess();
		super.onResume();
	}

	@Override
	protected void onPause() {
		ServiceFactory.getInstance(this).removeNotificationListener(this);
		super.onPause();
	}

}

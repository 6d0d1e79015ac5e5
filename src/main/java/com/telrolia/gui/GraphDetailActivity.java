/*
 * Lists the consumption between successive counter entries of the currently active meter. Each row
 * compares entry i with entry i+1 and shows the reading difference and that difference
 * extrapolated to one week in kWh. The adapter reloads its entries on update, which runs in its
 * constructor, in onResume, and on the UI thread whenever a CounterEntry change is reported. The
 * activity listens for those changes only between onResume and onPause.
 */
package com.telrolia.gui;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ch.fenrivo.orm.CounterEntry;
import ch.fenrivo.orm.DataChangeListener;
import ch.fenrivo.orm.SMManagedObject;
import ch.fenrivo.orm.SMManagedObjectFactory;

import com.telrolia.service.ServiceFactory;
import com.google.analytics.tracking.android.EasyTracker;

import java.text.DecimalFormat;
import java.util.List;

/**
 * This activity shows all counter entries in a list view 
 *
 */
public class GraphDetailActivity extends ListActivity implements DataChangeListener {
	
	private WeeklyCounterItemAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.graphentry_list);
		adapter = new WeeklyCounterItemAdapter(this);
		this.setTitle(R.string.graph_consumption);
		setListAdapter(adapter);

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
	 * Adapter which shows only the counterentries      
	 */
	public class WeeklyCounterItemAdapter extends BaseAdapter {
		
		private List<CounterEntry> items;
		private LayoutInflater mInflater;
		private DecimalFormat mDecimalFormat;
		
		public void update() {
			// The active meter is looked up again on each update, so a meter that has become
			// active since the screen was created is picked up.
			this.items = SMManagedObjectFactory.getInstance()
					.findCounterEntryByMeterId(
							SMManagedObjectFactory.getInstance()
									.findOrCreateUserDetail()
									.getCurrentActiveMeter().getMeterID());
			this.notifyDataSetChanged();
		}

		public WeeklyCounterItemAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
			mDecimalFormat = new DecimalFormat("0.0");

			update();
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	
			View v = convertView;
			if (v == null) {
				// if we do not have a view, create one
				v = mInflater.inflate(R.layout.graphentry_list_item, null);
			}

			// Row i pairs entry i with entry i+1, and getCount keeps i+1 within the list.
			CounterEntry last = items.get(position + 1);
			CounterEntry current = items.get(position);

			// The difference covers the sum of both readings, DT plus NT.
			long deltaP = (current.getDtEntry() + current.getNtEntry())
					- (last.getDtEntry() + last.getNtEntry());

			// Example: a difference of 35 over exactly one day (86,400,000 ms) gives 86,400,000 ×
			// 35 × 7 / (10 × 86,400,000) = 24.5 kWh per week.
			long deltaT = current.getTimestamp().getTime()
					- last.getTimestamp().getTime();

			// consumption extrapolated to one week
			double powerPerWeek = ((DateUtils.DAY_IN_MILLIS * deltaP * 7) / (10.0 * deltaT));

			TextView date = (TextView) v.findViewById(R.id.date);
			date.setText(current.getTimestamp().toLocaleString());

			TextView consumation = (TextView) v.findViewById(R.id.cosumation);
			// The raw difference is divided by 10 on the same scale as the weekly value; 35 shows
			// as 3.5.
			consumation.setText(mDecimalFormat.format(deltaP/10.0));
			TextView weeklyConsumation = (TextView) v.findViewById(R.id.weeklyConsumation);
			weeklyConsumation.setText(mDecimalFormat.format(powerPerWeek) + " " + getString(R.string.kWh));

			return v;
		}

		@Override
		public int getCount() {
			// Each row compares an entry with the next one, so n entries give n-1 rows (none for none).
			return Math.max(0, items.size()-1);
		}

		@Override
		public Object getItem(int position) {
			// Returns the current, not the previous, entry of row i.
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		
	}

	@Override
	public void dataChanged(SMManagedObject ob) {
		// Only counter entry changes affect this list, so other objects are ignored.
		if (ob instanceof CounterEntry) {
			try {
				this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						adapter.update();
					}
				});
			} catch (NullPointerException ne) {
				// App is closed while change propagation. no need to update UI
			}
		}
	}

	@Override
	public void onResume() {
		ServiceFactory.getInstance(this).addNotificationListener(this);
		// Reloads on resume because changes made while paused were not heard.
		adapter.update();
		super.onResume();
	}

	@Override
	public void onPause() {
		ServiceFactory.getInstance(this).removeNotificationListener(this);

		super.onPause();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.slide_in_down, R.anim.slide_out_down);
	}

}

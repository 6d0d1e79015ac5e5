/*
 * A spinner lists the real meters from the object factory and keeps the user's current active
 * meter in step with it. On creation it registers for data-change notifications, fills the adapter
 * from findAllRealMeter and preselects the active meter. A later choice by the user writes that
 * meter's id back to UserDetail. Change notifications for meters, the user or status objects
 * rebuild the list on the UI thread of the activity given through setActivity, but not while a
 * meter sync or login is in progress. Until setActivity is called, no refresh happens after
 * construction.
 */
package com.telrolia.gui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import ch.fenrivo.orm.DataChangeListener;
import ch.fenrivo.orm.Meter;
import ch.fenrivo.orm.SMManagedObject;
import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.SMStatus;
import ch.fenrivo.orm.UserDetail;

import com.telrolia.service.IService;
import com.telrolia.service.ServiceFactory;

import java.util.ArrayList;

public class MeterSpinner extends Spinner implements
AdapterView.OnItemSelectedListener, DataChangeListener {

	public static String TAG = "MBU";
	private ArrayList<Meter> meterList;

	private ArrayAdapter<String> adapter;	

	/**
	 * Static, so one value is shared by every MeterSpinner, and a new spinner compares its first
	 * selection event with the position the previous one recorded.
	 */
	private static int lastSelection = -1;

	//guards against refreshing while a meter sync or login is in progress
	private boolean shouldRefresh = true;

	/**
	 * Needed for runOnUiThread; while it is null, dataChanged never starts a refresh.
	 */
	private Activity activity;

	/* *******************
	 * Constructors
	 ******************* */
	public MeterSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize();
	}

	public MeterSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();
	}

	public MeterSpinner(Context context) {
		super(context);
		initialize();
	}

	private void initialize() {

		this.setOnItemSelectedListener(this);
		adapter = new ArrayAdapter<String>(this.getContext(), R.layout.meter_spinner_textview);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.setAdapter(adapter);

		ServiceFactory.getInstance(this.getContext()).addNotificationListener(this);
		this.resetAdapter();

		this.updateDisplay();
	}

	public void updateDisplay(){

		// Hidden only for a loaded but empty list; a null list leaves the spinner visible.
		if (meterList != null && meterList.size() < 1){
			this.setVisibility(INVISIBLE);
		}else{
			this.setVisibility(VISIBLE);	
		}
	}

	private void resetAdapter(){

		this.meterList = SMManagedObjectFactory.getInstance().findAllRealMeter();
		adapter.clear();

		// Names are added in list order, so adapter position i always stands for meterList.get(i),
		// which onItemSelected relies on.
		for (Meter m : this.meterList) {
			if(m.getName() != null){
				adapter.add(m.getName());
			}else{
				// Meters without a name show the main meter label, read through the view's context
				// (the activity is not set yet while the constructor fills the list).
				adapter.add(this.getContext().getString(R.string.main_meter_label));
			}
		}

		adapter.notifyDataSetChanged();

		UserDetail user = SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
		if(user.getCurrentActiveMeter() != null && user.getCurrentActiveMeter().getDBId() != UserDetail.INVALID_CURRENT_METER_ID){
			// indexOf matches by Meter.equals, so the active meter must equal its entry in the
			// freshly loaded list.
			this.setSelection(this.meterList.indexOf(user.getCurrentActiveMeter()));
			Log.w(TAG, " currentActiveMeter requested");
		}else{
			Log.w(TAG, "  Could not set a Selection for MeterSpinner. Something is ODD...");
			Meter currentMeter = user.getCurrentActiveMeter();
			Log.w(TAG, "  currentMeter: " + currentMeter + " " + (currentMeter != null ? currentMeter.getName() : null));
		}

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Its page inflates a new spinner when shown again, so this one stops listening for good.
		ServiceFactory.getInstance(this.getContext()).removeNotificationListener(this);
	}

	public ArrayList<Meter> getMeterList() {
		return this.meterList;
	}

	public void setMeterList(ArrayList<Meter> meterList) {
		this.meterList = meterList;
	}		

	@Override
	public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {

		// The first event while lastSelection is -1, such as the preselection at layout, is only
		// recorded; later changes store the meter id. Example: -1 then 0 stores nothing, picking 2
		// afterwards makes meter 2's DBId active, and a repeated 2 is ignored.
		if(lastSelection != position){
			if(lastSelection < 0){
				lastSelection = position;
			}else{
				lastSelection = position;
				Log.d(TAG, "ITEM selected at position: " + position);
				SMManagedObjectFactory.getInstance().findOrCreateUserDetail().setCurrentActiveMeter(this.meterList.get(position).getDBId());
			}
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parentView) {
		Log.i(TAG, "Selection canceled");
	}

	@Override
	public void dataChanged(final SMManagedObject ob) {
		// Recomputed on every notification: false while a meter sync or login runs, so no refresh
		// starts mid-progress.
		if(SMManagedObjectFactory.getInstance().findStatusObject().isProgressOngoingOfType(IService.StatusTypes.METER_SYNC) 
				|| SMManagedObjectFactory.getInstance().findStatusObject().isProgressOngoingOfType(IService.StatusTypes.LOGIN)){
			shouldRefresh = false;
		}else{
			shouldRefresh = true;
		}

		//if the thing that changed is the LOGIN or SYNC progress, then we wait to update the meterSpinner 
		if(ob instanceof SMStatus){
			// A status change refreshes once no such progress remains, for example when a sync
			// ends, and the flag is reset to true either way.
			if(shouldRefresh && this.getActivity() != null){
				Log.i(TAG, "SYN or LOGIN (or some other SMStatus changed) ended: doing a refresh");
				this.updateInUiThread();
			}
			shouldRefresh = true;			
		}else if(shouldRefresh && this.getActivity() != null){
			// Outside status changes, only UserDetail or Meter changes cause a refresh.
			if(ob instanceof UserDetail || ob instanceof Meter){
				Log.i(TAG, "   update received for MeterSpinner: " + ob.getClass());
				this.updateInUiThread();
			}
		}

	}

	private void updateInUiThread(){
		try{
			// Cleared until the posted runnable has rebuilt the list, and set back to true if
			// posting fails.
			shouldRefresh = false;
			this.getActivity().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					resetAdapter();
					updateDisplay();
					shouldRefresh = true;
				}
			});
		}catch(NullPointerException e){
			Log.i(TAG, "NullpointerException, couldnt RunOnUIThread");
			shouldRefresh = true;
		}
	}

	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

}

/*
 * Lets the user edit a weekly reminder stored on UserDetail: a time button opens the activity's
 * time dialog, a spinner picks the weekday, and a toggle switches the reminder on or off. Each
 * edit writes through UserDetail setters. dataChanged repaints the widgets with setUpView when the
 * stored date or on/off state differs from the cached copies. The listener is registered in
 * onResume and removed in onPause. Spinner positions count days from the locale's first day of
 * week, as built by getLocalizedWeekdays.
 */
package com.telrolia.gui.fragments;

import DateSlider.DateSlider;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.ToggleButton;

import ch.fenrivo.orm.DataChangeListener;
import ch.fenrivo.orm.SMManagedObject;
import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.UserDetail;

import com.telrolia.gui.FragmentPager;
import com.telrolia.gui.R;
import com.telrolia.service.ServiceFactory;
import com.google.analytics.tracking.android.EasyTracker;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class ReminderFragment extends Fragment implements View.OnClickListener, DataChangeListener{

	private Button timeButton;
	
	private Spinner weekdaySpinner;
	private ToggleButton reminderToggle;
	
	/**
	 * Cached copy that dataChanged compares against, so it can tell a real change from a repeated
	 * notification.
	 */
	private Date currentDate;
	private boolean currentIsReminderSet;
	/**
	 * Filled on the first call to getLocalizedWeekdays and shared by all instances afterwards.
	 */
	private static ArrayList<String> weekdayNames = null;
	
	/**
	 * True while a repaint is queued on the UI thread. UserDetail notifications are ignored until
	 * the queued setUpView has run.
	 */
	private boolean updateActive;
	
	/**
	 * Create a new instance of ReminderFragment.
	 */
	public static ReminderFragment newInstance() {
		return new ReminderFragment();
	}
	
	/**
	 * Receives the picked time. It passes the stored reminder and the selection to
	 * getNextReminderDate and stores the returned time. The resulting UserDetail change then
	 * repaints the view through dataChanged.
	 */
	private DateSlider.OnDateSetListener mDateSetListener =
            new DateSlider.OnDateSetListener() {
			
				@Override
				public void onDateSet(DateSlider view, Calendar selectedDate) {
					
					
					//get the time from the datepicker
					UserDetail user = SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
					Calendar c = Calendar.getInstance(Locale.getDefault());
					c.setTime(user.getCurrentReminder());

					user.setCurrentReminder(ServiceFactory.getInstance(getActivity()).getNextReminderDate(c,selectedDate).getTime());
					

				
				}
			};
	
	
  
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Lets FragmentPager route its date dialog result to this fragment. onClick registers it
		// again just before opening the dialog.
		if(getActivity() instanceof FragmentPager){
			((FragmentPager)getActivity()).setDateSetListener(mDateSetListener);
		}
		
		View v = inflater.inflate(R.layout.fragment_reminder, container, false);

		
		timeButton = (Button)v.findViewById(R.id.fragment_reminder_button_time);
		timeButton.setOnClickListener(this);
		
		weekdaySpinner = (Spinner)v.findViewById(R.id.fragment_reminder_day_spinner);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity().getBaseContext(),
		        android.R.layout.simple_spinner_item, getLocalizedWeekdays());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		weekdaySpinner.setAdapter(adapter);
		weekdaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			// -1 means nothing has been selected yet. The first callback, caused by setUpView's
			// setSelection, only records the position.
			private int lastSelection = -1;
			
		    @Override
		    public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		    	if(lastSelection != position){
		    		if(lastSelection < 0){
		    			//first set (setup)
		    			lastSelection = position;
		    		}
		    		else{
		    			lastSelection = position;

		    			//user interaction
		    			//get the weekday from the spinner
		    			UserDetail user = SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
		    			Calendar c  =  Calendar.getInstance(java.util.Locale.getDefault());
		    			c.setTime(user.getCurrentReminder());
		    			//add the firstDayOfWeek to work properly for other locales
			    		int day = (c.getFirstDayOfWeek()-1+position)%7+1;
		    			// Only the day changes. Hour and minute come from the current reminder in
		    			// local time. setUpView selects the stored weekday, which is not written back.
		    			if(day != c.get(Calendar.DAY_OF_WEEK)){
		    				// Example with Monday first (2): position 0 gives (2-1+0)%7+1 = 2,
		    				// Monday, and position 6 gives (1+6)%7+1 = 1, Sunday, matching the
		    				// Calendar constants. Picking the weekday already stored writes
		    				// nothing.
		    				user.setCurrentReminder(ServiceFactory.getInstance(weekdaySpinner.getContext()).getNextAlarmDateWithParams(day,user.getCurrentReminder().getHours(),user.getCurrentReminder().getMinutes()).getTime());
		    			}
		    		}
		    	}
		        
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parentView) {
		        
		    }

		});
		
		reminderToggle = (ToggleButton)v.findViewById(R.id.fragment_reminder_toggle);
		reminderToggle.setOnClickListener(this);
		// Fills the widgets from UserDetail before the view is returned.
		setUpView();
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume(); 

        // Caches the stored values before registering, so dataChanged compares against the current
        // state.
        UserDetail user = SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
        currentDate = user.getCurrentReminder();
        currentIsReminderSet = user.isReminderSet();
		ServiceFactory.getInstance(getActivity()).addNotificationListener(this);

		// Repaints in case UserDetail changed while the fragment was paused.
		setUpView();
		
	}

	@Override
	public void onPause() {
		super.onPause();
		ServiceFactory.getInstance(getActivity()).removeNotificationListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==timeButton.getId()){
			Log.i("REM", "Button Time Clicked");
			if(getActivity() instanceof FragmentPager){
				((FragmentPager)getActivity()).setDateSetListener(mDateSetListener);
			}
			// The activity owns the dialog, and the listener was just set so the picked time comes
			// back here.
			getActivity().showDialog(FragmentPager.DIALOG_PICK_TIME);
		}else if(v.getId() == reminderToggle.getId()){
			SMManagedObjectFactory.getInstance().findOrCreateUserDetail().setReminderSet(true);
			DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getActivity());
			
			// A ToggleButton flips its checked state before calling the click listener, so
			// isChecked is the new state. The stored flag follows it, and the analytics event
			// carries currentDate in the device's date format.
			if(((ToggleButton)v).isChecked()){
				Log.i("REM", "User Set Reminder ON");
				EasyTracker.getInstance().setContext(getActivity());
				EasyTracker.getTracker().sendEvent("reminder", "enable",dateFormat.format(currentDate), null);
				SMManagedObjectFactory.getInstance().findOrCreateUserDetail().setReminderSet(true);
			}else{
				Log.i("REM", "User Set Reminder OFF");
				EasyTracker.getInstance().setContext(getActivity());
				EasyTracker.getTracker().sendEvent("reminder", "disable",dateFormat.format(currentDate), null);
			
				SMManagedObjectFactory.getInstance().findOrCreateUserDetail().setReminderSet(false);
			}
		}

	}
	
	private void setUpView(){
		UserDetail user = SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
		
		// Pattern "kk" gives hours 1 to 24, so 00:30 shows as "24:30".
		SimpleDateFormat sdf = new SimpleDateFormat("kk:mm",Locale.getDefault());
		timeButton.setText(sdf.format(user.getCurrentReminder()));
		reminderToggle.setChecked(user.isReminderSet());
		Calendar cal = Calendar.getInstance(Locale.getDefault());
		cal.setTime(user.getCurrentReminder());
		// This is the inverse of the spinner's day formula. Example with Monday first: a stored
		// Sunday gives 1-2 = -1, which wraps to 6, the last position.
		int sel = (cal.get(Calendar.DAY_OF_WEEK)-cal.getFirstDayOfWeek());
		weekdaySpinner.setSelection((sel >= 0)?sel:sel+7);
	}

	@Override
	public void dataChanged(SMManagedObject ob) {
		
		
		if(!updateActive && ob instanceof UserDetail){
			UserDetail user = (UserDetail) ob;
			// Acts only when the date or the on/off state really differs from the cache. The cache
			// is updated before the repaint is queued.
			if(!user.getCurrentReminder().equals(currentDate)||currentIsReminderSet!=user.isReminderSet()){
				updateActive = true;
				currentDate = user.getCurrentReminder();
				currentIsReminderSet = user.isReminderSet();
				Log.i("REM", "UserDetail date changed. I will repaint my view"+currentDate);
				try{
					getActivity().runOnUiThread(new Runnable() {
						public void run() {
							//update temporaly to disable listeners
							setUpView();
							// Cleared only after setUpView has run, so notifications raised during
							// the repaint are ignored.
							updateActive = false;
						}
					});
				}
				catch(NullPointerException e){
					Log.e("REM", "Could not Update View. Could not run on UIThread");
				}
				
			}
		}
	}
	
	/**
	 * DateFormatSymbols.getWeekdays returns eight entries: index 0 is empty and indices 1 to 7 are
	 * Sunday to Saturday. The first loop adds from firstDayOfWeek to the end, and the second adds
	 * the entries before it, skipping empty ones. Example with Monday first (2): indices 2 to 7
	 * give Monday to Saturday, index 0 is skipped, and index 1 adds Sunday, for seven names.
	 */
	public static ArrayList<String> getLocalizedWeekdays(){
		// Returns the cached list once it is built, and every caller gets the same list instance.
		if(weekdayNames != null && weekdayNames.size()>0){
			return weekdayNames;
		}
		Locale usersLocale = Locale.getDefault();
		Log.i("REM","Users locale: " + usersLocale);
		String[] weekdays = new DateFormatSymbols(usersLocale).getWeekdays();
		
		Calendar cal = Calendar.getInstance(usersLocale);
		int firstDayOfWeek = cal.getFirstDayOfWeek();
		ArrayList<String> weekdayList = new ArrayList<String>(7);
		
		//start with the first calendar day
		//and add the remaining days
		for(int x = firstDayOfWeek; x < weekdays.length; x++){
			Log.i("REM", "with firstday: " + weekdays[x]);
			if(weekdays[x] != null && weekdays[x].length()>0){
				weekdayList.add(weekdays[x]);
			}
		}
		
		//add the ones before the first day of week 
		//if the first day of week is above zero
		for(int x = 0; x < firstDayOfWeek; x++){
			Log.i("REM", "from 0" + weekdays[x]);
			if(weekdays[x] != null && weekdays[x].length()>0){
				weekdayList.add(weekdays[x]);
			}
		}
		
		weekdayNames = weekdayList;
		
		return weekdayNames;
	}
	
}

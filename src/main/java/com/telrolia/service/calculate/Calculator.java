/*
 * Keeps a weekly consumption figure computed from the two most recent counter readings of the
 * user's active meter and stores it on UserDetail, or -1 when there are fewer than two. A single
 * instance is created lazily by getInstance, which registers it for data-change notifications and
 * runs a first calculation. dataChanged recalculates on relevant counter entries, suspends
 * recalculation while a meter sync or login is in progress and runs once when that ends. It also
 * schedules or removes the weekly reminder alarm through BENAlarmCenter when the reminder date or
 * the reminder toggle on UserDetail differs from the cached state.
 */
package com.telrolia.service.calculate;

import android.content.Context;
import android.util.Log;

import ch.fenrivo.orm.CounterEntry;
import ch.fenrivo.orm.DataChangeListener;
import ch.fenrivo.orm.SMManagedObject;
import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.SMNotificationCenter;
import ch.fenrivo.orm.SMStatus;
import ch.fenrivo.orm.UserDetail;

import com.telrolia.service.IService;

import java.util.ArrayList;
import java.util.Date;

public class Calculator implements DataChangeListener {
        
    /**
     * Seven days in milliseconds, 604,800,000; the measured difference is scaled to this span.
     */
    public static long millisecsInWeek = 1000l * 60l * 60l * 24l * 7l;
    private final Context context;
        
    private double currentConsumption = 0;
    private int currentRating = EfficiencyCalculator.Rating.NA.value;
        
    private CounterEntry newestEntry = null;
    private CounterEntry secondEntry = null;
    
    /**
     * Placeholder until reloadNewestEntries records the active meter's id.
     */
    private int lastMeterId = -66;

    //when the data is coming in, dont recalc all the time -> this is for implicitly getting nofified
    //from the sync.ing
    boolean shouldRecalc = true;
    
            
    private Calculator(Context _context)
    {    	    	
    	// The application context is kept so that the long-lived singleton holds no Activity.
    	context = _context.getApplicationContext();        

        Log.d("CALC", "Weekly Consumption Calculator Created");        
                        
		UserDetail user =  SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
		// Seeds the cached reminder state so that later UserDetail notifications act only on real
		// changes.
		currentIsReminderSet =  user.isReminderSet();		
		currentReminderDate = user.getCurrentReminder();        	        	        	                                
   
    }
            
    
    public CounterEntry getSecondEntry()
    {
        return secondEntry;
    }

	/** 
	 * 	Calculate weekly Consumption
	 */
	private void run(){                
                 
            reloadNewestEntries();                        
			calculateCurrentConsumption(); 
			        	
    }
    

    private static Calculator instance = null;

    /**
     * The listener is registered before the first run, and later calls return the same instance
     * regardless of the context passed.
     */
    public static Calculator getInstance(Context context)
    {
        if(instance == null)
        {
        	instance = new Calculator(context);
            SMNotificationCenter.getInstance().addListener(instance);
            instance.run();
        }
        return instance;
    }
    
    
	private void reloadNewestEntries() {
			        	
		// Reset first so that, with fewer than two readings, both stay null and
		// calculateCurrentConsumption stores -1.
		newestEntry = null;
        secondEntry = null;
        		
		UserDetail user =  SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
        		
		ArrayList<CounterEntry> allEntries = SMManagedObjectFactory.getInstance().findCounterEntryByMeterId(user.getCurrentActiveMeter().getMeterID());
		lastMeterId = user.getCurrentActiveMeter().getMeterID();
		
		if (allEntries != null)
			Log.i("CALC", "Amount of Readings in DB: " + allEntries.size());
		
		if(allEntries != null && allEntries.size() >= 2)
		{
			// Index 0 and 1 are taken as newest and second-newest, so this relies on the list
			// being ordered newest first.
			newestEntry = allEntries.get(0);
			secondEntry = allEntries.get(1);        	
		}
		else
		{
			Log.w("CALC", "Not yet enough Entries to calculate Verbrauch");	
		}
	}
	
	private void calculateCurrentConsumption()
	{

        if(newestEntry != null && secondEntry != null)
        {
            long timeDiff = newestEntry.getTimestamp().getTime() - secondEntry.getTimestamp().getTime();
            double valueDiffDT = newestEntry.getDtEntryDouble() - secondEntry.getDtEntryDouble();
            double valueDiffNT = newestEntry.getNtEntryDouble() - secondEntry.getNtEntryDouble() ;
            double valueDiff = valueDiffDT + valueDiffNT;

            Log.i("CALC", "Value differenc dt + nt = " + valueDiff );
            // Scales the combined DT and NT rise to one week, e.g. a rise of 14 over 2 days
            // (172,800,000 ms) gives 604,800,000 * 14 / 172,800,000 = 49; the division is in
            // double, so equal timestamps give Infinity or NaN rather than an exception.
            double verbrauch =  (millisecsInWeek * valueDiff) / timeDiff;
            Log.i("CALC", "Weekly Consumption = " + verbrauch );
        	
        	currentConsumption = verbrauch;        	
        }
        else
        {
        	
            Log.w("CALC", "Not yet enough Entries to calculate Verbrauch");
        	// -1 marks that there are not enough readings.
        	currentConsumption = -1;        	
        }
		UserDetail user =  SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
        user.setCurrentWeeklyConsumption(currentConsumption);
    }




	@Override
	public void dataChanged(SMManagedObject what) {

    		
		if(what instanceof CounterEntry && shouldRecalc )
		{
			CounterEntry ce = (CounterEntry) what;
			// Readings marked invalid never trigger a recalculation.
			if(ce.getDtEntry() == CounterEntry.INVALID_READING)
				return;
			
			Log.i("CALC", "Entry changed: " + ce.toString());
            if(secondEntry != null && newestEntry != null)
            {
	            // Only an entry at or after the second-newest timestamp can change the pair used,
	            // so older edits are ignored.
	            if(secondEntry.getTimestamp().equals(ce.getTimestamp()) || secondEntry.getTimestamp().before(ce.getTimestamp()))
	            {
	                Log.i("CALC","Change is newer or equal to old change. calculating");
	                Calculator.getInstance(context).run();
	            }
            }
            else
            {
            	Log.i("CALC", "Vorher: waren noch nicht genug Entries. Einfach mal anstossen");
                Calculator.getInstance(context).run();
            }
		}
		else if(what instanceof SMStatus){
			
			//use the SMStatus to find out the progress events.
		   
			SMStatus status = (SMStatus) what;
			
		    // While a meter sync or login is in progress, recalculation is switched off; the first
		    // status without either re-enables it and runs one recalculation if it had been off.
		    if(status.isProgressOngoingOfType(IService.StatusTypes.METER_SYNC) || status.isProgressOngoingOfType(IService.StatusTypes.LOGIN))
		    {
		    		shouldRecalc = false;	    	    		
		    
		    }
		    else
		    {   
		    	if(shouldRecalc == false)
		    	{		    		
		    		Log.i("CALC", "Sync ended: doing a recalculation");
		    		Calculator.getInstance(context).run();
		    	}
		    	shouldRecalc = true;
		    }		    
		}
        else if(what instanceof UserDetail)
        {
            //some UserDetail was changed.
        	UserDetail user = (UserDetail) what;
                                             
            // Recalculates when the active meter differs from the one used last, unless a sync is
            // in progress.
            if( shouldRecalc && lastMeterId != user.getCurrentActiveMeter().getDBId() )
            {
                Log.i("CALC", "  the current Meter has changed, update weeklyconsumption");
                Calculator.getInstance(context).run();
            }                     
            //check if the reminder alarm MUST be changed / scheduled
            
            if(user.getCurrentReminder().equals(currentReminderDate) == false){
            	Log.i("CALC","UserDetail date changed. Should i Reset the alarm?");
            	
            	// The new date is cached before acting, so repeated notifications with the same
            	// date do nothing.
            	currentReminderDate = user.getCurrentReminder();
            	if(user.isReminderSet()){
            		Log.i("CALC","UserDetail reminder should be set. I will reset the alarm");
            		BENAlarmCenter.scheduleWeeklyNotification(context, user.getCurrentReminder());
            	}
            	else{
            		Log.i("CALC","UserDetail reminder UNSET. I will remove all alarms");
            		BENAlarmCenter.removeWeeklyNotification(context);
            	}            	           	           	  	
            }
            
            // Handled separately from the date, so turning the toggle on schedules the stored date
            // and turning it off cancels the alarm; a change to both can schedule twice, and each
            // scheduling cancels the previous alarm first.
            if(currentIsReminderSet != user.isReminderSet()){
            	currentIsReminderSet = user.isReminderSet();
            	
            	Log.i("CALC","Reminder Toggle has changed state. act accordingly");
            	if(currentIsReminderSet){
            		Log.i("CALC","Reminder says ON. I will schedule alarm");
            		BENAlarmCenter.scheduleWeeklyNotification(context, user.getCurrentReminder());
            	}
            	else{
            		Log.i("CALC","Reminder says OFF. I will remove all alarms");
            		BENAlarmCenter.removeWeeklyNotification(context);
            	}                
            }
        }
    }
		    
    /**
     * Cached reminder state compared in dataChanged; it is seeded in the constructor.
     */
    private boolean currentIsReminderSet = false;
    private Date currentReminderDate;
}

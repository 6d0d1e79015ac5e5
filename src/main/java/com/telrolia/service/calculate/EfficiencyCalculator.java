/*
 * Requests a new efficiency from the service whenever the inputs it depends on change. A single
 * instance is created by start, which registers with ServiceFactory's notification listeners and
 * runs update once. On each UserDetail change, update compares household data, weekly consumption
 * and the month of the second-newest reading with cached copies. If any of them differs and
 * Calculator has a second reading, it sends all of them as string parameters to invokeEfficiency.
 * Rating maps letter ratings to numbers, with NA as -1.
 */
package com.telrolia.service.calculate;

import android.content.Context;

import ch.fenrivo.orm.DataChangeListener;
import ch.fenrivo.orm.SMManagedObject;
import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.UserDetail;

import com.telrolia.service.IService;
import com.telrolia.service.ServiceFactory;

import java.util.Calendar;
import java.util.HashMap;

/**
 * 
 * This class listens to changes of the user details (including the weekly consumption)
 * and requests a new efficiency from the service when any input has changed.
 * 
 */
public class EfficiencyCalculator implements DataChangeListener {
	    
	private static EfficiencyCalculator theEfficiencyCalculator;
	private final Context context;
	
	private EfficiencyCalculator(Context context)
	{
		this.context = context.getApplicationContext();

		ServiceFactory.getInstance(this.context).addNotificationListener(this);
		update();
	}
	
	public static void start(Context context)
	{
		if (theEfficiencyCalculator == null)
			theEfficiencyCalculator = new EfficiencyCalculator(context);		
	}
	
	/**
	 * True when the active meter has fewer than two readings, the minimum that Calculator needs
	 * for a consumption figure.
	 */
	public static boolean insufficientMeterReadings() {
		
		UserDetail user =  SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
		return (SMManagedObjectFactory.getInstance().getCounterEntryCount(user.getCurrentActiveMeter().getMeterID()) < 2);
	}
	
	
	/**
	 * The fields below are the last values seen; they start at Java defaults (0 or null), so the
	 * first update counts as a change unless every user value equals its default.
	 */
	private double weeklyConsumption;
	
	private IService.HeaterType mainHeatingType;
	private IService.WaterHeaterType waterHeatingType;
	private float houseHoldMember;
	private int m2;
	private int numberOfDevices;
	private int month;
	
	@Override
	public void dataChanged(SMManagedObject what) {	
        if(what instanceof UserDetail)
        {
           	    update();
        }	
	}

	private void update() {

		UserDetail user = SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
		
		boolean needsUdate = false;				
		if(user.getCurrentWeeklyConsumption() != weeklyConsumption)
		{
			weeklyConsumption = user.getCurrentWeeklyConsumption();
			needsUdate = true;
		}
		if(user.getM2() != m2)
		{
			m2 = user.getM2();
			needsUdate = true;
		}
		if(user.getHouseHoldMember() != houseHoldMember)
		{
			houseHoldMember = user.getHouseHoldMember();
			needsUdate = true;
		}
		if(user.getNumberOfDevices() != numberOfDevices)
		{
			numberOfDevices = user.getNumberOfDevices();
			needsUdate = true;
		}
		if(user.getWaterHeating() != waterHeatingType)
		{			
			waterHeatingType = user.getWaterHeating();
			needsUdate = true;
		}
		if(user.getMainHeating() != mainHeatingType)
		{
			mainHeatingType = user.getMainHeating();
			needsUdate = true;
		}
		
		// May create Calculator and run its first calculation if it does not exist yet.
		Calculator calculator = Calculator.getInstance(context);
		
		// Without a second reading nothing is sent, but the caches above are already updated, so
		// such changes are not resent later unless something differs again.
		if(calculator.getSecondEntry() != null)
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(calculator.getSecondEntry().getTimestamp());
			// Calendar.MONTH is zero-based; adding 1 gives 1 to 12, e.g. March gives 3.
			int newMonth = calendar.get(Calendar.MONTH) + 1;
			if(newMonth != month)
			{
				month = newMonth;
				needsUdate = true;
			}								
		
			if(needsUdate)
			{
				HashMap<String, String> reqParams = new HashMap<String, String>();

				addToMapIfNotNull("weeklyConsumption", Double.toString(weeklyConsumption) ,reqParams);
				addToMapIfNotNull("livingAreaM2", Integer.toString(m2) ,reqParams);
				addToMapIfNotNull("householdMembers", Float.toString(user.getHouseHoldMember()) ,reqParams);
				addToMapIfNotNull("numDevices", Integer.toString(user.getNumberOfDevices()) ,reqParams);
				addToMapIfNotNull("waterHeatingType", user.getWaterHeating().webserviceSlug ,reqParams);
				addToMapIfNotNull("mainHeatingType", user.getMainHeating().webserviceSlug ,reqParams); 
				
				addToMapIfNotNull("month",  Integer.toString(month) ,reqParams);
				
				ServiceFactory.getInstance(context).invokeEfficiency(reqParams);		
			}
		}
	}
	
	/**
	 * Omits null values; the numeric strings are never null, so only the heating slugs can be left
	 * out.
	 */
	private static void addToMapIfNotNull(String key, String para, HashMap<String, String> reqParams) {
		if(para != null)
			reqParams.put(key, para);
	}

	//An enumeration for ratings values. Defines -1 to be NA value.
	public enum Rating {
		A(0),
		B(1),
		C(2),
		D(3),
		E(4),
		F(5),
		G(6),
		NA(-1);

		/**
		 * Matches the enum constant name exactly ("A" to "G" or "NA"); any other string, including
		 * null, gives NA.
		 */
		public static Rating fromString(String ratingString) {
			for(EfficiencyCalculator.Rating rating : EfficiencyCalculator.Rating.values()) {
				if(rating.toString().equals(ratingString))
					return rating;
			}
			return NA;
		}

		/**
		 * Numeric form sent or stored for the rating: A is 0 through G is 6, NA is -1.
		 */
		public final int value;
		Rating(int value) {
			this.value = value;
		}

	}
}

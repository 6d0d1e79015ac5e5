/*
 * Implements IService as a process-wide singleton that holds the application context and forwards
 * each call elsewhere. Network invocations go to the NetDaemon singleton, listener registration to
 * SMNotificationCenter, alarm and reminder dates to BENAlarmCenter, and UID and URL building to
 * BENNetworkUtil. The first getInstance call also creates the Calculator and NetDaemon singletons
 * with that context. ServiceFactory returns this same instance typed as IService.
 */
package com.telrolia.service;

import android.content.Context;
import android.util.Log;

import ch.fenrivo.orm.DataChangeListener;
import ch.fenrivo.orm.SMNotificationCenter;

import com.telrolia.service.calculate.BENAlarmCenter;
import com.telrolia.service.calculate.Calculator;
import com.telrolia.service.calculate.EfficiencyCalculator;
import com.telrolia.service.net.BENNetworkUtil;
import com.telrolia.service.net.NetDaemon;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class Service implements IService {
	
	private final Context context;
	
	/**
	 * Shared by every getInstance caller; once set it is never replaced.
	 */
	private static Service instance = null;
	
	/**
	 * Only the first call's context is used; later calls return the existing instance whatever
	 * context they pass.
	 */
	public static Service getInstance(Context context) {
		if (instance == null) {
			instance = new Service(context);
			Log.d("SER","creating instance of Service");
			
			// initialize calculator and network daemon
			Calculator.getInstance(context);
			
			NetDaemon.getInstance(context);
		}
		return instance;
	}
	
	public Service(Context context) {
		// Keeping the application context rather than the caller's lets the singleton outlive the
		// activity that created it.
		this.context = context.getApplicationContext();
	}
	
	/**
	 * Returns the value of EfficiencyCalculator.Rating.NA.
	 */
	public static int getDefaultEfficiencyRating() {
		return EfficiencyCalculator.Rating.NA.value;
	}

    /**
     * DevicesAmountTypes is reachable unqualified because Service inherits IService's member
     * types; the result is 10.
     */
    public static int getDefaultDevicesCount() {
    	// The default is the Medium choice's device count.
    	return DevicesAmountTypes.DevicesAmountMedium.getAmount();
    }
	
	@Override
	public void invokeEfficiency(HashMap<String, String> reqParams) {
		NetDaemon.getInstance(context).invokeEfficiency(reqParams);
	}
	
	@Override	
	public void addNotificationListener(DataChangeListener observer) {
		SMNotificationCenter.getInstance().addListener(observer);
	}

	@Override
	public void removeNotificationListener(DataChangeListener observer) {
		SMNotificationCenter.getInstance().removeListener(observer);
	}
	
	/**
	 * Declared again here, this class hides IService.BENNetworkConstants inside Service; both hold
	 * the same values.
	 */
	public class BENNetworkConstants {
    	public static final String URL_ESB = "https://esb-gateway.example/esb/";

        public static final String URL_ESB_REL_OSCARPLUS = "OscarPlus/view";
    	
    	public static final String PN_ESB_BEN_API_VER = "ben-api-ver";
    	public static final String PN_ESB_BEN_FLOW_UID = "ben-flow-uid";
    	public static final String PN_ESB_BEN_FLOW_SOURCE_APP_ID = "ben-flow-source-app-id";
    	public static final String PN_ESB_BEN_APP_ID = "ben-app-id";
    	
    	public static final String PN_ESB_BEN_INVOCATION_TYPE = "ben-invocation-type";
    	public static final String PN_ESB_BEN_MOBILE = "mobile";
    	
    	public static final String PN_ESB_BEN_SUBJECT_ID = "ben-subject-id";
    	public static final String PN_ESB_BEN_SUBJECT_SECRET = "ben-subject-secret";
    	
    	// Oscar Params
    	public static final String PN_OSCARPLUS_LANG = "lang";
    	public static final String PN_OSCARPLUS_EMINR = "emiNr";

    	
    	private BENNetworkConstants() {
    		// never used
    	}
    }
    
    /**
     * Hides IService's class of the same name within Service and lacks its OUTPUT_NEIGHBORHOOD_
     * keys.
     */
    public class BENNeighbourConstants {
    	public static final String NEI_COUNTRY = "country";
    	public static final String NEI_STREET = "street";
    	public static final String NEI_ZIP = "postcode";
    	public static final String NEI_CITY = "city";
    	
    	public static final String JSON_MATCH_LEVEL = "MatchLevel";
    	public static final String JSON_MATCH_INSTANCE = "MatchInstance";
    	public static final String JSON_WEEKLY_CONSUMPTION = "WeeklyConsumption";
    }

	@Override
	public Calendar getNextAlarmDateWithParams(int posDayOfWeek, int hour, int minute) {
		return BENAlarmCenter.nextDateWithParams(posDayOfWeek, hour, minute);
	}

	@Override
	public String getAlarmPackageKey() {
		return BENAlarmCenter.getAlarmPackageKey(this.context);
	}

	/**
	 * Passes the current day of week, so BENAlarmCenter gets that day with the reminder's hour and
	 * minute. The seconds and the date part of reminderTime are ignored.
	 */
	@Override
	public Calendar getNextReminderDate(Calendar currentTime, Calendar reminderTime) {
		int posday = currentTime.get(Calendar.DAY_OF_WEEK);
	
		return BENAlarmCenter.nextDateWithParams(posday, reminderTime.get(Calendar.HOUR_OF_DAY), reminderTime.get(Calendar.MINUTE));
	}

	@Override
	public int getStatusbarNotificationKey() {
		return BENAlarmCenter.STATUSBAR_NOTIFICATION_KEY;
	}

	/**
	 * Each invoke method looks NetDaemon up again by context rather than keeping a reference.
	 */
	@Override
	public void invokeLogin() {
		NetDaemon.getInstance(context).invokeLogin();
	}

	@Override
	public void invokeFeed() {
		NetDaemon.getInstance(context).invokeFeed();
	}

	@Override
	public void invokeNeighbour(HashMap<String, String> reqParams) {
		NetDaemon.getInstance(context).invokeNeighbour(reqParams);
	}

	@Override
	public void invokeSync() {
		NetDaemon.getInstance(context).invokeSync();
	}

	@Override
	public String createUID() {
		return BENNetworkUtil.createUID();
	}

	@Override
	public String appendURLParameters(String url, Map<String, String> params) {
		return BENNetworkUtil.appendURLParameters(url, params);
	}

}

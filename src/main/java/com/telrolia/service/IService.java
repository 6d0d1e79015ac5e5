/*
 * Declares the operations the GUI uses to reach the service layer: network calls, listener
 * registration for data changes, reminder and alarm date calculation, and keys for alarms and
 * status bar notifications. It also holds shared constants for network and neighbourhood
 * parameters. Its enums map heater types and device-count choices between webservice strings or
 * indices and localized labels. Service implements it and forwards most calls to helper classes.
 */
package com.telrolia.service;

import android.content.Context;

import ch.fenrivo.orm.DataChangeListener;

import java.util.Calendar;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public interface IService {

    // =================== METHODS ====================================

	String createUID();

	String appendURLParameters(String url, Map<String, String> params);
	
	/**
	 * Service forwards each invoke method to the NetDaemon singleton.
	 */
	void invokeEfficiency(HashMap<String, String> reqParams);
	
	void invokeNeighbour(HashMap<String, String> reqParams);

	void invokeLogin();
	
	void invokeSync();
	
	void invokeFeed();

    void addNotificationListener(DataChangeListener observer);

    void removeNotificationListener(DataChangeListener observer);

    /**
     * Service takes the day of week from now and only the hour and minute from remindertime.
     */
    Calendar getNextReminderDate(Calendar now, Calendar remindertime);
    
    Calendar getNextAlarmDateWithParams(int posDayOfWeek, int hour, int minute); 
    
    String getAlarmPackageKey();
    
    int getStatusbarNotificationKey();
    
    // =================== INNER /STATIC VALUES =========================
    
    // ------ static ------ 
    public class BENNetworkConstants {
    	/**
    	 * Nested types in an interface are implicitly public and static, so these constants are
    	 * read as IService.BENNetworkConstants.URL_ESB without an instance.
    	 */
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
    	
    	/**
    	 * The private constructor keeps this constant holder from being instantiated outside
    	 * IService.
    	 */
    	private BENNetworkConstants() {
    		// never used
    	}
    }
    
    public class BENNeighbourConstants {
    	public static final String NEI_COUNTRY = "country";
    	public static final String NEI_STREET = "street";
    	public static final String NEI_ZIP = "postcode";
    	public static final String NEI_CITY = "city";
    	
    	public static final String JSON_MATCH_LEVEL = "MatchLevel";
    	public static final String JSON_MATCH_INSTANCE = "MatchInstance";
    	public static final String JSON_WEEKLY_CONSUMPTION = "WeeklyConsumption";

        public static final String OUTPUT_NEIGHBORHOOD_STREET_KEY = "Street";
        public static final String OUTPUT_NEIGHBORHOOD_ZIP_KEY = "PostCode";
        public static final String OUTPUT_NEIGHBORHOOD_CITY_KEY = "City";
        public static final String OUTPUT_NEIGHBORHOOD_COUNTRY_KEY = "Country";
    	
    }
    
    // ------ enums ------
    
    enum StatusTypes {
		/**
		 * Enum order sets the ordinal values, so inserting a constant shifts the ordinals of the
		 * ones after it.
		 */
		USER_DATA_SYNC,
		METER_SYNC,
		SAVING_TIP_SYNC,
		LOGIN,
		RSS_SYNC,
		NEIGHBOUR,
		EFFICIENCY,
        UTILITY_RSS_SYNC
    };

    /**
     * Each constant pairs a string resource for its label with a slug that fromWebserviceSlug
     * matches.
     */
    enum HeaterType {
        Electric(R.string.heater_type_elec, "electric"), 
        CentralHeating(R.string.heater_type_central_heating, "central heating"),
        Gas(R.string.heater_type_gas, "gas"),
        Oil(R.string.heater_type_oil, "oil"),
        Pellets(R.string.heater_type_wood_pellets, "pellets"),
        HeatPump(R.string.heater_type_heatpump, "heat pump"),
        HeatPumpGround(R.string.heater_type_heatpumpground, "heatpumpground"),
        SeparateMeter(R.string.heater_type_heatpumpseparatemeter, "heatpumpseparatemeter"),
        Solar(R.string.heater_type_solar,"solar"),
        GasSolar(R.string.heater_type_gas_solar,"gassolar"),
        OilSolar(R.string.heater_type_oil_solar,"oilsolar"),
        DistrictHeating(R.string.heater_type_fernwaerme, "district heating"),
        HeatingSeparateMeter(R.string.heater_type_separatemeter, "heatingseparatmeter"),
        Woodblocks(R.string.heater_type_woodblocks, "woodblocks"),
        Other(R.string.heater_type_others, "other");

    	
    	public final int labelResourceId;
    	public final String webserviceSlug;
    	
    	HeaterType(int labelResourceId, String webserviceSlug) {
    		this.labelResourceId = labelResourceId;
    		this.webserviceSlug = webserviceSlug;
    	}
    	
    	/**
    	 * Linear scan with case-sensitive equals, so "Gas" does not match gas. An unknown or null
    	 * slug returns Other. The slugs are all distinct, so the first match is the only one.
    	 */
    	public static HeaterType fromWebserviceSlug(String webserviceSlug) {
    		for (HeaterType type : HeaterType.values()) {
    			if (type.webserviceSlug.equals(webserviceSlug)) {
    				return type;
    			}
    		}
    		return Other;
    	}

        /**
         * Resolves the label through the given context's resources, so the text follows the
         * current locale.
         */
        public String toLocalizedString(Context context) {
    		return context.getResources().getString(labelResourceId);
    	}
    }

    /**
     * Same scheme as HeaterType plus PartiallyElectric; a slug is resolved separately in each
     * enum.
     */
    enum WaterHeaterType{
        Electric(R.string.heater_type_elec, "electric") ,
        PartiallyElectric(R.string.heater_type_part_elec, "partial"),
        CentralHeating(R.string.heater_type_central_heating, "central heating"),
        Gas(R.string.heater_type_gas, "gas"),
        Oil(R.string.heater_type_oil, "oil"),
        Pellets(R.string.heater_type_wood_pellets, "pellets"),
        HeatPump(R.string.heater_type_heatpump, "heat pump"),
        HeatPumpGround(R.string.heater_type_heatpumpground, "heatpumpground"),
        SeparateMeter(R.string.heater_type_heatpumpseparatemeter, "heatpumpseparatemeter"),
        Solar(R.string.heater_type_solar,"solar"),
        GasSolar(R.string.heater_type_gas_solar,"gassolar"),
        OilSolar(R.string.heater_type_oil_solar,"oilsolar"),
        DistrictHeating(R.string.heater_type_fernwaerme, "district heating"),
        HeatingSeparateMeter(R.string.heater_type_separatemeter, "heatingseparatmeter"),
        Woodblocks(R.string.heater_type_woodblocks, "woodblocks"),
        Other(R.string.heater_type_others, "other");
    	
    	public final int labelResourceId;
    	public final String webserviceSlug;
    	
    	WaterHeaterType(int labelResourceId, String webserviceSlug) {
    		this.labelResourceId = labelResourceId;
    		this.webserviceSlug = webserviceSlug;
    	}
    	
    	/**
    	 * Falls back to Other for unknown or null slugs, as HeaterType does.
    	 */
    	public static WaterHeaterType fromWebserviceSlug(String webserviceSlug) {
    		for (WaterHeaterType type : WaterHeaterType.values()) {
    			if (type.webserviceSlug.equals(webserviceSlug)) {
    				return type;
    			}
    		}
    		return Other;
    	}
    	
    	public String toLocalizedString(Context context) {
    		return context.getResources().getString(labelResourceId);
    	}

    }

    /**
     * Each choice has an index from 0 to 4, a device count and a label resource.
     */
    enum DevicesAmountTypes {
    	DevicesAmountVeryFew(0, 1, R.string.amount_choose_very_low),
    	DevicesAmountFew(1, 5, R.string.amount_choose_low),
    	DevicesAmountMedium(2, 10, R.string.amount_choose_medium),
    	DevicesAmountMany(3, 15, R.string.amount_choose_high),
    	DevicesAmountVeryMany(4, 20, R.string.amount_choose_very_high);

    	
    	private int index;
    	private int amount;
    	private int label;
    	
    	/**
    	 * Enum constants are built before these static fields, and the static block runs after
    	 * them, so count ends at 5, not -1.
    	 */
    	private static int count = -1;
        /**
         * Maps index to constant; get returns null for an index with no entry, such as 5 or -1.
         */
        private static final Map<Integer, DevicesAmountTypes> lookup = new HashMap<Integer, DevicesAmountTypes>();
    	
    	static {
    		for (DevicesAmountTypes s : EnumSet.allOf(DevicesAmountTypes.class))
    			lookup.put(s.getIndex(), s);
    		count = lookup.size();
    	}
    	
    	DevicesAmountTypes(int index, int amount, int label) {
			this.index = index;
			this.amount = amount;
			this.label = label;
		}
    	
    	public int getIndex() {
    		return index;
    	}

        public int getAmount() {
    		return amount;
    	}

        public String toLocalizedString(Context context) {
    		return context.getResources().getString(label);
    	}
        
		public static int count() {
			return count;
		}
        public static DevicesAmountTypes get(int index) { 
        	return lookup.get(index); 
        }
    	
    	/**
    	 * Picks the first choice, in declaration order, whose amount is at least deviceCount. For
    	 * example, 0 or 1 gives VeryFew, 7 gives Medium (amount 10) and 20 gives VeryMany; a
    	 * negative count gives VeryFew.
    	 */
    	public static DevicesAmountTypes fromDeviceCount(int deviceCount) {
    		for (DevicesAmountTypes type : DevicesAmountTypes.values()) {
    			if (deviceCount <= type.getAmount()) {
    				return type;
    			}
    		}
    		// Reached only for counts above 20.
    		return DevicesAmountTypes.DevicesAmountVeryMany;
    	}
    }

}

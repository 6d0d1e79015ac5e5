/*
 * Holds the signed-in user's profile, address, household and meter settings as a single ORMLite
 * row in the UserEffiDetail table, and merges server JSON into it. The login reply is applied
 * first through updateWithLoginJsonObject, which also stores the two hrefs that the household and
 * address replies come from. updateWithHouseHoldDetailsJsonObject and updateWithAddressJsonObject
 * then fill the remaining fields. Most setters call dataChange after assigning. The JSON merge
 * methods call it only when a value actually changed. A change of user ID also clears the active
 * meter and deletes stored meters through the shared SMManagedObjectFactory.
 */
package ch.fenrivo.orm;

import android.util.Log;

import com.telrolia.service.IService;
import com.telrolia.service.Service;
import com.fenvator.lib.telrolia.utils.Util;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "UserEffiDetail")
public class UserDetail extends SMDBManagedObject<Integer,UserDetail> {
	public static final String DBID_FIELD_NAME = "dbid";

	public static final String LOGTAG = "USERD";

	/**
	 * Initial userID, so the first login always counts as a user change; removeAllMeters also
	 * compares meter IDs against this value.
	 */
	public static final int INVALID_USER_ID = -66;
	/**
	 * Initial currentActiveMeter, and the value it is reset to when the login reply carries a
	 * different user ID.
	 */
	public static final int INVALID_CURRENT_METER_ID = -66;
	/**
	 * Initial weekly consumption; the household merge replaces it only with a parsed non-zero
	 * value.
	 */
	public static final double INVALID_CONSUMPTION = -1;
	private static final String FIELD_NOT_SET = "notset";
	/**
	 * Household JSON maps "appartment" to HOUSING_TYPE_APARTMENT and every other value, including
	 * a missing key, to HOUSING_TYPE_HOUSE.
	 */
	public static final int HOUSING_TYPE_HOUSE = 0;
	public static final int HOUSING_TYPE_APARTMENT = 1;

	/**
	 * The constructor fixes this at 1 and getDBId returns 1, so every instance addresses the same
	 * row.
	 */
	@DatabaseField(columnName = "dbid", id = true)
	private final int db_id;

	@DatabaseField
	private int currentActiveMeter;

	@DatabaseField
	private int userID;
	@DatabaseField
	private String username;
	/**
	 * Holds the text as transformed by the factory in setPassword; getPassword runs the reverse
	 * factory call, so read this field only through the accessors.
	 */
	@DatabaseField
	private String password;

	@DatabaseField
	private String firstname;
	@DatabaseField
	private String surename;

	@DatabaseField
	private String street;
	@DatabaseField
	private String streetNumber;
	@DatabaseField
	private String city;
	@DatabaseField
	private String country;
	@DatabaseField
	private String zip;

	@DatabaseField
	private int housingType;
	@DatabaseField
	private IService.HeaterType mainHeating;
	@DatabaseField
	private IService.WaterHeaterType waterHeating;
	@DatabaseField
	private float houseHoldMember;

	@DatabaseField
	private Date lastSync;
	@DatabaseField
	private Date lastRSS;

	@DatabaseField
	private int m2;
	@DatabaseField
	private int numberOfDevices;

	// the current weekly consumption
	@DatabaseField
	private double currentWeeklyConsumption;

	// number of points you own
	@DatabaseField
	private int points;
	@DatabaseField
	private int meterID;
	@DatabaseField
	private int currentRating;
	@DatabaseField
	private Date currentReminder;
	@DatabaseField
	private boolean isReminderSet;

	/**
	 * Filled from the "Token" key of the login reply.
	 */
	@DatabaseField
	private String userToken;
	/**
	 * Filled from the "href" of the login reply's "HouseholdDetail" object.
	 */
	@DatabaseField
	private String houseHoldDetailUrl;
	/**
	 * Filled from the "href" of the login reply's "Address" object.
	 */
	@DatabaseField
	private String addressUrl;
	/**
	 * These two flags are persisted columns, but their setters do not call dataChange.
	 */
	@DatabaseField
	private boolean addressDirty;
	@DatabaseField
	private boolean householdDetailDirty;

	@Override
	public UserDetail getSelf() {
		return this;
	}

	/**
	 * Sets defaults before any data arrives, and attaches the factory's user detail DAO through
	 * setDAO.
	 */
	protected UserDetail() {
		super();
		this.db_id = 1;
		this.currentActiveMeter = UserDetail.INVALID_CURRENT_METER_ID;
		this.userID = UserDetail.INVALID_USER_ID;
		this.mainHeating = IService.HeaterType.Gas;
		this.waterHeating = IService.WaterHeaterType.Electric;
		this.houseHoldMember = 2.0f;
		this.lastSync = null;
		this.lastRSS = null;
		this.m2 = 100;
		// The device count and rating defaults come from Service rather than literals.
		this.numberOfDevices = Service.getDefaultDevicesCount();
		this.currentWeeklyConsumption = INVALID_CONSUMPTION;
		this.currentRating = Service.getDefaultEfficiencyRating();
		this.currentReminder = null;
		this.isReminderSet = false;
		this.houseHoldDetailUrl = null;
		setDAO(SMManagedObjectFactory.getInstance().getUserDetailDao());
		// currentReminder was set to null a few lines above, so this branch always runs and each
		// new instance starts with the fixed default reminder.
		if (this.currentReminder == null) {
			this.currentReminder = new Date(2012 - 1900, 4, 21, 10, 0);
		}
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
		dataChange();
	}

	public String getPassword() {
		// Reverses the transformation applied in setPassword; a null stored password is passed
		// straight to the factory.
		return SMManagedObjectFactory.getInstance().deobfuscatText(password);
	}

	public void setPassword(String password) {
		this.password = SMManagedObjectFactory.getInstance().obfuscatText(
				password);
		dataChange();
	}

	/**
	 * Constant 1 matches the db_id assigned in the constructor.
	 */
	@Override
	public int getDBId() {
		return 1;
	}

	public String getFirstname() {
		return firstname;
	}

	/**
	 * Returns false when any required key is missing or mistyped. Keys read before the failure
	 * keep their new values. For example, if "Token" is missing, userID, firstname and surename
	 * are already updated, but userToken and both hrefs are not.
	 */
	public boolean updateWithLoginJsonObject(JSONObject jObj) {
		boolean success = true;
		try {
			int jsonUserID = jObj.getInt("ID");
			
			// Comparing before assigning userID is what detects a user switch. On the first login,
			// userID is still INVALID_USER_ID, so this branch runs.
			if (userID != jsonUserID) {
				//oh wait, user changed.
				Log.i("USR", "ou ou, User changed, kill Entries that are non Defaultmeter");
				this.setCurrentActiveMeter(UserDetail.INVALID_CURRENT_METER_ID);
				removeAllMeters();
			}
			
			this.userID = jsonUserID;
			this.firstname = jObj.getString("FirstName");
			this.surename = jObj.getString("Surname");
			this.userToken = jObj.getString("Token");

			// getJSONObject throws when "HouseholdDetail" or "Address" is absent, which lands in
			// the catch and returns false.
			this.houseHoldDetailUrl = jObj.getJSONObject("HouseholdDetail")
					.getString("href");
			this.addressUrl = jObj.getJSONObject("Address").getString(
					"href");
		} catch (JSONException e) {
			// mostly the key does not exist, so we are returning false.
			e.printStackTrace();
			success = false;
		}
		// Runs on success and on failure, so partial updates are still reported.
		dataChange();
		return success;
	}

	/**
	 * Merges household data, tracking in needsUpdate whether any field changed so that dataChange
	 * runs at most once.
	 */
	public void updateWithHouseHoldDetailsJsonObject(JSONObject jObj) {
		boolean needsUpdate = false;
		// a failure in the type attributes skips the remaining attributes
		parse: {
			try {
				// optString returns an empty string for a missing key. The parse calls below then
				// throw, the catch swallows it, and that field keeps its value.
				String jsonHouseHoldTypeString = jObj.optString("HouseholdType");

				int jsonHouseHoldTypeInt = HOUSING_TYPE_HOUSE;
				if (jsonHouseHoldTypeString != null && jsonHouseHoldTypeString.equals("appartment")) {
					jsonHouseHoldTypeInt = HOUSING_TYPE_APARTMENT;
				}

				if (jsonHouseHoldTypeInt != housingType) {
					needsUpdate = true;
					housingType = jsonHouseHoldTypeInt;
				}

				String jsonHeaterTypetring = jObj.optString("MainHeatingType");
				// Only a non-null result that differs from the current value replaces mainHeating;
				// the same applies to waterHeating below.
				IService.HeaterType jsonMainHeatingType = IService.HeaterType.fromWebserviceSlug(jsonHeaterTypetring);
				if (jsonMainHeatingType != null && jsonMainHeatingType != mainHeating) {
					needsUpdate = true;
					mainHeating = jsonMainHeatingType;
				}

				String jsonWaterHeatingTypeString = jObj.optString("WaterHeatingType");
				IService.WaterHeaterType jsonWaterHeatingType = IService.WaterHeaterType.fromWebserviceSlug(jsonWaterHeatingTypeString);
				if (jsonWaterHeatingType != null && jsonWaterHeatingType != waterHeating) {
					needsUpdate = true;
					waterHeating = jsonWaterHeatingType;
				}
			} catch (Exception e1) {
				Log.e(LOGTAG,"Error parsing household details");
				// Leaving the labelled block skips all numeric fields, but changes already made to
				// housingType or the heating types still trigger dataChange.
				break parse;
			}
			
			try {
				String jsonNumberOfDevicesString = jObj.optString("NumDevices");
				// Each numeric field has its own try, so a bad "NumDevices" does not stop
				// "LivingAreaM2" from being read.
				int jsonNumberOfDevices = Integer.parseInt(jsonNumberOfDevicesString);
				// Zero is treated as "not provided". With numberOfDevices 8 and "5" in the JSON,
				// the count becomes 5 and needsUpdate is set; "0" leaves 8.
				if (jsonNumberOfDevices != 0 && jsonNumberOfDevices != numberOfDevices) {
					needsUpdate = true;
					numberOfDevices = jsonNumberOfDevices;
				}
			} catch (Exception e1) {
				// We'll just ignore this.
			}
				
			try {
				String jsonLivingAreaString = jObj.optString("LivingAreaM2");
				int jsonLivingArea = Integer.parseInt(jsonLivingAreaString);
				if (jsonLivingArea != 0 && jsonLivingArea != m2) {
					needsUpdate = true;
					m2 = jsonLivingArea;
				}
			} catch (Exception e1) {
				// We'll just ignore this.
			}
			
			try {
				String jsonHouseholdMembersString = jObj.optString("HouseholdMembers");
				// The member count is a float, so fractional values such as "2.5" are accepted.
				float jsonHouseholdMembers = Float.parseFloat(jsonHouseholdMembersString);
				if (jsonHouseholdMembers != 0 &&  jsonHouseholdMembers != houseHoldMember) { 
					needsUpdate = true;
					houseHoldMember = jsonHouseholdMembers;
				}
			} catch (Exception e1) {
				// We'll just ignore this.
			}

			try {
				String jsonWeeklyConsumptionString = jObj.optString("MainHeatingConsumption");
				double jsonWeeklyConsumption = Double.parseDouble(jsonWeeklyConsumptionString);
				// The weekly consumption is taken from the "MainHeatingConsumption" key.
				if (jsonWeeklyConsumption != 0 && jsonWeeklyConsumption != currentWeeklyConsumption) {
					needsUpdate = true;
					currentWeeklyConsumption = jsonWeeklyConsumption;
				}
			} catch (Exception e1) {
				// We'll just ignore this.
			}
		}

		if (needsUpdate) {
			dataChange();
		}
	}

	/**
	 * A null object returns immediately without touching fields or calling dataChange.
	 */
	public void updateWithAddressJsonObject(JSONObject jObj) {
		if (jObj == null) {
			return;
		}

		boolean needsUpdate = false;
		try {
			String country = Util.getStringFromJsonWithNull(jObj, "CountryName");
			String city = Util.getStringFromJsonWithNull(jObj, "City");
			String zip = Util.getStringFromJsonWithNull(jObj, "PostCode");
			String street = Util.getStringFromJsonWithNull(jObj, "Street");
			String streetNr = Util.getStringFromJsonWithNull(jObj, "StreetNR");

			// Each field is overwritten only when it differs from the stored value under
			// Util.isEqualNullSafe, and needsUpdate records whether anything changed.
			if (!Util.isEqualNullSafe(country, this.country)) {
				this.country = country;
				needsUpdate = true;
			}
			if (!Util.isEqualNullSafe(city, this.city)) {
				this.city = city;
				needsUpdate = true;
			}
			if (!Util.isEqualNullSafe(zip, this.zip)) {
				this.zip = zip;
				needsUpdate = true;
			}
			if (!Util.isEqualNullSafe(street, this.street)) {
				this.street = street;
				needsUpdate = true;
			}
			if (!Util.isEqualNullSafe(streetNr, this.streetNumber)) {
				this.streetNumber = streetNr;
				needsUpdate = true;
			}
		} catch (Exception e) {
			// Fields assigned before the exception stay changed, and needsUpdate still triggers
			// dataChange for them.
			Log.e(LOGTAG, "Error parsing address details", e);
		}

		if (needsUpdate) {
			dataChange();
		}
	}

	/**
	 * Loads every meter from the factory and deletes each one in turn; it is called only when a
	 * login reports a different user.
	 */
	private void removeAllMeters() {
		// remove all the meters currently stored except the DefaultMeter.
		// This method is meant to be used to make sure after a user changes
		// we don't see any leftovers.
		List<Meter> meters = SMManagedObjectFactory.getInstance()
				.findAllMeter();
		for (Meter meter : meters) {
			// Meters whose ID equals INVALID_USER_ID are skipped; all others are deleted.
			if (meter.getMeterID() != INVALID_USER_ID) {
				meter.delete();
			}
		}
	}

	public void setFirstname(String firstname) {
		this.firstname = firstname;
		dataChange();
	}

	public String getSurname() {
		return surename;
	}

	public void setSurename(String surename) {
		this.surename = surename;
		dataChange();
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
		dataChange();
	}

	public String getStreetNumber() {
		return streetNumber;
	}

	public void setStreetNumber(String streetNumber) {
		this.streetNumber = streetNumber;
		dataChange();
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
		dataChange();
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
		dataChange();
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
		dataChange();
	}

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
		dataChange();
	}

	public float getHouseHoldMember() {
		return houseHoldMember;
	}

	public void setHouseHoldMember(float houseHoldMember) {
		this.houseHoldMember = houseHoldMember;
		dataChange();
	}

	public int getHousingType() {
		return housingType;
	}

	public void setHousingType(int housingType) {
		this.housingType = housingType;
		dataChange();
	}

	public int getM2() {
		return m2;
	}

	public void setM2(int m2) {
		this.m2 = m2;
		dataChange();
	}

	public int getNumberOfDevices() {
		return numberOfDevices;
	}

	public void setNumberOfDevices(int numberOfDevices) {
		this.numberOfDevices = numberOfDevices;
		dataChange();
	}

	public int getPoints() {
		return points;
	}

	public void setPoints(int points) {
		this.points = points;
		dataChange();
	}

	public int getMeterID() {
		return meterID;
	}

	public void setMeterID(int meterID) {
		this.meterID = meterID;
		dataChange();
	}

	public int getCurrentActiveMeterId() {
		return currentActiveMeter;
	}

	/**
	 * Logs the stored ID and delegates to the factory's findOrCreateMeterByMeterID, so the result
	 * follows currentActiveMeter, including while it holds INVALID_CURRENT_METER_ID.
	 */
	public Meter getCurrentActiveMeter() {
		Log.d(LOGTAG, "CurrentActiveMeter was requested: id " + currentActiveMeter);
		return SMManagedObjectFactory.getInstance().findOrCreateMeterByMeterID(
				currentActiveMeter);
	}

	/**
	 * keeps the gui and the BGservice known what is the meter currently in use for
	 * displaying.
	 * 
	 * @param currentActiveMeter
	 */
	public void setCurrentActiveMeter(int currentActiveMeter) {
		this.currentActiveMeter = currentActiveMeter;
		dataChange();
	}

	/**
	 * @return the currentWeeklyConsumption
	 */
	public double getCurrentWeeklyConsumption() {
		return currentWeeklyConsumption;
	}

	/**
	 * @param currentWeeklyConsumption
	 *            the currentWeeklyConsumption to set
	 */
	public void setCurrentWeeklyConsumption(
			double currentWeeklyConsumption) {
		this.currentWeeklyConsumption = currentWeeklyConsumption;
		dataChange();
	}

	public IService.WaterHeaterType getWaterHeating() {
		return this.waterHeating;
	}

	public void setWaterHeating(IService.WaterHeaterType waterHeating) {
		this.waterHeating = waterHeating;
		dataChange();
	}

	public IService.HeaterType getMainHeating() {
		return this.mainHeating;
	}

	public void setMainHeating(IService.HeaterType mainHeating) {
		this.mainHeating = mainHeating;
		dataChange();
	}

	public int getCurrentRating() {
		return currentRating;
	}

	public void setCurrentRating(int currentRating) {
		this.currentRating = currentRating;
		dataChange();
	}

	public Date getCurrentReminder() {
		return currentReminder;
	}

	public void setCurrentReminder(Date currentReminder) {
		this.currentReminder = currentReminder;
		dataChange();
	}

	public boolean isReminderSet() {
		return isReminderSet;
	}

	public void setReminderSet(boolean isReminderSet) {
		this.isReminderSet = isReminderSet;
		dataChange();
	}

	public Date getLastSync() {
		return lastSync;
	}

	public void setLastSync(Date lastSync) {
		this.lastSync = lastSync;
		dataChange();
	}

	public Date getLastRSS() {
		return lastRSS;
	}

	public void setLastRSS(Date lastRSS) {
		this.lastRSS = lastRSS;
		dataChange();
	}

	public String getUserToken() {
		return userToken;
	}

	/**
	 * Unlike most setters here, this does not call dataChange; the login merge assigns the field
	 * directly instead.
	 */
	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public String getHouseHoldDetailUrl() {
		return houseHoldDetailUrl;
	}

	public String getAddressUrl() {
		return addressUrl;
	}

	public boolean isAddressDirty() {
		return addressDirty;
	}

	/**
	 * Changes only the in-memory flag; no dataChange call follows.
	 */
	public void setAddressDirty(boolean addressDirty) {
		this.addressDirty = addressDirty;
	}

	public boolean isHouseholdDetailDirty() {
		return householdDetailDirty;
	}

	public void setHouseholdDetailDirty(boolean householdDetailDirty) {
		this.householdDetailDirty = householdDetailDirty;
	}
	
}

/*
 * Syncer that refreshes the user's data over the V2 REST service. It first fetches the customer
 * record by user ID and checks that it matches. Only if that succeeds are the address and
 * household details handled: locally changed data is sent with PUT, and unchanged data is fetched
 * from its stored URL. willStartSync claims the USER_DATA_SYNC status flag, or sets canceled if a
 * sync of that type is already in progress; performSync does nothing when canceled and otherwise
 * clears the flag in a finally block. Two nested builders turn user fields into the JSON bodies,
 * and resource IDs come from the number at the end of the stored address and household URLs.
 */
package com.telrolia.service.net;

import android.content.Context;
import android.util.Log;

import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.SMStatus;
import ch.fenrivo.orm.UserDetail;

import com.telrolia.service.IService;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of {@link SyncTask.Syncer} that synchronises user related
 * information on the Ben servers.
 * 
 */
public class UserDataSyncer implements SyncTask.Syncer {
	public static final String SYNC = "USERSYN";

	/**
	 * Formatted with the user ID, e.g. 42 gives "Customer/42.json".
	 */
	final static String FMT_NET_REQUEST_CUSTOMER_DATA = "Customer/%d.json";
	final static String FMT_NET_UPDATE_ADDRESS_DATA = "Address/%d.json";
	/**
	 * The %d becomes a digit group anchored at the end, so find() on a full URL ending in
	 * "Address/17.json" captures "17".
	 */
	final static Pattern ADDRESS_ID_PATTERN = Pattern
			.compile(FMT_NET_UPDATE_ADDRESS_DATA.replace("%d", "(\\d+)") + "$");

	final static String FMT_NET_UPDATE_HOUSEHOLD_DATA = "HouseholdDetail/%d.json";
	/**
	 * Same scheme as the address pattern: a URL ending in "HouseholdDetail/8.json" captures "8".
	 */
	final static Pattern HOUSEHOLD_DETAIL_ID_PATTERN = Pattern
			.compile(FMT_NET_UPDATE_HOUSEHOLD_DATA.replace("%d", "(\\d+)")
					+ "$");

	/**
	 * Set by willStartSync when another user data sync is already in progress, and never reset, so
	 * performSync on this instance skips all work from then on.
	 */
	boolean canceled;

	/**
	 * This class is responsible to generate the appropriate JSON payload when
	 * sending updates about household details.
	 */
	static final class HouseholdDetailDataUploadBuilder {
		/**
		 * Constant JSON key names and the class name the service expects in the payload's
		 * ClassName field.
		 */
		private static final String className = "HouseholdDetail";

		private static final String classNameField = "ClassName";
		private static final String householdDetailIdField = "ID";
		private static final String householdTypeField = "HouseholdType";
		private static final String mainHeatingTypeField = "MainHeatingType";
		private static final String waterHeatingTypeField = "WaterHeatingType";
		private static final String numDevicesField = "NumDevices";
		private static final String livingAreaM2Field = "LivingAreaM2";
		private static final String householdMembersField = "HouseholdMembers";

		/**
		 * The ID defaults to 0; the string fields stay null until their setters run.
		 */
		private long householdDetailId;
		private String householdType;
		private String mainHeatingType;
		private String waterHeatingType;
		private String numDevices;
		private String livingAreaM2;
		private String householdMembers;

		public HouseholdDetailDataUploadBuilder() {
		}

		public long getHouseholdDetailId() {
			return householdDetailId;
		}

		public HouseholdDetailDataUploadBuilder setHouseholdDetailId(
				long householdDetailId) {
			this.householdDetailId = householdDetailId;
			return this;
		}

		public String getHouseholdType() {
			return householdType;
		}

		public HouseholdDetailDataUploadBuilder setHouseholdType(
				int householdTypeId) {

			// Only 0 maps to "house" and 1 to "appartment"; any other value leaves the previous
			// value, which is null by default.
			switch (householdTypeId) {
			case 0:
				this.householdType = "house";
				break;
			case 1:
				this.householdType = "appartment";
				break;
			}
			return this;
		}

		public String getMainHeatingType() {
			return mainHeatingType;
		}

		public HouseholdDetailDataUploadBuilder setMainHeatingType(
				IService.HeaterType heatingType) {
			// Sends the enum's web service slug; a null heater type leaves the field null.
			this.mainHeatingType = (heatingType != null) ? heatingType.webserviceSlug
					: null;
			return this;
		}

		public String getWaterHeatingType() {
			return waterHeatingType;
		}

		public HouseholdDetailDataUploadBuilder setWaterHeatingType(
				IService.WaterHeaterType waterHeatingType) {
			this.waterHeatingType = (waterHeatingType != null) ? waterHeatingType.webserviceSlug
					: null;
			return this;
		}

		public String getNumDevices() {
			return numDevices;
		}

		public HouseholdDetailDataUploadBuilder setNumDevices(int numDevices) {
			// Numbers are kept as strings, so the JSON carries them as strings, e.g. 3 becomes
			// "3".
			this.numDevices = Integer.toString(numDevices);
			return this;
		}

		public String getLivingAreaM2() {
			return livingAreaM2;
		}

		public HouseholdDetailDataUploadBuilder setLivingAreaM2(
				int livingAreaM2) {
			this.livingAreaM2 = Integer.toString(livingAreaM2);
			return this;
		}

		public String getHouseholdMembers() {
			return householdMembers;
		}

		public HouseholdDetailDataUploadBuilder setHouseholdMembers(
				float householdMembers) {
			// Float.toString gives "2.0" for 2 members and "2.5" for 2.5.
			this.householdMembers = Float.toString(householdMembers);
			return this;
		}

		/**
		 * JSONObject.put with a null value removes the key, so unset fields are left out of the
		 * payload; any JSONException makes build return null, which the caller treats as an abort.
		 */
		public JSONObject build() {
			JSONObject rawData = null;

			try {
				rawData = new JSONObject();
				rawData.put(classNameField, className);
				rawData.put(householdDetailIdField, householdDetailId);
				rawData.put(householdTypeField, householdType);
				rawData.put(mainHeatingTypeField, mainHeatingType);
				rawData.put(waterHeatingTypeField, waterHeatingType);
				rawData.put(numDevicesField, numDevices);
				rawData.put(livingAreaM2Field, livingAreaM2);
				rawData.put(householdMembersField, householdMembers);
			} catch (JSONException e) {
				rawData = null;
				Log.e(SYNC, "Failed to generate household detail JSON", e);
			}
			return rawData;
		}
	}

	/**
	 * This class is a builder to generate the required JSON payload when user
	 * addresses are uploaded to the web service.
	 */
	static final class AddressDataJsonBuilder {
		private static final String className = "Address";
		private static final String classNameField = "ClassName";
		private static final String addressIdField = "ID";
		/**
		 * A flat key that contains a dot, written literally, not a nested object.
		 */
		private static final String countryField = "Country.Name";
		private static final String cityField = "City";
		private static final String postCodeField = "PostCode";
		private static final String streetField = "Street";
		private static final String streetNrField = "StreetNR";

		/**
		 * The ID defaults to 0; the string fields stay null until their setters run.
		 */
		private long addressId;
		private String country;
		private String city;
		private String postCode;
		private String street;
		private String streetNr;

		public AddressDataJsonBuilder() {
		}

		public String getCountry() {
			return country;
		}

		public AddressDataJsonBuilder setCountry(String country) {
			this.country = country;
			return this;
		}

		public String getCity() {
			return city;
		}

		public AddressDataJsonBuilder setCity(String city) {
			this.city = city;
			return this;
		}

		public String getPostCode() {
			return postCode;
		}

		public AddressDataJsonBuilder setPostCode(String postCode) {
			this.postCode = postCode;
			return this;
		}

		public String getStreet() {
			return street;
		}

		public AddressDataJsonBuilder setStreet(String street) {
			this.street = street;
			return this;
		}

		public String getStreetNr() {
			return streetNr;
		}

		public AddressDataJsonBuilder setStreetNr(String streetNr) {
			this.streetNr = streetNr;
			return this;
		}

		public long getAddressId() {
			return addressId;
		}

		public AddressDataJsonBuilder setAddressId(long addressId) {
			this.addressId = addressId;
			return this;
		}

		public JSONObject build() {
			JSONObject rawData = null;

			try {
				rawData = new JSONObject();
				rawData.put(classNameField, className);
				rawData.put(addressIdField, addressId);
				rawData.put(countryField, country);
				rawData.put(cityField, city);
				rawData.put(postCodeField, postCode);
				rawData.put(streetField, street);
				rawData.put(streetNrField, streetNr);
			} catch (JSONException e) {
				rawData = null;

				Log.e(SYNC, "Failed to construct JSON address data", e);
			}
			return rawData;
		}
	}

	public UserDataSyncer() {
	}

	@Override
	public void willStartSync(Context ctx) {
		SMManagedObjectFactory mof = SMManagedObjectFactory.getInstance();
		SMStatus status = mof.findStatusObject();
		// An ongoing sync of the same type cancels this instance; otherwise this instance claims
		// the flag until performSync's finally block clears it.
		if (status.isProgressOngoingOfType(IService.StatusTypes.USER_DATA_SYNC)) {
			canceled = true;
		} else {
			status.setProgressOngoingForTypew(IService.StatusTypes.USER_DATA_SYNC, true);
		}
	}

	@Override
	public boolean performSync(Context ctx) {
		boolean success = true;

		if (!canceled) {
			SMManagedObjectFactory mof = SMManagedObjectFactory.getInstance();
			SMStatus status = mof.findStatusObject();

			try {
				UserDetail user = mof.findOrCreateUserDetail();

				// The customer step runs first; if it fails, the address and household steps are
				// skipped.
				success = updateCustomerData(ctx, user);
				if (success) {
					// The non-short-circuit & makes both updates run even if the address update
					// fails.
					success = updateUserAddress(ctx, user) & updateHouseholdDetails(
							ctx, user);
				}

			} finally {
				// Cleared in finally so the flag is released even if a step throws.
				status.setProgressOngoingForTypew(IService.StatusTypes.USER_DATA_SYNC,
						false);
			}
		}
		// A canceled instance returns true, so it does not make the sync run fail.
		return success;
	}

	/**
	 * Updates the customer data stored for the user on the server.
	 * 
	 * @param ctx
	 *            the application context
	 * @param user
	 *            the user detail objet
	 * @return true in case the customer data was updated successfully, false
	 *         otherwise
	 */
	private boolean updateCustomerData(Context ctx,
			UserDetail user) {
		// GET of the customer resource on the V2 base URL, using the user's stored credentials.
		BenURLRequest r = new BenURLRequest(ctx);
		r.setUrlString(BenURLRequest.NET_REQUEST_V2_REST_URL);
		r.setRequestName(String.format(Locale.US,
				FMT_NET_REQUEST_CUSTOMER_DATA, user.getUserID()));
		r.setUsername(user.getUsername());
		r.setPassword(user.getPassword());

		HashMap<String, Object> returnMap = r.run();
		// Without a "response" entry nothing is updated and the method falls through to return
		// true.
		if (returnMap.containsKey("response")) {
			boolean dataConsistent = false;

			Log.i(SYNC, "Customer data retrieved successfully");
			JSONObject customerDataJson;
			try {
				customerDataJson = BENJSON.getJSONResponse((String) returnMap
						.get("response"));

				// The returned ID must equal the local user ID; a missing ID makes getInt throw,
				// which returns false.
				dataConsistent = (customerDataJson.getInt("ID") == user
						.getUserID());
			} catch (JSONException e) {
				Log.e(SYNC, "Failed to parse customer JSON data from response "
						+ returnMap.get("response"), e);
				return false;
			}

			if (!dataConsistent) {
				Log.e(SYNC, "Failed to fetch user with ID " + user.getUserID()
						+ ", data: " + customerDataJson);
				return false;
			} else {
				// Only data that passed the ID check is merged into the local user.
				user.updateWithLoginJsonObject(customerDataJson);
			}
		}
		return true;
	}

	/**
	 * Update the household details.
	 * 
	 * @param ctx
	 *            the application context
	 * @param user
	 *            the user detail object
	 * @return true in case the data could be updated successfully, false
	 *         otherwise
	 */
	private boolean updateHouseholdDetails(Context ctx,
			UserDetail user) {
		// Without a household URL nothing is sent or fetched, and the step counts as successful.
		if (user.getHouseHoldDetailUrl() != null) {
			// The household detail data was changed and we should send the
			// updated data to the web service.
			if (user.isHouseholdDetailDirty()) {
				long householdDetailId = 0;

				Matcher m = HOUSEHOLD_DETAIL_ID_PATTERN.matcher(user
						.getHouseHoldDetailUrl());
				// find() allows any URL prefix; parseLong can still fail when the digits exceed
				// the long range.
				if (m.find()) {
					try {
						householdDetailId = Long.parseLong(m.group(1), 10);
					} catch (NumberFormatException e) {
						Log.e(SYNC,
								"Failed to parse household detail ID from "
										+ m.group(1), e);

						// without an ID we cannot update the household details
						return false;
					}
				} else {
					Log.e(SYNC,
							"Failed to find household detail ID in "
									+ user.getHouseHoldDetailUrl());

					// without the ID we cannot update the household details
					return false;
				}

				// Maps the user's housing, heating, device, area and member fields onto the
				// payload.
				HouseholdDetailDataUploadBuilder builder = new HouseholdDetailDataUploadBuilder();
				builder.setHouseholdDetailId(householdDetailId)
						.setHouseholdType(user.getHousingType())
						.setMainHeatingType(user.getMainHeating())
						.setWaterHeatingType(user.getWaterHeating())
						.setNumDevices(user.getNumberOfDevices())
						.setLivingAreaM2(user.getM2())
						.setHouseholdMembers(user.getHouseHoldMember());

				JSONObject dataJson = builder.build();
				if (dataJson == null) {
					// data generation failed, abort
					return false;
				}
				BenURLRequest r = new BenURLRequest(ctx);
				r.setUrlString(BenURLRequest.NET_REQUEST_V2_REST_URL);
				r.setRequestName(String.format(Locale.US,
						FMT_NET_UPDATE_HOUSEHOLD_DATA, householdDetailId));
				// PUT of the JSON body to HouseholdDetail/<id>.json on the V2 base URL rather than
				// to the stored URL.
				r.setRequestMethod("PUT");
				r.setUsername(user.getUsername());
				r.setPassword(user.getPassword());
				r.setPayLoad(dataJson.toString());

				HashMap<String, Object> returnMap = r.run();
				// On a response the server's version is merged, the dirty flag is cleared and the
				// user is saved; otherwise the flag stays set, so the next sync sends the data
				// again.
				if (returnMap.containsKey("response")) {
					JSONObject houseHoldDetailsJson = BENJSON
							.getJSONResponse((String) returnMap.get("response"));
					user.updateWithHouseHoldDetailsJsonObject(houseHoldDetailsJson);
					user.setHouseholdDetailDirty(false);
					SMManagedObjectFactory.getInstance().createOrUpdate(user);
				}
			} else {
				// No local changes: fetch the household details from the server
				BenURLRequest r = new BenURLRequest(ctx);
				r.setUsername(user.getUsername());
				r.setPassword(user.getPassword());
				// The fetch uses the stored URL as is, not the V2 base URL and a request name.
				r.setUrlString(user.getHouseHoldDetailUrl());

				HashMap<String, Object> returnMap = r.run();
				NetDaemon.debugLogHashMap("NET", returnMap);
				if (returnMap.containsKey("response")) {
					Log.i(SYNC,
							"Household details retrieved successfully");
					JSONObject houseHoldDetailsJson = BENJSON
							.getJSONResponse((String) returnMap.get("response"));
					user.updateWithHouseHoldDetailsJsonObject(houseHoldDetailsJson);
				}
			}
		}

		return true;
	}

	/**
	 * Update the user address. Changed address data is PUT to the address
	 * resource identified by the ID in {@link UserDetail#getAddressUrl()};
	 * otherwise the address is fetched from that URL.
	 * 
	 * @param ctx
	 *            the application context
	 * @param user
	 *            the user detail object
	 * @return true in case the update was successful, false otherwise
	 */
	private boolean updateUserAddress(Context ctx,
			UserDetail user) {
		// Without an address URL nothing is sent or fetched, and the step counts as successful.
		if (user.getAddressUrl() != null) {
			// The address data was changed and should be synced to the server
			if (user.isAddressDirty()) {
				long addressId = 0;

				// A URL ending in "Address/17.json" yields the ID 17, which is used in the PUT
				// request name.
				Matcher m = ADDRESS_ID_PATTERN.matcher(user.getAddressUrl());
				if (m.find()) {
					try {
						addressId = Long.parseLong(m.group(1), 10);
					} catch (NumberFormatException e) {
						Log.e(SYNC, "Failed to parse address ID " + m.group(1), e);

						// without an ID we cannot update the address
						return false;
					}
				} else {
					Log.e(SYNC, "Failed to find address ID in " + user.getAddressUrl());

					// without the correct ID we cannot update the address
					return false;
				}

				// create payload and send request to update address details
				AddressDataJsonBuilder builder = new AddressDataJsonBuilder();
				// The user's zip goes into PostCode and the street number into StreetNR.
				builder.setAddressId(addressId).setCountry(user.getCountry())
						.setCity(user.getCity()).setPostCode(user.getZip())
						.setStreet(user.getStreet())
						.setStreetNr(user.getStreetNumber());

				JSONObject dataJson = builder.build();
				if (dataJson == null) {
					// data generation failed, abort
					return false;
				}

				BenURLRequest r = new BenURLRequest(ctx);
				r.setUrlString(BenURLRequest.NET_REQUEST_V2_REST_URL);
				r.setRequestName(String.format(Locale.US, FMT_NET_UPDATE_ADDRESS_DATA, addressId));
				r.setRequestMethod("PUT");
				r.setUsername(user.getUsername());
				r.setPassword(user.getPassword());
				r.setPayLoad(dataJson.toString());

				HashMap<String, Object> returnMap = r.run();
				// On a response the server's address is merged, the dirty flag is cleared and the
				// user is saved; otherwise the flag stays set for a retry on the next sync.
				if (returnMap.containsKey("response")) {
					JSONObject addressJson = BENJSON
							.getJSONResponse((String) returnMap.get("response"));
					user.updateWithAddressJsonObject(addressJson);
					user.setAddressDirty(false);
					SMManagedObjectFactory.getInstance().createOrUpdate(user);
				}
			} else {
				// No local changes: fetch the address from the server
				BenURLRequest r = new BenURLRequest(ctx);
				r.setUsername(user.getUsername());
				r.setPassword(user.getPassword());
				// Unchanged addresses are fetched from the stored URL so that server-side edits
				// reach the local user.
				r.setUrlString(user.getAddressUrl());

				HashMap<String, Object> returnMap = r.run();
				if (returnMap.containsKey("response")) {
					JSONObject addressJson = BENJSON
							.getJSONResponse((String) returnMap.get("response"));
					user.updateWithAddressJsonObject(addressJson);
				}
			}
		}

		return true;
	}
}

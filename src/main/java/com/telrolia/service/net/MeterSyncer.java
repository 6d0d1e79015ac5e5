/*
 * Synchronises meters and their counter readings with the remote service in one pass.
 * willStartSync either claims the METER_SYNC progress flag or, if another sync holds it, marks
 * this instance canceled. performSync then fetches the customer's meters and stores them, and
 * moves readings filed under the placeholder meter to the current meter. It then posts each real
 * meter's readings for merging. The merged reply is written back into the local store, and local
 * entries the server did not return are deleted. Failures are reported through the METER_SYNC
 * error message on the shared status object, and that message also decides what performSync
 * returns.
 */
package com.telrolia.service.net;

import android.content.Context;
import android.util.Log;

import ch.fenrivo.orm.CounterEntry;
import ch.fenrivo.orm.Meter;
import ch.fenrivo.orm.SMCounterEntryIterator;
import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.SMNotificationCenter;
import ch.fenrivo.orm.SMStatus;
import ch.fenrivo.orm.UserDetail;

import com.telrolia.service.IService;
import com.telrolia.service.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeterSyncer implements SyncTask.Syncer {
	
	final static public String NET_REQUEST_NAME_METERS = "Meter";
	final static public String NET_REQUEST_NAME_READINGS = "MeterService/mergeReadings";
	final static public String URL_KEY_CUSTOMER_ID = "CustomerID";
	final static public String SYNC = "SYN";
	
	/**
	 * Set by willStartSync when another meter sync already holds the progress flag; it stays set
	 * for the life of this instance.
	 */
	boolean canceled = false;
	/**
	 * Kept from performSync so that the request and parsing helpers can build requests and look up
	 * error strings.
	 */
	Context context = null;
	
	@Override
	public boolean performSync(Context context) {
		// A canceled instance leaves the progress flag alone, because the flag belongs to the sync
		// already running, and it reports success.
		if(!canceled){
			SMStatus status = SMManagedObjectFactory.getInstance().findStatusObject();
			try {
				this.context = context;
				final UserDetail user = SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
				final HashMap<String, Object> result = setupAndRunMeterRequest();
				Log.d(SYNC, "Meter Request Answer: ");
				
				// Meters must be stored first, because checkMeterResponse may make a main meter
				// the user's current meter, and both shelterHomelessReadings and the readings
				// request depend on that choice. Example: the reply holds one main meter while the
				// current meter is the placeholder; the main meter becomes current, and the
				// placeholder's entries are then moved to it.
				final boolean success = checkMeterResponse(result);
				
				if(success){
					Log.i(SYNC, "Meter Loaded Successful. Going for the Readings now!");
					// Runs before the upload so that entries recorded without a meter are sent
					// under the real meter id.
					shelterHomelessReadings(user);
					setupAndRunReadingsRequest(user);
				}
				
			} finally {
				// Cleared in finally so the flag is released even when a step throws, which lets
				// the next sync start.
				status.setProgressOngoingForTypew(IService.StatusTypes.METER_SYNC, false);
			}
			// Any METER_SYNC error message on the status object turns the result false. A reply
			// with an empty meter list sets no error, so it skips the readings and still returns
			// true.
			return (status.getErrorMessage(IService.StatusTypes.METER_SYNC) != null) ? false:true;
		}else{
			return true;
		}
		
	}

	private void shelterHomelessReadings(final UserDetail user) {
		// -66 marks the invalid meter that holds entries without a real meter
		if(user.getCurrentActiveMeter().getMeterID()!=UserDetail.INVALID_CURRENT_METER_ID){
			//There is a valid Meter
			Log.i(SYNC, "Gibt es Homeless? So shelter them...");
			// Only done when the current meter is a real one; each entry is reassigned in place,
			// one by one, to that meter's id.
			final List<CounterEntry> homeless = SMManagedObjectFactory.getInstance().findCounterEntryByMeterId(UserDetail.INVALID_CURRENT_METER_ID);
			for(CounterEntry counterEntry: homeless){
				Log.i(SYNC, "Homless kriegt ein neues Zuhause: "+user.getCurrentActiveMeter().getMeterID()+", DTEntry: "+counterEntry.getDtEntry());
				counterEntry.setMeterId(user.getCurrentActiveMeter().getMeterID());
			}
		}else{
			//I have no new meter, so no need for shelter
			Log.i(SYNC, "Es gibt gerade keine Homeless! Super Land!");
		}
		
	}

	/**
	 * Sends one POST per stored meter, skipping the placeholder, with a body shaped {"MeterID":
	 * id, "readings": {"items": [...]}}. Each meter is handled in its own try, so a failure is
	 * logged and the loop moves on to the next meter. The return value is always null.
	 */
	private HashMap<String, Object> setupAndRunReadingsRequest(final UserDetail user) {
		BenURLRequest worker = new BenURLRequest(context);
		worker.setUsername(user.getUsername());
		worker.setPassword(user.getPassword());
		worker.setUrlString(BenURLRequest.NET_REQUEST_JSON_URL);
		worker.setRequestName(NET_REQUEST_NAME_READINGS);
		worker.setRequestMethod("POST");
		
		final ArrayList<Meter> meterList = SMManagedObjectFactory.getInstance().findAllMeter();
		
		for(Meter meter:meterList){
			if(meter.getMeterID()!=UserDetail.INVALID_CURRENT_METER_ID){
				try{
					JSONObject obj = new JSONObject();
					obj.put("MeterID", meter.getMeterID());
					JSONObject readingsObj = new JSONObject();
					// The array is put into readingsObj before it is filled. org.json keeps the
					// reference, so entries added in the loop below still appear in
					// obj.toString().
					JSONArray readings = new JSONArray();
					readingsObj.put("items", readings);
					obj.put("readings", readingsObj);
					
					// Walks the meter's stored entries and lets each one append its own JSON form
					// to the items array.
					SMCounterEntryIterator iterator = meter.getLazyInterator(false);
					
					while(iterator.hasNext()){
						final CounterEntry counterEntry = iterator.next();
						counterEntry.addJSONRepresentation(readings);
					}
					
					iterator.close();
					worker.setPayLoad(obj.toString());
					
					Log.d("NET", "starting SYNC with url "+worker.getUrlString());
					HashMap<String, Object> response = worker.run();
					
					if(response.containsKey("response")){
						// Local entries of this meter, and of -66 once a real meter is current, that the
						// server did not return are deleted after a successful merge.
						final ArrayList<CounterEntry> toDelete = SMManagedObjectFactory.getInstance().findCounterEntryByMeterId(meter.getMeterID());
						if(user.getCurrentActiveMeterId()!=UserDetail.INVALID_CURRENT_METER_ID){
							toDelete.addAll(SMManagedObjectFactory.getInstance().findCounterEntryByMeterId(UserDetail.INVALID_CURRENT_METER_ID));
						}
						final HashMap<Date, CounterEntry> updatedEntries = syncReadingsIntoDB(response);
						// A null result means the response could not be parsed; nothing is deleted
						// then, and the sync error is set.
						if(updatedEntries!=null){
							// removeAll matches by equals, so the entries that remain are local
							// ones the merge did not return. Example: with five local entries and
							// four of them in the reply, one is deleted.
							toDelete.removeAll(updatedEntries.values());
							for(CounterEntry ce: toDelete){
								Log.w(SYNC, "Removing an Entry from the DB. Should not be neccessary, why did it happen?");
								Log.w(SYNC, "ENTRY: "+ce.getTimestamp());
								ce.delete();
							}
						}else{
							SMManagedObjectFactory.getInstance().findStatusObject().setErrorMessage(IService.StatusTypes.METER_SYNC, context.getString(R.string.status_error_sync));
						}
						
					}else{
						Log.w(SYNC, "Sync failed at bermuda = no such meter at ben remote");
						SMManagedObjectFactory.getInstance().findStatusObject().setErrorMessage(IService.StatusTypes.METER_SYNC, context.getString(R.string.status_error_sync));
					}
				}catch (JSONException e){
					Log.e(SYNC, "Could not Generate JSON for Syncing MeterEntries", e);
				}catch(Exception e){
					Log.e(SYNC, "Unknown error occurred while synchronizing readings", e);
				}
			}
		}
		return null;
	}

	/**
	 * Parses the merge reply at response.items and creates or updates one CounterEntry per
	 * distinct timestamp, returning them keyed by date. It returns null when the response key is
	 * missing or when any JSON, date or other error occurs, and the caller then deletes nothing.
	 */
	private HashMap<Date, CounterEntry> syncReadingsIntoDB(HashMap<String, Object> response) {
		HashMap<Date, CounterEntry> loadedEntries = null;
		if(response.containsKey("response")){
		
			try{
				final JSONObject fullResponse = new JSONObject((String) response.get("response"));
				final JSONObject readingsRoot = fullResponse.getJSONObject("response");
				final JSONArray readings =readingsRoot.getJSONArray("items");
				
				final SMManagedObjectFactory factory = SMManagedObjectFactory.getInstance();
				
				// The CounterEntry filter is added only for the bulk update and removed in
				// finally, so it comes off on every exit path.
				SMNotificationCenter.getInstance().addFilter(CounterEntry.class);
				loadedEntries = new HashMap<Date, CounterEntry>(10);
				// kk reads hours 1 to 24, and z reads the general time zone text appended to each
				// datetime.
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ssz", Locale.US);
				
				for(int i=0; i<readings.length();i++){
					JSONObject reading = readings.getJSONObject(i);
					// the server sends the datetime without a zone, it is read as GMT
					final String jsonDateString = reading.getString("datetime")+"GMT-00:00";
					final Date timestamp = sdf.parse(jsonDateString);
					// The meter is taken from each reading, not from the meter the request was
					// made for.
					final int meterId = reading.getInt("MeterID");
					final String jsonType = reading.getString("type");
					
					Meter myMeter = SMManagedObjectFactory.getInstance().findMeterByMeterId(meterId);
					
					
					// only readings whose type fits the type of their meter are taken over
					if(myMeter == null){
						Log.w(SYNC, "Meter with ID "+meterId+" not found, skipping reading");
					}else if(("DayTime/NightTime".equalsIgnoreCase(myMeter.getType()) &&
							(jsonType.equalsIgnoreCase("DayTime") || jsonType.equalsIgnoreCase("NightTime")))
							||
							("Single".equalsIgnoreCase(myMeter.getType()) && 
									jsonType.equalsIgnoreCase("Single"))){
						CounterEntry entry;
						// Readings with the same timestamp update one entry. Example: a DayTime
						// and a NightTime item at one datetime create the entry on the first pass
						// and find it in the map on the second.
						if(loadedEntries.containsKey(timestamp)){
							entry = loadedEntries.get(timestamp);
						}else{
							entry = factory.findOrCreateCounterEntryWithDate(meterId, timestamp);
							loadedEntries.put(entry.getTimestamp(), entry);
						}
						entry.updateWithJSONObject(reading);
						
					}else{
						// Reached when the types do not fit, for example a Single reading on a
						// DayTime/NightTime meter; that reading is skipped and the others still
						// load.
						Log.w(SYNC, "An Entrie could not be updated with the JSON Values.");
						Log.w(SYNC, "probable discrepancy between meter type ("+myMeter.getName()+") and reading type ().");
					}
					
				}
				
			}catch(JSONException e){
				// One bad reading discards the whole result, not just that item, although entries
				// already updated earlier in the loop stay changed.
				loadedEntries = null;
				Log.e(SYNC, "Entries Response could not be parsed into a JSON Object", e);
			}catch (ParseException e) {
				loadedEntries = null;
				Log.e(SYNC, "Entries Response: Could not Parse suplied Date --> Timestamp", e);
			} catch(Exception e){
				loadedEntries = null;
				Log.e(SYNC, "Unknown error occurred while synchronizing counter entries", e);
			} finally{
				SMNotificationCenter.getInstance().removeFilter(CounterEntry.class);
			}
		
		}
		
		return loadedEntries;
	}

	/**
	 * Requests the meter list for the stored user, passing the user id as the CustomerID
	 * parameter.
	 */
	private HashMap<String, Object> setupAndRunMeterRequest() {
		BenURLRequest worker = new BenURLRequest(context);
		
		final UserDetail user = SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
		worker.setUsername(user.getUsername());
		worker.setPassword(user.getPassword());
		
		worker.setRequestName(NET_REQUEST_NAME_METERS);
		HashMap<String, String> rewuestParameters = new HashMap<String, String>(1);
		rewuestParameters.put(URL_KEY_CUSTOMER_ID, String.valueOf(user.getUserID()));
		worker.setRequestParameters(rewuestParameters);
		
		return worker.run();
		
	}

	/**
	 * Parst die Antwort und speichert die Meter Daten.
	 * Falls keine Antwort vorhanden ist gibt die Methode false zurück.
	 * IMPORTANT: if the request response is empty, and the request was succesful, does NOT reset de local datas
	 * @param result
	 * @return the result of the last meter update
	 */

	private boolean checkMeterResponse(HashMap<String, Object> result) {
		// An empty array leaves success false without setting an error, so the caller skips the
		// readings and still reports success.
		boolean success = false;
		
		final UserDetail user = SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
		
		if(result.containsKey("response")){
			JSONArray array = BENJSON.getArrayFromJSONResponse((String) result.get("response"));
			
			if(array != null){
				
				try {
					for(int i=0;i<array.length();i++){
						JSONObject jsonObj = array.getJSONObject(i);
						final int meterID = BENJSON.getIntForKey(jsonObj, "ID");
						// An item without a usable ID records the error but does not stop the
						// remaining items or change success.
						if(meterID == BENJSON.JSON_NO_VALID_KEY_OR_INT){
							SMManagedObjectFactory.getInstance().findStatusObject().setErrorMessage(IService.StatusTypes.METER_SYNC, context.getString(R.string.status_error_sync));
							Log.w(SYNC, "Sync Failed, no MeterID");
						}else{
							Log.i(SYNC, "Looking for Meter with ID: "+meterID);
							final Meter meter = SMManagedObjectFactory.getInstance().findOrCreateMeterByMeterID(meterID);
							
							success = meter.updateWithJSONObject(jsonObj);
							
							// A main meter is made current only while the current meter's DB id
							// equals the placeholder id, so an existing choice is kept.
							if(meter.isMain() && user.getCurrentActiveMeter().getDBId()==UserDetail.INVALID_CURRENT_METER_ID){
								Log.i(SYNC, "  Seting current Meter to MainMeter (previous currentMeter was the invalid one)");
								user.setCurrentActiveMeter(meter.getMeterID());
							}
						}
					}
					
				} catch (JSONException e) {
					SMManagedObjectFactory.getInstance().findStatusObject().setErrorMessage(IService.StatusTypes.METER_SYNC, context.getString(R.string.status_error_sync));
					e.printStackTrace();
					Log.w(SYNC, "Sync failed, could not extract meter object");
				}
			}else{
				SMManagedObjectFactory.getInstance().findStatusObject().setErrorMessage(IService.StatusTypes.METER_SYNC, context.getString(R.string.status_error_sync));
				Log.w(SYNC, "Sync failed, could not extract array of meters");
			}
		}else{
			SMManagedObjectFactory.getInstance().findStatusObject().setErrorMessage(IService.StatusTypes.METER_SYNC, context.getString(R.string.status_error_sync));
			Log.w(SYNC, "Sync Failed, no Response");
		}
		
		return success;
	}

	@Override
	public void willStartSync(Context context) {
		SMStatus status = SMManagedObjectFactory.getInstance().findStatusObject();
		if(status.isProgressOngoingOfType(IService.StatusTypes.METER_SYNC)){
			canceled = true;
		}else{
			status.setProgressOngoingForTypew(IService.StatusTypes.METER_SYNC, true);
		}
	}


}

/*
 * Fetches the current week's neighbourhood consumption figures and stores them on the shared
 * status object. onPreExecute raises the NEIGHBOUR progress flag and onPostExecute lowers it.
 * doInBackground fills in a default country, sends a GET to the JSON URL and hands the reply to
 * checkResponse. The reply is stored only when it carries WeeklyConsumption, MatchLevel and
 * MatchInstance; otherwise, or when the reply is missing or cannot be parsed, the NEIGHBOUR error
 * message is set.
 */
package com.telrolia.service.net;

import android.content.Context;
import android.util.Log;

import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.SMStatus;

import com.telrolia.service.IService;
import com.telrolia.service.R;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NeighbourTask extends BenNetworkTask<HashMap<String, String>, Void, Integer> {
	
	public final static String NET_REQUEST_NEIGHBOUR = "NeighborhoodDataService/getConsumptionCurrentWeek";
	private final static String NEIG = "NEI";
	
	private final Context context;
	
	public HashMap<String, String> requestParams = null;
	
	public NeighbourTask(Context context) {
		// The application context is kept so the task does not hold on to a caller's shorter-lived
		// context.
		this.context = context.getApplicationContext();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		Log.i(NEIG, "Doing a Neighbour request");
		
		final SMStatus status = SMManagedObjectFactory.getInstance().findStatusObject();
		status.setProgressOngoingForTypew(IService.StatusTypes.NEIGHBOUR, true);
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		Log.i(NEIG, "Neighbour request Done");
		
		final SMStatus status = SMManagedObjectFactory.getInstance().findStatusObject();
		status.setProgressOngoingForTypew(IService.StatusTypes.NEIGHBOUR, false);
		
	}

	@Override
	protected Integer doInBackground(HashMap<String, String>... params) {
		HashMap<String, String> reqParams;
		// A missing or null first argument gets a fresh map. A supplied map is changed in place,
		// so the caller's map gains a country entry when it has none.
		if (params.length<1 || params[0]==null) {
			
			Log.i(NEIG, "NEighbourTask did not receive no params! adding country");
			reqParams = new HashMap<String, String>(1);
			reqParams.put("country", "Deutschland");
		} else {
			reqParams = params[0];
			if (!reqParams.containsKey("country")) {
				reqParams.put("country", "Deutschland");
			}
			
		}
		
		
		
		BenURLRequest worker = new BenURLRequest(context);
		SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
		worker.setUrlString(BenURLRequest.NET_REQUEST_JSON_URL);
		worker.setRequestName(NET_REQUEST_NEIGHBOUR);
		worker.setRequestMethod("GET");
		worker.setRequestParameters(reqParams);
		HashMap<String, Object> result = worker.run();
		
		NetDaemon.debugLogHashMap(NEIG, result);
		
		checkResponse(result);
		
		// The result is always 1; success or failure has to be read from the status object, not
		// from this value.
		return new Integer(1);
	}

	private void checkResponse(HashMap<String, Object> result) {
		final SMStatus status = SMManagedObjectFactory.getInstance().findStatusObject();
		
		// A missing response key means the request failed; error_code and net_error_msg are only
		// logged.
		if(!result.containsKey("response")){
			Log.w(NEIG, "Couldnt Load Neighbourhood Data:\n"+result.get("error_code")+" : "+result.get("net_error_msg"));
			status.setErrorMessage(IService.StatusTypes.NEIGHBOUR, context.getResources().getString(R.string.error_neighbourhoodeffiziency_could_not_load));
		}else{
		
			try {
				final JSONObject root = new JSONObject((String) result.get("response"));
				final JSONObject responseObj = root.getJSONObject("response");
				final HashMap<String, String> map = new HashMap<String, String>(3);
				
				//cpy the info into my map
				for (final Iterator<String> iterator = responseObj.keys(); iterator.hasNext();) {
					final String key = iterator.next();
					final String value = responseObj.getString(key);
					map.put(key, value);
				}
				
				//only if all mandatory fields are there, put the map into the Status 
				if(map.containsKey("WeeklyConsumption") && 
						map.containsKey("MatchLevel") &&
						map.containsKey("MatchInstance")){
					
					Log.i(NEIG, "Response from Neighbour Task seems Legit. Response Map Filled:");
					for(String key: map.keySet()){
						Log.i(NEIG, key+" : "+map.get(key));
					}
					
					status.setTaskResponse(IService.StatusTypes.NEIGHBOUR, map);
				}else{
					Log.e(NEIG, "JSON Respons from Neighbour is missing a mandatory Field!");
					status.setErrorMessage(IService.StatusTypes.NEIGHBOUR, context.getResources().getString(R.string.error_neighbourhoodeffiziency_could_not_load));
				}
			} catch (JSONException e) {
				status.setErrorMessage(IService.StatusTypes.NEIGHBOUR, context.getResources().getString(R.string.error_neighbourhoodeffiziency_could_not_load));
				Log.e(NEIG, "Could not Parse Answer from Neighbourhood Request!", e);
			}
		
		}
	}

	public HashMap<String, String> getRequestParams() {
		return requestParams;
	}

	public void setRequestParams(HashMap<String, String> requestParams) {
		this.requestParams = requestParams;
	}
	
	

}

/*
 * Fetches the user's efficiency rating and threshold guide in the background and stores them in
 * the shared status and user-detail objects. onPreExecute cancels the previously started task,
 * records itself in a static slot and marks the efficiency status as in progress. doInBackground
 * runs a blocking request with the first parameter map, and checkResponse parses the reply, writes
 * the results or an error message, and clears the slot. onPostExecute then clears the progress
 * flag.
 */
package com.telrolia.service.net;

import android.content.Context;
import android.util.Log;
import android.util.SparseIntArray;

import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.SMStatus;
import ch.fenrivo.orm.UserDetail;

import com.telrolia.service.IService;
import com.telrolia.service.R;
import com.telrolia.service.calculate.EfficiencyCalculator;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EfficiencyTask extends BenNetworkTask<HashMap<String, String>, Void, Integer> {
	
	private final static String TAG = "EfficiencyTask";
	
	public final static String NET_REQUEST_EFFICIENCY = "EfficiencyLevelService/getEfficiencyLevel";
	
	/**
	 * The most recently started task; set in onPreExecute and cleared once a response has been
	 * processed.
	 */
	private static EfficiencyTask efficiencyTask = null;
	
	private final Context context;
	
	public EfficiencyTask(Context context){
		// Only the application context is kept, so an activity passed in is not referenced after
		// construction.
		this.context = context.getApplicationContext();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		cancelRunningTask();
		Log.i(TAG, "Doing a Efficiency request");
		SMManagedObjectFactory.getInstance().findStatusObject().setProgressOngoingForTypew(IService.StatusTypes.EFFICIENCY, true);
		
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		Log.i(TAG, "Efficiency request Done");
		SMManagedObjectFactory.getInstance().findStatusObject().setProgressOngoingForTypew(IService.StatusTypes.EFFICIENCY, false);
	}

	@Override
	protected Integer doInBackground(HashMap<String, String>... params) {
		
		BenURLRequest worker = new BenURLRequest(context);
		worker.setUrlString(BenURLRequest.NET_REQUEST_JSON_URL);
		worker.setRequestName(NET_REQUEST_EFFICIENCY);
		worker.setRequestMethod("GET");
		// execute must be given at least one map; only the first is used, and run adds the token
		// to it.
		worker.setRequestParameters(params[0]);	
		HashMap<String,Object> result = worker.run();
		NetDaemon.debugLogHashMap(TAG, result);
		checkResponse(result);
		// The Integer result is always null; the outcome is read from the status object instead.
		return null;
	}
	
	/**
	 * An older task cancelled here before its checkResponse starts returns early there, so its
	 * results do not overwrite the newer task's.
	 */
	private synchronized void cancelRunningTask(){
		if(null!=efficiencyTask){
			efficiencyTask.cancel(true);
		}
		efficiencyTask = this;
	}
	
	
	private synchronized void checkResponse(HashMap<String, Object> result) {

		// return immidiately, in case the task has been cancelled since we were started
		if (isCancelled()) {
			// A cancelled task leaves the static slot alone, since it may already point at the
			// task that replaced it.
			return;
		}

		SMStatus status = SMManagedObjectFactory.getInstance().findStatusObject();
		if (!result.containsKey(BenURLRequest.NET_RESPONSE)) {
			Log.w(TAG, "Couldnt Load Efficiency Data:\n" + 
					result.get(BenURLRequest.NET_ERROR_CODE) + " : " + result.get(BenURLRequest.NET_ERROR_MSG));
			status.setErrorMessage(IService.StatusTypes.EFFICIENCY, context.getResources().getString(R.string.status_error_efficiency));

		} else {

			try {

				// mandatory fields from server!
				boolean foundKey = false;
	

				// The body must be a JSON object whose "response" member is itself an object;
				// anything else throws and is reported as an error.
				JSONObject response = new JSONObject((String) result.get(BenURLRequest.NET_RESPONSE)).getJSONObject("response");

				// optional data fields
				HashMap<String, String> optionalEffData = new HashMap<String, String>(3);

				// array that will hold efficiency guide:
				SparseIntArray efficiencyThresholds = new SparseIntArray(7);

				// Keys are handled in whatever order the object yields them; unknown keys are
				// ignored.
				for (Iterator<?> it = response.keys(); it.hasNext();) {
					String key = (String) it.next();
					if (key.equals("EfficiencyLevel")) {
						foundKey = true;
						
						// EfficiencyLevel is the only mandatory field; its text is mapped to a
						// rating whose numeric value is stored on the user detail.
						EfficiencyCalculator.Rating rating = EfficiencyCalculator.Rating.fromString(response.getString(key));
						UserDetail userDetail = SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
						userDetail.setCurrentRating(rating.value);
						
					} else if (key.equals("EfficiencyGuide")) { // Create Efficiencyguide

						JSONArray effGuide = response.getJSONArray(key);

						for (int i = 0; i < effGuide.length(); i++) {
							JSONObject effGuideEntry = effGuide.getJSONObject(i);
							int rank = effGuideEntry.getInt("rank");
							int threshold = effGuideEntry.getInt("threshold");
							// Each entry maps its rank to its threshold; for example, entries with
							// rank 1, threshold 40 and rank 2, threshold 60 give 1 to 40 and 2 to
							// 60, and a repeated rank keeps the later threshold.
							efficiencyThresholds.append(rank, threshold);
						}

						// The thresholds are stored as soon as the guide is parsed, so they stay
						// saved even if a later key throws or the level is missing.
						status.setEfficiencyThresholds(efficiencyThresholds);
					}

				}

				// check if all mandatory info was given:
				if (!foundKey) {
					Log.e(TAG, "JSON Response for Efficiency is missing a mandatory Field!");
					status.setErrorMessage(IService.StatusTypes.EFFICIENCY, context.getResources().getString(R.string.status_error_efficiency));
				}
				
			} catch (JSONException e) {
				// A parse failure may come after some values were already saved; the error message
				// is set regardless.
				status.setErrorMessage(IService.StatusTypes.EFFICIENCY, context.getResources().getString(R.string.status_error_efficiency));
				Log.e(TAG, "Could not Parse Answer from Efficiency Request!", e);
			}
		}	
		//reset efficiency reference:
		efficiencyTask =null;
	}
}

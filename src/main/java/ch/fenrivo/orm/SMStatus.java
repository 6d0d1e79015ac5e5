/*
 * Holds in-memory app status: per-task progress flags, error messages, task responses and
 * efficiency thresholds. Every shown accessor is synchronized on the instance. Only progress
 * changes and new thresholds fire a change event.
 */
package ch.fenrivo.orm;

import android.util.SparseIntArray;

import com.telrolia.service.IService.StatusTypes;

import java.util.HashMap;

public class SMStatus extends SMNonePersitenceObject {

	private HashMap<StatusTypes, Boolean> progressIndicator = new HashMap<StatusTypes, Boolean>();
	private HashMap<StatusTypes, String> errorMessages;
	private HashMap<StatusTypes, Object> taskResponses;
	private SparseIntArray efficiencyThresholds;
	  
	/**
	 * The five login and sync types start as not running, so isProgressOngoing finds a flag for
	 * each of them.
	 */
	public SMStatus() {
		progressIndicator.put(StatusTypes.LOGIN, false);
		progressIndicator.put(StatusTypes.METER_SYNC, false);
		progressIndicator.put(StatusTypes.SAVING_TIP_SYNC, false);
		progressIndicator.put(StatusTypes.RSS_SYNC, false);
		progressIndicator.put(StatusTypes.UTILITY_RSS_SYNC, false);
		
		errorMessages = new HashMap<StatusTypes, String>();
		taskResponses = new HashMap<StatusTypes, Object>();
		efficiencyThresholds = new SparseIntArray();
	}
	
	public synchronized boolean isProgressOngoingOfType(StatusTypes type){
		Boolean ret = progressIndicator.get(type);
		return ret != null ? ret : false;
	}
	
	public synchronized void setProgressOngoingForTypew(StatusTypes type, Boolean isInProgress){
		progressIndicator.put(type, isInProgress);
		// Starting a task clears its previous error; stopping keeps the error so it can still be
		// shown.
		if(isInProgress && errorMessages.containsKey(type)){
			errorMessages.remove(type);
		}
		dataChange();
	}
	
	/**
	 * Stores the message without firing an event; listeners see it with the next progress change.
	 */
	public synchronized void setErrorMessage(StatusTypes type, String errorMsg){
		errorMessages.put(type, errorMsg);
	}
	
	public synchronized String getErrorMessage(StatusTypes type){
		return errorMessages.get(type);
	}

	public synchronized void setTaskResponse(StatusTypes type, Object response) {
		taskResponses.put(type, response);
	}

	public synchronized Object getTaskResponse(StatusTypes type) {
		return taskResponses.get(type);
	}

	@Override
	public Integer getUniqueCashID(){
		// A fixed id of 1, so every status instance shares one cache key.
		return 1;
	}
	
	public synchronized boolean isProgressOngoing(){
		Boolean isInProgress = false;
		for (StatusTypes key : progressIndicator.keySet()) {
			if(progressIndicator.get(key)){
					isInProgress = true;
					break;
			}
		}
		return isInProgress;
	}

	public synchronized SparseIntArray getEfficiencyThresholds() {

		return efficiencyThresholds;

	}

	public synchronized void setEfficiencyThresholds(SparseIntArray efficiencyThresholds) {

		// A null argument is ignored and no event is fired.
		if (efficiencyThresholds != null) {

			this.efficiencyThresholds = efficiencyThresholds;

			dataChange();

		}
	}

}

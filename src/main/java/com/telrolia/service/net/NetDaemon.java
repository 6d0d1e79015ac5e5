/*
 * Shared entry point that starts the login, neighbour, efficiency, sync and feed tasks with the
 * application context. It is registered as a data change listener at construction and watches
 * status changes. When a login finishes without error, it starts a meter sync by itself. Manual
 * syncs go through invokeSync, which refuses to start while a meter sync is marked ongoing.
 */
package com.telrolia.service.net;

import android.content.Context;
import android.util.Log;

import ch.fenrivo.orm.CounterEntry;
import ch.fenrivo.orm.DataChangeListener;
import ch.fenrivo.orm.SMManagedObject;
import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.SMNotificationCenter;
import ch.fenrivo.orm.SMStatus;

import com.telrolia.service.IService;
import com.telrolia.service.R;

import java.util.HashMap;

public class NetDaemon implements DataChangeListener {
	
	private static NetDaemon netDaemon = null;
	
	private final Context context;
	
	/**
	 * Set while a login is seen in progress, and consumed by the next status change after the
	 * login ends.
	 */
	boolean shouldDoSync = false;
	
	private NetDaemon(Context context) {
		this.context = context.getApplicationContext();
		
		SMNotificationCenter.getInstance().addListener(this);
	}
	
	/**
	 * Creates the instance on the first call; later calls return that instance and ignore their
	 * context argument.
	 */
	public static NetDaemon getInstance(Context context){
		if(netDaemon==null){
			netDaemon = new NetDaemon(context);
		}
		return netDaemon;
	}
	
	public void invokeLogin(){
		LoginTask loginTask = new LoginTask(context);
		loginTask.execute((Void) null);
	}
	
	public void invokeNeighbour(HashMap<String, String> compareTo) {
		NeighbourTask neigbourTask = new NeighbourTask(context);
		neigbourTask.execute(compareTo);
	}
	
	public void invokeEfficiency(HashMap<String, String> compareTo) {
		EfficiencyTask efficiencyTask = new EfficiencyTask(context);
		efficiencyTask.execute(compareTo);
	}
	
	/**
	 * Startet einen SYNC task, der die Meter- und die Counterentities aktualisiert;
	 * Falls bereits ein SYNC ongoing ist, so wird dieser nicht erneut gestartet;
	 */
	public void invokeSync() {
		final SMStatus status = SMManagedObjectFactory.getInstance().findStatusObject();
		Log.w("NET", "Deamon will load Meters because someone forced him to");
		if(status.isProgressOngoingOfType(IService.StatusTypes.METER_SYNC)){
			Log.w("NET", "But he will not do it because a SYNC is already in progress!!");
		}else{
			SyncTask syncTask = new SyncTask(context);
			syncTask.execute((Void) null);
		}
	}
	
	public static void debugLogHashMap(String logTag, HashMap<String,Object> hashMap){
		for(String key:hashMap.keySet()){
			
		}
		
	}
	
	@Override
	public void dataChanged(SMManagedObject ob) {
		if(ob instanceof SMStatus){
			final SMStatus status = (SMStatus)ob;
			// Example: a change with login ongoing sets the flag. The next change, with login
			// finished and no login error, clears lastSync and starts a sync. If that login has an
			// error, the flag is only cleared.
			if(status.isProgressOngoingOfType(IService.StatusTypes.LOGIN)){
				shouldDoSync = true;
			}else{
				
				if(shouldDoSync && status.getErrorMessage(IService.StatusTypes.LOGIN) == null){
					shouldDoSync = false;
					Log.w("NET", "Deamon will load Meters on his own");
					SMManagedObjectFactory.getInstance().findOrCreateUserDetail().setLastSync(null);
					
					SyncTask syncTask = new SyncTask(context);
					syncTask.execute((Void) null);
				}
				
				shouldDoSync = false; //wenn kein sync gestartet wurde, so braucht es keinen mehr!!
			}
			
		}else if(ob instanceof CounterEntry){
			
		}
		
	}

	/**
	 * Executes the {@link FeedTask} and, if a second feed url is configured, also the {@link UtilityFeedTask}
	 */
	public void invokeFeed() {
		FeedTask feedTask = new FeedTask(context);
		feedTask.execute((Void) null);
		if (context.getString(R.string.second_feed_url).length()>0) {
			UtilityFeedTask utilityFeedTask = new UtilityFeedTask(context);
			utilityFeedTask.execute((Void) null);
		}
	}

}

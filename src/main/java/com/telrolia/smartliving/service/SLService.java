/*
 * Implements the smart plug service as one lazily created shared instance, where only login does
 * work by handing it to the network daemon.
 */
package com.telrolia.smartliving.service;

import android.content.Context;

import com.telrolia.service.net.NetDaemon;

public class SLService implements ISmartPlugService {

	private static SLService instance;

	private final Context context;
	
	public SLService(Context context) {
		// Keeps the application context rather than the caller's, so no shorter-lived component is
		// held.
		this.context = context.getApplicationContext();
	}

	
	/**
	 * The first call creates the instance and the network daemon; later calls ignore their context
	 * argument.
	 */
	public static SLService getInstance(Context context){
		if(instance == null){
			instance = new SLService(context);
			NetDaemon.getInstance(context);
		}

		return instance;
	}


	@Override
	public void invokeLogin()
	{
		NetDaemon.getInstance(context).invokeLogin();
	}


	@Override
	public void invokePlugStatus()
	{
	}


	@Override
	public void invokePlugGroupStatus()
	{
	}


	@Override
	public void invokeInfoSync()
	{
		// TODO sync
		
	}
	
	private void invokePlugFetch(){
		
	}
	
	private void invokePlugGroupFetch(){
		
	}


	@Override
	public void invokePostPlugStatus(Integer plug_id, Boolean status)
	{
	}


	@Override
	public void invokePostPlugGroupStatus(Integer plugGroup_id, Boolean status)
	{
	}


}

/*
 * Declares the smart plug service operations: login, info sync, reading plug and plug group
 * status, and posting a Boolean status for one plug or group by id.
 */
package com.telrolia.smartliving.service;

public interface ISmartPlugService {

public enum StatusTypes{
	LOGIN,
	INFO_SYNC,
	PLUG_STATUS,
	PLUG_GROUP_STATUS,
	PLUG_POST_STATUS,
	PLUG_GROUP_POST_STATUS;
}



public void invokeLogin();
public void invokePlugStatus();
public void invokePlugGroupStatus();
public void invokeInfoSync();
public void invokePostPlugStatus(Integer plug_id, Boolean status);
public void invokePostPlugGroupStatus(Integer plugGroup_id, Boolean status);
}

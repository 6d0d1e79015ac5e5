/*
 * Returns the Service singleton typed as IService for callers.
 */
package com.telrolia.service;

import android.content.Context;

public class ServiceFactory {

	public static IService getInstance(Context context) {
		return Service.getInstance(context);
	}
	
}

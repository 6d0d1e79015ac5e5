package com.telrolia.service.net;

import android.content.Context;
import android.util.Log;

import ch.fenrivo.orm.SMManagedObjectFactory;
import ch.fenrivo.orm.SMStatus;
import ch.fenrivo.orm.UserDetail;

import com.telrolia.service.IService;
import com.telrolia.service.R;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Logs in with the stored credentials, throttled to once an hour after a successful login.
 */
public class LoginTask extends BenNetworkTask<Void, Void, Void> {

    private final Context context;

	/**
	 * One hour in milliseconds.
	 */
	private static final long LOGIN_DELAY = 3600000;
	private static final String URL_KEY_EMAIL = "Email";

    public LoginTask(Context context) {
        this.context = context.getApplicationContext();
    }

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		Date now = new Date();
        SMStatus status = SMManagedObjectFactory.getInstance().findStatusObject();
		UserDetail user = SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
		// Null before any login. Only TRUE enables the throttle below, so a failed login (FALSE)
		// retries every time.
		final Boolean login = (Boolean) status.getTaskResponse(IService.StatusTypes.LOGIN);

		// The throttle measures from lastSync. Exactly LOGIN_DELAY after it still cancels (<=).
		if(status.isProgressOngoingOfType(IService.StatusTypes.LOGIN)) {
			// there is already a LOGIN running... don't log in again...
			//
			Log.i("NET", "We are already Loging in, I will try to Cancel!");
			cancel(false);
		}
		else if(login != null && login) {
			//Seems like we have logged in before, so let's check if we should do it again
			
			// if last login was within LOGIN_DELAY, don't do it again
			// ELSE DO LOGIN
			if(user.getLastSync() != null && now.getTime() - user.getLastSync().getTime() <= LOGIN_DELAY) {
				Log.i("NET", "We did a LOGIN in less then LOGIN_DELAY (1h). I will cancel and not LOGIN!");
				cancel(false);
			}  else {
				//Login was last started more than LOGIN_DELAY ago, let's do it again!
				status.setProgressOngoingForTypew(IService.StatusTypes.LOGIN, true);
			}	
		} else {
			//This is the first login (per this time), so let's do the login in any case!
			Log.i("NET", "This is the first Login. Run it in any case");
			status.setProgressOngoingForTypew(IService.StatusTypes.LOGIN, true);
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		BenURLRequest loginRequest = new BenURLRequest(context);
		
		UserDetail user = SMManagedObjectFactory.getInstance().findOrCreateUserDetail();
Log.w("NET","User Object in LoginTask: "+user+" "+"id: "+user.getUserID());
		loginRequest.setUsername(user.getUsername());
		loginRequest.setPassword(user.getPassword());
		loginRequest.setRequestName("Customer");
		
		HashMap<String, String> loginParameterMap = new HashMap<String, String>(1);
		loginParameterMap.put(URL_KEY_EMAIL, user.getUsername());
		loginRequest.setRequestParameters(loginParameterMap);
		
		Log.d("NET", "starting LOGIN with url " + loginRequest.getUrlString());
		
		HashMap<String, Object> loginResult = loginRequest.run();
		NetDaemon.debugLogHashMap("NET", loginResult);
		
		if(loginResult.containsKey("response")) {
			JSONObject userJson = BENJSON.getFirstItemFromJSONResponse((String) loginResult.get("response"));
			
			// An answer without a first item is a failed login. If ID or Token is missing, the task
			// response stays as it was.
			if(userJson == null) {
				SMManagedObjectFactory.getInstance().findStatusObject().setErrorMessage(IService.StatusTypes.LOGIN, context.getString(R.string.error_login));
			}
			else if(userJson.has("ID") && userJson.has("Token")) {
				// 2: Update UserDetails
				updateUserDetails(user, userJson);
			}
		}
		else {
			SMManagedObjectFactory.getInstance().findStatusObject().setErrorMessage(IService.StatusTypes.LOGIN, context.getString(R.string.error_login));
			
			Object errorCodeObj = loginResult.get("error_code");
			// valueOf turns a missing code into "null" and an Integer 401 into "401", so both
			// forms compare equally.
			String errorCode = String.valueOf(errorCodeObj);
			// A 401 marks the login failed and wipes all stored data. The error message is set
			// again afterwards so it is present after the wipe.
			if("401".equals(errorCode)) {
				SMManagedObjectFactory smmof = SMManagedObjectFactory.getInstance();
				smmof.findStatusObject().setTaskResponse(IService.StatusTypes.LOGIN, Boolean.FALSE);
				smmof.deleteAllData();
				SMManagedObjectFactory.getInstance().findStatusObject().setErrorMessage(IService.StatusTypes.LOGIN, context.getString(R.string.error_login));
			}
			Log.w("NET", "No Success with Login Request");
		}
		
		return null;		
	}


	private void updateUserDetails(UserDetail user, JSONObject userJson) {
		// TRUE here is what arms the one-hour throttle in onPreExecute.
		if(!user.updateWithLoginJsonObject(userJson)) {
			SMManagedObjectFactory.getInstance().findStatusObject().setErrorMessage(IService.StatusTypes.LOGIN, context.getString(R.string.error_login));
            SMManagedObjectFactory.getInstance().findStatusObject().setTaskResponse(IService.StatusTypes.LOGIN, Boolean.FALSE);			
		}
		else {
            SMManagedObjectFactory.getInstance().findStatusObject().setTaskResponse(IService.StatusTypes.LOGIN, Boolean.TRUE);			
		}
	}


	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
        // Runs only for tasks that were not cancelled, so a cancelled duplicate never clears the
        // running task's flag.
        SMManagedObjectFactory.getInstance().findStatusObject().setProgressOngoingForTypew(IService.StatusTypes.LOGIN, false);		
	}

}

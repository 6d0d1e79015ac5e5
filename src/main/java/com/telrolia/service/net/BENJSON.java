package com.telrolia.service.net;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static class to handle most (simple) processing of JSON responses as received from the server.
 * It can digest and read most server responses, like the "items" array, its first item, string & Integer values for top level keys etc.
 * for more "in-depth" analyis, create your own JSONobject objectfrom the response-String and work from there!
 */
public class BENJSON {
	
	/**
	 * Sentinel returned by getIntForKey when the key is absent or not an int; a real value of -66
	 * cannot be told apart from it.
	 */
	public static int JSON_NO_VALID_KEY_OR_INT = -66;
	
	public static String JSON_ARRAY_NAME="items";
	
	/**
	 * Returns null when the text does not parse, has no "items" array, or that array is empty.
	 */
	public static JSONObject getFirstItemFromJSONResponse(String responseString) {
		JSONObject jobj = null;
		
		try {
			jobj = new JSONObject(responseString);
			JSONArray jArr = jobj.getJSONArray(JSON_ARRAY_NAME);
			// An empty "items" array throws JSONException here, so the result is null rather than
			// an empty object.
			jobj = jArr.getJSONObject(0);
		} catch (JSONException e) {
			Log.e("NET", "Result is not a Proper JSON String");
			e.printStackTrace();
			jobj = null;
		}
		
		return jobj;
	}
	
	
	public static JSONArray getArrayFromJSONResponse(String responseString) {
		
		JSONArray jArr = null;
		
		try {
			JSONObject jobj = new JSONObject(responseString);
			jArr = jobj.getJSONArray(JSON_ARRAY_NAME);
		} catch (JSONException e) {
			Log.e("NET", "Result is not a Proper JSON String or no Array found");
			e.printStackTrace();
		}
		return jArr;
	}
	
	public static JSONObject getJSONResponse(String responseString) {

		JSONObject jobj = null;

		try {
			jobj = new JSONObject(responseString);
		} catch (JSONException e) {
			Log.e("NET", "Result is not a Proper JSON String");
			e.printStackTrace();
		}

		return jobj;
	}
	
	/**
	 * Returns null when the key is absent; a non-string value comes back in its string form.
	 */
	public static String getStringForKey(JSONObject jsonObj,String key) {
		String returnString = null;
		try {
			returnString = jsonObj.getString(key);
		} catch (JSONException e) {
			Log.w("JSON", "Asked for inexistent key: " + key + " in JSONObject:\n" + jsonObj);
		}
		return returnString;
	}
	
	/**
	 * A numeric string or a fractional number is converted, so 3.7 comes back as 3.
	 */
	public static int getIntForKey(JSONObject jsonObj,String key) {
		int returnInt = JSON_NO_VALID_KEY_OR_INT;

		try {
			returnInt = jsonObj.getInt(key);
		} catch (JSONException e) {
			Log.w("JSON", "Asked for inexistent or not INT key: " + key + " in JSONObject:\n"+ jsonObj);
		}

		return returnInt;
	}
}

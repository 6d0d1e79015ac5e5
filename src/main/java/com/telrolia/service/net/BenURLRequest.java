/*
 * Performs one blocking HTTP request and returns its outcome as a string-keyed map instead of
 * throwing. The constructor reads the base URL, the shared token and the service URLs from string
 * resources. Callers then set the request name, parameters, method, optional payload and optional
 * basic-auth credentials, and call run. run builds the URL from the base URL, the request name and
 * the parameters plus the token, sends the request, and fills the map with either the response
 * body and content type or an error code and message. The two static stream helpers turn a
 * response stream into text or bytes.
 */
package com.telrolia.service.net;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.telrolia.service.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BenURLRequest {

	/**
	 * Key for a failure's error code; a successful result instead holds NET_RESPONSE or
	 * NET_RESPONSE_BYTES together with NET_RESPONSE_CONTENT_TYPE.
	 */
	public final static String NET_ERROR_CODE = "error_code";
	
	public final static String NET_ERROR_MSG = "net_error_msg";
	
	public final static String NET_RESPONSE = "response";

	/**
	 * Holds the raw body in place of NET_RESPONSE when the Content-Type starts with "image".
	 */
	public final static String NET_RESPONSE_BYTES = "response_bytes";

	/**
	 * Used both as the response header name to read and as the result map key under which its
	 * value is stored.
	 */
	public final static String NET_RESPONSE_CONTENT_TYPE = "Content-Type";

	
	public final static String NET_TOKEN_NAME = "token";
	
	/**
	 * Shared by every instance and filled from resources by setupNetworkConstants;
	 * generateURLString adds it to each request's parameters under NET_TOKEN_NAME.
	 */
	static String NET_TOKEN;
	
	static String NET_REQUEST_JSON_URL;
	
	static String NET_REQUEST_V2_REST_URL;

	public static String NET_REQUEST_V2_SERVICE_URL;
	
	private String urlString;
	
	private String requestName;
	
	/**
	 * Null until set; generateURLString creates a one-entry map in that case, and otherwise writes
	 * the token into the map the caller passed in.
	 */
	private HashMap<String, String> requestParameters;
	
	private String username;
	
	private String password;
	
	/**
	 * When non-null it is sent as a UTF-8 request body; when null the request declares
	 * Content-Length 0.
	 */
	private String payLoad;
	
	private String requestMethod;
	
	private boolean STATIC_STRINGS_WERE_INITIALIZED = false;
		
	public BenURLRequest(Context context){
		// GET is the default method; the base URL comes from resources, so a caller that needs
		// another endpoint must call setUrlString after construction.
		requestMethod = "GET";
		payLoad = null;
		setupNetworkConstants(context);
	}
	
	 /**
	 * setup the constants for network access by using android resource file
	 * 
	 * @param context
	 *        application context to find the resource.
	 */
	private void setupNetworkConstants(Context context){
		// The base URL is reset for every instance, while the static strings are loaded under the
		// flag.
		urlString=context.getString(R.string.api_url);
		if(!STATIC_STRINGS_WERE_INITIALIZED){
			NET_TOKEN=context.getString(R.string.api_token);
			NET_REQUEST_JSON_URL=context.getString(R.string.api_url_new_service);
			NET_REQUEST_V2_REST_URL=context.getString(R.string.api_url_v2_rest);
			NET_REQUEST_V2_SERVICE_URL=context.getString(R.string.api_url_v2_service);
			STATIC_STRINGS_WERE_INITIALIZED=true;
		}
	}
	
	public HashMap<String,Object> run(){
		checkParams();
		HashMap<String,Object> retMap = new HashMap<String,Object>(2);
		 
		try {

			// Any failure from here on, including a malformed URL, is caught below and reported as
			// error code 504 rather than thrown.
			URL url = new URL(generateURLString(urlString));
				
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
				
			// Basic auth is added only when both username and password are set; for example, user
			// "u" and password "p" give the header value "Basic " followed by the Base64 of "u:p".
			if(getUsername()!=null&&getPassword()!=null){
				String userPassString=getUsername()+":"+getPassword();
				
				con.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(userPassString.getBytes(),Base64.NO_WRAP));
			}else{
				Log.i("NET", "No User&Password: no basic auth");
			}
			
			con.setRequestProperty("Accept","application/json");			
		
			// Reads may wait up to 60 seconds and connecting up to 15 seconds; a timeout ends in
			// the 504 branch below.
			con.setReadTimeout(60000);
			con.setConnectTimeout(15000);
			con.setRequestMethod(getRequestMethod());
			con.setDoInput(true);
			
			if (getPayLoad() != null) {
				//POST body PAYLOAD included: do some basic operations to append POST body
				con.setDoOutput(true);

				OutputStream output = null;
				// The stream is closed in finally whether or not write succeeds; an IOException
				// from write still reaches the outer catch, while one from close is only logged.
				try {
					output = con.getOutputStream();
					output.write(payLoad.getBytes("UTF-8"));
				} finally {
					if (output != null) {
						try {
							output.close();
						} catch (IOException ioExeption) {
							Log.e("NET", "Could not write PayLoad to POST Request Body", ioExeption);
						}
					}
				}
			}else{
				// Without a body the request declares an empty one, and the request headers are
				// logged, leaving out Authorization.
				con.setRequestProperty("Content-Length","0");
				
				Map<String, List<String>> map = con.getRequestProperties();
				for(String k:map.keySet()){
					List<String> vals = map.get(k);
					
					// the credentials of the Authorization header stay out of the log
					for(String v:vals){
						if(!"Authorization".equalsIgnoreCase(k)){
							Log.i("NET","\t"+k+": "+v);
						}
					}
				}
			}

			Log.i("NET","\tRequestMethod: " + con.getRequestMethod());
			
			con.connect();

			int status = con.getResponseCode();

			Log.i("NET", "request status: " + status);
			
			String resultString=null;
			
			
			// getResponseCode returns -1 when the reply is not valid HTTP; that case stores only
			// the code, with no message.
			if(status<0){
				retMap.put(BenURLRequest.NET_ERROR_CODE, String.valueOf(status));
			}
			else
			if(status != HttpURLConnection.HTTP_OK)
			{
				// Any status other than 200, even another 2xx code, is reported as an error;
				// getErrorStream can return null, so a fallback message fills NET_ERROR_MSG.
				InputStream error = con.getErrorStream();
				
				retMap.put(BenURLRequest.NET_ERROR_CODE, String.valueOf(status));
				if(error!=null){
					retMap.put(BenURLRequest.NET_ERROR_MSG, stringFromInputStream(error));
				}else{
					retMap.put(BenURLRequest.NET_ERROR_MSG, "error without error stream");
				}
				
			}
			else
			{
				InputStream is = con.getInputStream();
			
				Map<String, List<String>> map = con.getHeaderFields();
				for(String k:map.keySet()){
					List<String> vals = map.get(k);
					
					for(String v:vals){
						Log.i("NET","\t"+k+": "+v);
					}
				}
					
				String contentType = con.getHeaderField(NET_RESPONSE_CONTENT_TYPE);
				Log.i("NET", "ContentType: "+contentType);
				retMap.put(NET_RESPONSE_CONTENT_TYPE, contentType);
				
				// A missing Content-Type header stores null in the map and sends the body down the
				// text path.
				if(contentType != null && contentType.startsWith("image")){
					retMap.put(NET_RESPONSE_BYTES, byteArrayFromInputStream(is));
				}
				else{
					resultString=stringFromInputStream(is);
					retMap.put(NET_RESPONSE, resultString);
				}
				is.close();
			}

		} catch(UnknownHostException uke){
			Log.i("NET", "Uknown Host Exception. Device has no Internet");
			retMap.put(NET_ERROR_CODE, "504");
			retMap.put(NET_ERROR_MSG, "Unknown Host Exception. Device probably has no Internet");
		}
		catch (Exception e) {
			Log.w("NET", "Connection Error:",e);
			
			retMap.put(BenURLRequest.NET_ERROR_CODE, "504");
			retMap.put(BenURLRequest.NET_ERROR_MSG, "IOException: "+e.getLocalizedMessage());
		}
		
		return retMap;
	}
	
	private void checkParams(){
		//nothing yet 
	}
	
	/**
	 * Lines are joined without separators because readLine strips line endings, so a body of
	 * "a\nb" becomes "ab"; bytes are decoded with the platform default charset. On an IOException
	 * the text read so far is returned and the reader is left open.
	 */
	public static String stringFromInputStream(InputStream is) {
		
		BufferedReader rd = new BufferedReader(new InputStreamReader(is), 4096);
		String line;
		StringBuilder sb = new StringBuilder(); 
		try {
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}
			rd.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
	
	/**
	 * Copies the stream in 1024-byte chunks; if a read fails, the bytes gathered before the
	 * failure are returned and the error is only logged. The stream is not closed here.
	 */
	public static byte[] byteArrayFromInputStream(InputStream is){

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;

        byte[] buffer = new byte[bufferSize];

        // Read bytes from the input stream and store them in buffer

        int len = 0;
        try {
			while ((len = is.read(buffer)) != -1) {
			    byteBuffer.write(buffer, 0, len);
			}
		} catch (IOException e) {
			Log.e("NET", "Image request couldnt read bytes!", e);
		}
        
        return byteBuffer.toByteArray();
		
	}
	
	/**
	 * Always puts the shared token into the parameter map, replacing any caller value under
	 * "token", and appends the request name straight onto the base URL with no separator, so the
	 * base must already end where the name should begin.
	 */
	private String generateURLString(String urlString){
		if(requestParameters==null){
			//create a map to hold at least the token:
			requestParameters = new HashMap<String, String>(1);
		}
		
		requestParameters.put(BenURLRequest.NET_TOKEN_NAME, NET_TOKEN);
		
		if(requestName!=null){
			urlString = urlString.concat(requestName);
		}
		
		return BENNetworkUtil.appendURLParameters(urlString, requestParameters);
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRequestName() {
		return requestName;
	}

	public void setRequestName(String requestName) {
		this.requestName = requestName;
	}

	public HashMap<String, String> getRequestParameters() {
		return requestParameters;
	}

	/**
	 * The map is kept by reference, so the token entry that generateURLString adds shows up in the
	 * caller's map too.
	 */
	public void setRequestParameters(HashMap<String, String> requestParameters) {
		this.requestParameters = requestParameters;
	}

	public String getUrlString() {
		return urlString;
	}

	public void setUrlString(String urlString) {
		this.urlString = urlString;
	}

	public String getPayLoad() {
		return payLoad;
	}

	public void setPayLoad(String payLoad) {
		this.payLoad = payLoad;
	}

	public String getRequestMethod() {
		return requestMethod;
	}

	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	
}

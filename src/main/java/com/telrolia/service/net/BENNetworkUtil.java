/*
 * Static helpers for request URLs: random ids and URL-encoded query parameters.
 */
package com.telrolia.service.net;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

/**
 * Helpers for building request URLs.
 */
public class BENNetworkUtil {

	/**
	 * @return a new unique id on every call
	 */
	public static String createUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Appends the parameters URL-encoded as k=v pairs joined with '&', after '?' or, if the url
	 * already has a query, after '&'. Without parameters the url is returned unchanged.
	 */
	public static String appendURLParameters(String url, Map<String, String> params) {
		if (params == null || params.isEmpty()) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url);
		// Example: "/p?a=1" with b="x y" gives "/p?a=1&b=x+y", and "/p" would give "/p?b=x+y".
		char separator = url.indexOf('?') < 0 ? '?' : '&';
		try {
			for (Map.Entry<String, String> param : params.entrySet()) {
				sb.append(separator).append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=');
				// A null value yields "k=" with nothing after it; pairs follow the map's iteration
				// order.
				if (param.getValue() != null) {
					sb.append(URLEncoder.encode(param.getValue(), "UTF-8"));
				}
				separator = '&';
			}
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported on Java, so this is not expected to be reached.
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}

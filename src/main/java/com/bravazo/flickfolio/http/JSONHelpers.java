/*
 * Signs and sends GET requests to a REST API and returns the response body cut down to its
 * outermost JSON object. callJSON and callHTTP add OAuth 1.0 fields and an HMAC-SHA1 signature
 * through computeSignature, while callOldJSON appends an MD5 api_sig built by computeOldSignature.
 * All three end in getHTTPData, which makes the call on the shared HttpUtils client and turns
 * failures into UserException. The signing helpers write into the caller's TreeMap, so its sorted
 * key order fixes both the signed text and the query string, and the map is changed by each call.
 */
package com.bravazo.flickfolio.http;

import android.net.Uri;
import android.util.Base64;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.sharedlibrary.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLHandshakeException;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONHelpers {
	private static final int HTTP_STATUS_OK = 200;
	
	
	/**
	 * Keys are appended in the map's iteration order, and the signed text is the secret followed
	 * by each key and its decoded value, so callers pass a TreeMap to get sorted order; keys
	 * format=json and method=m give the secret plus formatjsonmethodm. The MD5 hex is lowercased
	 * before it is used as api_sig, and if MD5 is unavailable the URL is sent without a signature.
	 */
	public static JSONObject callOldJSON(String url, String method, Map<String,String> params) throws UserException {
		boolean first = true;
		String str = Constants.FLICKR_SECRET;
		for (String key : params.keySet()) {
			if (first) {
				url += "?" + key + "=" + params.get(key);
				first = false;
			}
			else
				url += "&" + key + "=" + params.get(key);
			str = str + key + Uri.decode(params.get(key));
		}
		try {
			String md5 = computeOldSignature(str).toLowerCase();
			url += "&api_sig=" + md5;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		if (Constants.DEBUG_HTTP)
			Bravazo.log("Making HTTP call with url: " + url);
		JSONObject json = null;
		try {
			 // A body that is not valid JSON is raised as a UserException carrying the error_json
			 // resource.
			 json = new JSONObject(getHTTPData(url));
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
		
		return json;
	}
	
	public static JSONObject callJSON(String url, TreeMap<String,String> params, String token, String tokenSecret) throws UserException {
		// The signature is computed before oauth_signature is put into the map, so it is left out
		// of the signed base text but still appears in the query; computeSignature also adds the
		// oauth_* fields to this same map.
		params.put("oauth_signature", Uri.encode(computeSignature(url, params, token, tokenSecret)));
		url += "?" + buildQueryParameters(params);
				
		if (Constants.DEBUG_HTTP)
			Bravazo.log("Making HTTP call with url: " + url);
		JSONObject json = null;
		try {
			 json = new JSONObject(getHTTPData(url));
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
		
		return json;
	}
	
	public static String callHTTP(String url, TreeMap<String,String> params, String token, String tokenSecret) throws UserException {
		// Signs the same way as callJSON but returns the body text without parsing it as JSON.
		params.put("oauth_signature", Uri.encode(computeSignature(url, params, token, tokenSecret)));
		url += "?" + buildQueryParameters(params);
				
		if (Constants.DEBUG_HTTP)
			Bravazo.log("Making HTTP call with url: " + url);
		return getHTTPData(url);
	}
	
	/**
	 * Joins entries as key=value with '&' in sorted key order and encodes nothing, so values must
	 * already be encoded; an empty map gives an empty string.
	 */
	public static String buildQueryParameters(TreeMap<String,String> params) {
		boolean first = true;
		String str = "";
		for (String key : params.keySet()) {
			if (first) {
				str = key + "=" + params.get(key);
				first = false;
			}
			else
				str += "&" + key + "=" + params.get(key);
		}
		return str;
	}
		
	public static String computeSignature(String url, TreeMap<String,String> params, String token, String tokenSecret) {
		return computeSignature(url, params, token, tokenSecret, false);
	}
	/**
	 * Builds the OAuth base text METHOD&enc(url)&enc(query), where the query includes the oauth_*
	 * fields added here. It signs that text with the key enc(secret)&enc(tokenSecret), and the
	 * part after '&' is empty when there is no token secret. Any failure is logged and null is
	 * returned.
	 */
	public static String computeSignature(String url, TreeMap<String,String> params, String token, String tokenSecret, boolean isPost) {
		String baseString = URLEncoder.encode(url) + "&";
		if (isPost)
			baseString = "POST&" + baseString;
		else
			baseString = "GET&" + baseString;
			
		try {
			if (token != null)
				params.put("oauth_token", Uri.encode(token));
			// The nonce joins the current milliseconds with a random int, which may carry a minus
			// sign; the timestamp is in whole seconds, so 12345 ms gives 12.
			params.put("oauth_nonce", String.valueOf(System.currentTimeMillis()) + String.valueOf(new Random().nextInt()));
			params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
			params.put("oauth_consumer_key", Constants.FLICKR_APIKEY);
			params.put("oauth_signature_method", "HMAC-SHA1");
			params.put("oauth_version", "1.0");
			String ours = baseString + URLEncoder.encode(buildQueryParameters(params), "UTF-8");
			if (tokenSecret == null)
				return computeSHA1(ours, URLEncoder.encode(Constants.FLICKR_SECRET, "UTF-8") + "&");
			else
				return computeSHA1(ours, URLEncoder.encode(Constants.FLICKR_SECRET, "UTF-8") + "&" + URLEncoder.encode(tokenSecret, "UTF-8"));
		} catch (Throwable t) {
			Bravazo.log("", t);
		}
		return null;
	}
	
	/**
	 * Returns uppercase hex, two characters per digest byte; the input is encoded with the
	 * platform default charset.
	 */
	public final static String computeOldSignature(String input)
	throws NoSuchAlgorithmException 
	{
	if (input == null)
	throw new IllegalArgumentException("Input cannot be null!");

	// MD5 hash of the input as uppercase hex
	StringBuffer hash = new StringBuffer();
	MessageDigest md5 = MessageDigest.getInstance("MD5");
	byte[] hashedBytes = md5.digest(input.getBytes());
	for (int i = 0; i < hashedBytes.length; i++) {
	int b = hashedBytes[i];
	// Maps a negative byte to its unsigned value: for -1, abs gives 1, minus 1 gives 0, and XOR
	// 0xFF gives 255, written FF; for -128 the result is 128.
	if (b < 0) {
		b = Math.abs(b) - 1;
		b = b ^ 0xFF;
	}
	hash.append(toHex(b >>> 4) + toHex(b & 0x0F));
	}
	
	return hash.toString();
	}	
	
	/**
	 * Returns the Base64 HMAC-SHA1 of data; trim removes the line break that Base64.DEFAULT
	 * appends.
	 */
	public static String computeSHA1(String data, String key) throws GeneralSecurityException, UnsupportedEncodingException {
        SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(signingKey);
        return Base64.encodeToString(mac.doFinal(data.getBytes("UTF-8")), Base64.DEFAULT).trim();
    }

    /**
     * Turns a value from 0 to 15 into one hex digit, with 10 to 15 becoming A to F.
     */
    private final static String toHex(int i) 
	{
	if (i < 10)
	return new StringBuffer().append((char)('0'+i)).toString();
	else
	return new StringBuffer().append((char)('A'+(i-10))).toString();
	}	
	
	/**
	 * Fetches the URL with a GET, since no method is set on the builder, and reads the whole body
	 * into memory in 512-byte chunks.
	 */
	public static String getHTTPData(String locator) throws UserException {
		ByteArrayOutputStream out = null;
		Response response = null;
		try {
			URL urlObj = new URL(locator);
			Request req = new Request.Builder()
					.url(urlObj)
					.header("Content-Type", "text/plain; charset=UTF-8")
					.build();
			response = HttpUtils.client.newCall(req).execute();
			String respmessage = response.message();
			if (Constants.DEBUG_HTTP)
				Bravazo.log("HTTP call status: " + respmessage + " for url: " + locator);
			if (!response.isSuccessful()) {
				// This UserException carries the status code, but it is thrown inside the try, so
				// the Throwable handler below catches it and rethrows it as the cause of a new
				// error_json UserException.
				throw new UserException(response.code(), R.string.error_json, null);
			}
			InputStream is = response.body().byteStream();
			if (is != null) {
				out = new ByteArrayOutputStream();
				int read = 0;
				byte[] buffer = new byte[512];
				while ((read = is.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
				is.close();
			}
		} catch (SSLHandshakeException e) {
			// A TLS handshake failure gets its own message resource instead of the generic JSON
			// error.
			throw new UserException(com.bravazo.sharedlibrary.R.string.device_time_maybe, e);
		} catch (java.lang.IllegalStateException e) {
			Bravazo.log("IllegalStateException", e);
			throw new UserException(R.string.error_json, e);
		} catch (Throwable t) {
			Bravazo.log("Throwable", t);
			throw new UserException(R.string.error_json,t);
		} finally {
			// The body is closed on every path; a failure while closing is only logged.
			try {
				if (response != null && response.body() != null)
					response.body().close();
			} catch (Throwable t) {
				Bravazo.log("Alex -", t);
			}
		}
		if (Constants.DEBUG_HTTP)
			try { Bravazo.log("HTTP response data: " + new String(out.toByteArray(), "UTF-8")); } catch (Throwable t) {t.printStackTrace();}
		try {
			String str = new String(out.toByteArray(), "UTF-8");
			// Keeps the text from the first '{' to the last '}', so x{"a":1}y returns {"a":1}; if
			// either brace is missing the whole text is returned.
			int beginJSON = str.indexOf('{');
			int endJSON = str.lastIndexOf('}');
			if (beginJSON != -1 && endJSON != -1)
				return str.substring(beginJSON, endJSON + 1);
			else
				return str;
		} catch (Throwable t) {
			Bravazo.log("t", t);
			// This fallback decodes with the platform default charset instead of UTF-8.
			String str = new String(out.toByteArray());
			int beginJSON = str.indexOf('{');
			int endJSON = str.lastIndexOf('}');
			return str.substring(beginJSON, endJSON + 1);
		}
	}
}

/*
 * Wraps the login and user lookup calls of the app's REST API: getting OAuth request and access
 * tokens, converting a stored old-style session token into an OAuth token pair, and finding the
 * signed-in owner id and user names. Requests go through JSONHelpers, with parameter values
 * encoded here before signing. Results are cached on the Bravazo object, in one gzip file per
 * user, or in the accounts file, and processError turns API error codes into exceptions.
 */
package com.bravazo.flickfolio.operations;

import com.bravazo.flickfolio.http.ServiceHost;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.bravazo.flickfolio.Application;
import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.SDKHelper;
import com.bravazo.flickfolio.exceptions.InvalidLoginException;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.http.JSONHelpers;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.flickfolio.storage.AccountFile;
import com.bravazo.sharedlibrary.Analytics;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SnapBasicOperations {
	
	public static String getURL() {
		return ServiceHost.of("https://api.flickr.com/services/rest/");
	}

	/**
	 * Always returns false and makes no network call.
	 */
	public static boolean ping() {
		return false;
	}
	
	/**
	 * Synchronized so that two conversions cannot rewrite the accounts file at the same time.
	 * Accounts without a session token are skipped. The returned access_token pair is stored on
	 * the matching account in the file and on the passed account, then the whole list is written
	 * back; file errors are logged and not rethrown.
	 */
	public static synchronized void convert(Context context, Account account) throws UserException {
		if (account.getSessionToken() == null)
			return;
		JSONObject json;
		try {
			TreeMap<String,String> params = new TreeMap<String,String>();
			params.put("api_key", Uri.encode(Constants.FLICKR_APIKEY));
			params.put("auth_token", Uri.encode(account.getSessionToken()));
			params.put("format", Uri.encode("json"));
			String method = "flickr.auth.oauth.getAccessToken";
			params.put("method", Uri.encode(method));
			params.put("nojsoncallback", "1");
			json = JSONHelpers.callOldJSON(getURL(), method, params);
			Analytics.logGoogleEvent("api_getaccesstoken");
			// A stat other than ok is only logged; the missing auth object then makes
			// getJSONObject throw, which ends as an error_login_expired UserException.
			if ("ok".equals(json.getString("stat"))) {
			}
			else {
				Bravazo.log("setGeo Error code= " + json.getInt("code"));
			}
			JSONObject JSONtoken = json.getJSONObject("auth").getJSONObject("access_token");
			String token = JSONtoken.getString("oauth_token");
			String tokenSecret = JSONtoken.getString("oauth_token_secret");
			
	        FileInputStream fis;
	        List<Account> accounts = null;
			try {
				fis = SDKHelper.openFileInput(context, AccountFile.FILENAME);
				accounts = AccountFile.read(fis);
				
				// compareTo returning 0 picks the stored copy of this account; if none matches,
				// the file is rewritten unchanged and the passed account keeps its old tokens.
				for (Account account1 : accounts)
					if (account1.compareTo(account) == 0) {
						account1.setOToken(token, tokenSecret);
						account.setOToken(token, tokenSecret);
						break;
					}
				
				AccountFile.write(SDKHelper.openFileOutput(context, AccountFile.FILENAME, Context.MODE_PRIVATE), accounts);
			}
			catch (FileNotFoundException e) {
				Bravazo.log("Account file " + AccountFile.FILENAME + " was not found.");
			} catch (Throwable t) {
				Bravazo.log("Error opening account file '" + AccountFile.FILENAME + "'", t);
			}
		} catch (JSONException e1) {
			throw new UserException(R.string.error_login_expired);
		}
		
	}
	
	/**
	 * The older flag chooses which callback address is sent. With no token and no secret, the
	 * signing key is the app secret followed by '&'. The raw response text is returned for the
	 * caller to parse.
	 */
	public static synchronized String getRequestToken(boolean older) throws UserException {
		TreeMap<String,String> params = new TreeMap<String,String>();
		if (older)
			params.put("oauth_callback", Uri.encode("https://www.photoapp.example/oauth-callback"));
		else
			params.put("oauth_callback", Uri.encode("flickfolio://oauth"));
		return JSONHelpers.callHTTP(ServiceHost.of("https://www.flickr.com/services/oauth/request_token"), params, null, null);
	}
	
	/**
	 * Signs with the request token and its secret, sends the verifier, and returns the raw
	 * response text.
	 */
	public static synchronized String getAccessToken(String oauthToken, String oauthVerifier, String oauthTokenSecret) throws UserException {
		TreeMap<String,String> params = new TreeMap<String,String>();
		params.put("oauth_verifier", Uri.encode(oauthVerifier));
		return JSONHelpers.callHTTP(ServiceHost.of("https://www.flickr.com/services/oauth/access_token"), params, oauthToken, oauthTokenSecret);
	}
	
	/**
	 * Returns the owner id cached on bravazo when it is not empty; otherwise it asks the API and
	 * caches the returned nsid. Returns null when stat is not ok or the reply lacks the expected
	 * fields.
	 */
	public static String getOwner(Context context, Bravazo bravazo, String token, String tokenSecret) throws UserException {
		if (bravazo.getOwner() != null && !bravazo.getOwner().equals(""))
			return bravazo.getOwner();
		TreeMap<String,String> params = new TreeMap<String,String>();
		params.put("api_key", Uri.encode(Constants.FLICKR_APIKEY));
		params.put("format", Uri.encode("json"));
		String method = "flickr.urls.getUserProfile";
		params.put("method", Uri.encode(method));

		Analytics.logGoogleEvent("api_userprofile");
		// A copy is passed because callJSON adds the oauth fields and the signature to the map it
		// receives.
		JSONObject json = JSONHelpers.callJSON(getURL(), new TreeMap<String,String>(params), token, tokenSecret);
		try {
			if (Constants.DEBUG_HTTP)
				Bravazo.log("JSON: " + json.toString(3));
			if ("ok".equals(json.getString("stat"))) {
			}
			else 
				return null;
			JSONObject userJSON = json.getJSONObject("user");
			String ownerID = userJSON.getString("nsid");
			bravazo.setOwner(ownerID);
			return ownerID;
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
		}
		return null;
	}
	
	/**
	 * Looks for the name first in a per-user cache file, named '.' plus the user id, inside a
	 * .NAMES directory under the data directory and stored gzip-compressed. On a miss it calls the
	 * API and writes the name to that file. A corrupt or unreadable cache file is deleted and the
	 * name is fetched again.
	 */
	public static String getUserName(Context context, String token, String tokenSecret, String userID) throws UserException {
		PreferenceManager.getDefaultSharedPreferences(context);
		String rootDirectory = SDKHelper.getDataDirectoryProperty(context);
		File userImages = new File(rootDirectory + SDKHelper.getStorageLocation(context) + ".NAMES");
		userImages.mkdirs();
		File uidFile = new File(userImages, "." + userID);
		String contents = null;
		if (uidFile.exists()) {
			try {
				FileInputStream fis;
				GZIPInputStream gzipis;
				BufferedInputStream bis;
				ByteArrayOutputStream baos;
				BufferedOutputStream bos;
				
				
				// Decompresses the whole file into memory; the text is decoded with the platform
				// default charset, matching the getBytes call used when writing.
				fis = new FileInputStream(uidFile);
				gzipis = new GZIPInputStream(fis);
				bis = new BufferedInputStream(gzipis, 8192);
				byte[] buffer = new byte[1024];
				int result;
				baos = new ByteArrayOutputStream();
				bos = new BufferedOutputStream(baos, 8192);
				while ((result = bis.read(buffer)) != -1)
					bos.write(buffer, 0, result);
				bos.flush();

				contents = baos.toString();
				try {
			        bis.close();
			        fis.close();
			        gzipis.close();
			        bos.close();
			        baos.close();
				} catch (FileNotFoundException e) {
					
				}
			} catch (FileNotFoundException e) {
				// cached name file vanished; fetch it again below
			} catch (Throwable t) {
				// Deleting the file lets the fetch below replace it with a fresh copy.
				uidFile.delete();
			}
		}
		if (contents != null)
			return contents;
		TreeMap<String,String> params = new TreeMap<String,String>();
		params.put("api_key", Uri.encode(Constants.FLICKR_APIKEY));
		params.put("format", Uri.encode("json"));
		params.put("user_id", userID);
		String method = "flickr.people.getInfo";
		params.put("method", Uri.encode(method));

		Analytics.logGoogleEvent("api_userinfo");
		JSONObject json = JSONHelpers.callJSON(getURL(), new TreeMap<String,String>(params), token, tokenSecret);
		try {
			Bravazo.log("JSON: " + json.toString(3));
			if ("ok".equals(json.getString("stat"))) {
			}
			else 
				return null;
			JSONObject userJSON = json.getJSONObject("person");
			// The name sits under person.username._content; a missing field lands in the
			// JSONException handler, which leads to null.
			String userName = userJSON.getJSONObject("username").getString("_content");
			try {
				// A failed cache write is only logged, so the fetched name is still returned.
				FileOutputStream fos = new FileOutputStream(uidFile);
				GZIPOutputStream dos = new GZIPOutputStream(fos);
                BufferedOutputStream bos = new BufferedOutputStream(dos, 8192);
                bos.write(userName.getBytes());
				bos.flush();
				dos.flush();
				fos.flush();
				bos.close();
				dos.close();
				fos.close();
			} catch (FileNotFoundException e) {
				Bravazo.log("FileNotFound while writing images file?", e);
			} catch (Throwable t) {
				Bravazo.log("Problem while writing images file?", t);
			}
			return userName;
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
		}
		return null;
	}
	
	/**
	 * Every branch throws, so a call never returns normally; codes not listed map to
	 * error_unexpected.
	 */
	public static void processError(int code) throws UserException {
		switch (code) {
			case 1:
				// Code 1 also sets invalid_grant to true in the default preferences before
				// throwing, but only when the application instance exists.
				if (Application.sInstance != null) {
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Application.sInstance.getApplicationContext());
					SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("invalid_grant", true);
					editor.apply();
				}
				throw new InvalidLoginException();	
			case 98:
				throw new UserException(R.string.error_login_expired);	
			case 99:
				throw new UserException(com.bravazo.sharedlibrary.R.string.error_flickr_no_write);	
			case 100:
				throw new UserException(R.string.error_json);	
			case 105:
				throw new UserException(R.string.error_serviceunavailable);	
			default:
				throw new UserException(R.string.error_unexpected);	
		}
	}

	public static void logout(String token) throws UserException {
	}
}

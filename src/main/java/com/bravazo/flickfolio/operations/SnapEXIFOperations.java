/*
 * Fetches a photo's EXIF tags from Flickr and folds them into a SnapEXIF. getEXIF sends the signed
 * request and returns the reply's photo object, mapping codes 1 and 2 to their own messages and
 * other failures to processError. fromJSON then walks that object's exif array once, picks a value
 * for each tag and stores it in the field that the tag name selects. Unknown tags are ignored, and
 * a JSON shape error in either step surfaces as error_json.
 */
package com.bravazo.flickfolio.operations;

import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.R;
import com.bravazo.flickfolio.data.SnapEXIF;
import com.bravazo.flickfolio.exceptions.UserException;
import com.bravazo.flickfolio.http.JSONHelpers;
import com.bravazo.sharedlibrary.Analytics;

import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flickr REST call for a photo's EXIF data, and its conversion to SnapEXIF.
 */
public class SnapEXIFOperations extends SnapBasicOperations {

	/**
	 * Returns the "photo" object of flickr.photos.getExif. Code 1 surfaces as error_nophoto and
	 * code 2 (the owner hides EXIF) as error_noexif.
	 */
	public static JSONObject getEXIF(String oauthToken, String oauthSecret, String photoId) throws UserException {
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put("api_key", SnapAlbumOperations.encode(Constants.FLICKR_APIKEY));
		params.put("format", SnapAlbumOperations.encode("json"));
		params.put("photo_id", SnapAlbumOperations.encode(photoId));
		params.put("method", SnapAlbumOperations.encode("flickr.photos.getExif"));

		Analytics.logGoogleEvent("api_getexif");

		JSONObject json = JSONHelpers.callJSON(getURL(), new TreeMap<String, String>(params), oauthToken, oauthSecret);
		try {
			if (!"ok".equals(json.getString("stat"))) {
				Bravazo.log("getEXIF error: " + json.toString(3));
				int code = json.getInt("code");
				if (code == 1)
					throw new UserException(R.string.error_nophoto);
				else if (code == 2)
					throw new UserException(R.string.error_noexif);
				processError(code);
			}
			// Only the photo object is passed on; stat and the other top-level keys are dropped.
			return json.getJSONObject("photo");
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}

	/**
	 * Each tag's cleaned text is used when the service sends one, else its raw value. Tags the
	 * photo lacks leave their fields null. The ICC profile is the profile's description.
	 */
	public static SnapEXIF fromJSON(JSONObject photo) throws UserException {
		try {
			SnapEXIF exif = new SnapEXIF();
			// A photo object with no exif array returns the new SnapEXIF at once, with none of its
			// fields set.
			JSONArray tags = photo.optJSONArray("exif");
			if (tags == null)
				return exif;
			for (int idx = 0; idx < tags.length(); idx++) {
				JSONObject tag = tags.getJSONObject(idx);
				// An entry without a tag key gets an empty name, matches no branch below, and so
				// changes nothing.
				String name = tag.optString("tag");
				String value = null;
				// optString with a null fallback lets a clean object that lacks _content fall
				// through to raw instead of yielding an empty string.
				if (tag.optJSONObject("clean") != null)
					value = tag.getJSONObject("clean").optString("_content", null);
				if (value == null && tag.optJSONObject("raw") != null)
					value = tag.getJSONObject("raw").optString("_content", null);
				// A tag with neither value never overwrites a field that an earlier tag has
				// already set.
				if (value == null)
					continue;
				// Several names share one field, and when both are present the later one in the
				// array wins: ImageWidth 4000 followed by ExifImageWidth 3000 leaves m_width at
				// 3000. Values are kept as the strings sent.
				if ("DateTimeOriginal".equals(name))
					exif.m_dateTimeOriginal = value;
				else if ("FileSize".equals(name))
					exif.m_fileSize = value;
				else if ("ColorSpace".equals(name))
					exif.m_colorSpace = value;
				else if ("ImageWidth".equals(name) || "ExifImageWidth".equals(name))
					exif.m_width = value;
				else if ("ImageHeight".equals(name) || "ExifImageHeight".equals(name))
					exif.m_height = value;
				else if ("FNumber".equals(name))
					exif.m_aperture = value;
				else if ("ExposureCompensation".equals(name) || "ExposureBiasValue".equals(name))
					exif.m_exposureBiasValue = value;
				else if ("ExposureMode".equals(name))
					exif.m_exposureMode = value;
				else if ("ExposureProgram".equals(name))
					exif.m_program = value;
				else if ("ExposureTime".equals(name))
					exif.m_exposureTime = value;
				else if ("HyperfocalDistance".equals(name))
					exif.m_hyperfocal = value;
				else if ("ProfileDescription".equals(name))
					exif.m_iccprofile = value;
				else if ("Flash".equals(name))
					exif.m_flash = value;
				else if ("FocalLength".equals(name))
					exif.m_focalLength = value;
				else if ("ISO".equals(name))
					exif.m_ISO = value;
				else if ("Make".equals(name))
					exif.m_make = value;
				else if ("MeteringMode".equals(name))
					exif.m_metering = value;
				else if ("Model".equals(name))
					exif.m_model = value;
				else if ("Sharpness".equals(name))
					exif.m_sharpness = value;
				else if ("Saturation".equals(name))
					exif.m_saturation = value;
				else if ("Software".equals(name))
					exif.m_software = value;
				else if ("WhiteBalance".equals(name))
					exif.m_whiteBalance = value;
			}
			return exif;
		} catch (JSONException e) {
			Bravazo.log("JSONException", e);
			throw new UserException(R.string.error_json, e);
		}
	}
}

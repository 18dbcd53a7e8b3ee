/*
 * Reads photo metadata from an image stream with the metadata-extractor library, stores it through
 * DatabaseManager, and copies it into an image property map. writePhotoMetadata parses a
 * size-capped prefix of the stream and takes each field from XMP, EXIF or IPTC in a fixed
 * preference order. readPhotoMetadata returns the stored row with its coordinates re-normalized,
 * and mergeMetadata sets only the non-null fields on the map. Write, read and delete all key rows
 * by PhotoUtils.conformPhotoDatabaseId, so one image map resolves to one row. The private helpers
 * turn failed library reads into null or empty results, so a bad tag leaves its field empty
 * instead of aborting the parse.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.preference.PreferenceManager
import com.adobe.internal.xmp.XMPDateTime
import com.adobe.internal.xmp.XMPMeta
import com.adobe.internal.xmp.options.IteratorOptions
import com.adobe.internal.xmp.properties.XMPPropertyInfo
import com.drew.imaging.ImageMetadataReader
import com.drew.lang.GeoLocation
import com.drew.lang.Rational
import com.drew.metadata.exif.ExifIFD0Directory
import com.drew.metadata.exif.ExifSubIFDDirectory
import com.drew.metadata.exif.GpsDirectory
import com.drew.metadata.iptc.IptcDirectory
import com.drew.metadata.jpeg.JpegDirectory
import com.drew.metadata.xmp.XmpDirectory
import com.bravazo.sharedlibrary.database.DatabaseManager
import com.bravazo.sharedlibrary.database.PhotoMetadata
import java.io.InputStream
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt

class MetaUtils {

	companion object {
		@JvmStatic
		fun metadataSettingEnabled(context: Context): Boolean {
			// The remote flag gates everything: when it is off, the result is false whatever the
			// preferences say.
			if (RemoteConfig.bool("metadata_settings_enabled")) {
				val sp = PreferenceManager.getDefaultSharedPreferences(context)
				// In the build flavor checked by SharedConstants, the imported_metadata preference
				// must also be on, or the slideshow toggles below are ignored.
				if (SharedConstants.isPixfolio() && !sp.getBoolean("imported_metadata", false)) {
					return false
				}
				// Returns true as soon as any one slideshow metadata toggle is on, so the order of
				// these checks does not change the result.
				if (sp.getBoolean("slideshowMetaTitle", false)) {
					return true
				}
				if (sp.getBoolean("slideshowMetaDescription", false)) {
					return true
				}
				if (sp.getBoolean("slideshowMetaLocation", false)) {
					return true
				}
				if (sp.getBoolean("slideshowMetaTags", false)) {
					return true
				}
				if (sp.getBoolean("slideshowMetaCamera", false)) {
					return true
				}
				if (sp.getBoolean("slideshowMetaLens", false)) {
					return true
				}
				if (sp.getBoolean("slideshowMetaISOCombined", false)) {
					return true
				}
				if (sp.getBoolean("slideshowMetaDateTaken", false)) {
					return true
				}
				if (sp.getBoolean("slideshowMetaTimeTaken", false)) {
					return true
				}
				if (sp.getBoolean("slideshowMetaCopyright", false)) {
					return true
				}
			}
			return false;
		}

		@JvmStatic
		fun supportsMetadata(image: HashMap<String, Any?>): Boolean {
			val type = PhotoUtils.getType(image)
			// Only these four source types qualify, and any other type returns false before the
			// name is examined.
			if (type == PhotoUtils.TYPE_NETWORK || type == PhotoUtils.TYPE_LOCAL || type == PhotoUtils.TYPE_SERVICE || type == PhotoUtils.TYPE_IMPORTED) {
				if (PhotoUtils.isVideo(image))
					return false
				// A missing name becomes empty, which passes the extension checks, so such an
				// image counts as supported. Lowercasing with Locale.US lets "PHOTO.PNG" match
				// ".png".
				val name = ((image[PhotoUtils.PROP_NAME] as? String) ?: "").lowercase(Locale.US)
				if (name.endsWith(".gif") || name.endsWith(".png") || name.endsWith(".bmp"))
					return false
				return true
			}
			return false
		}

		@JvmStatic
		fun deletePhotoMetadata(context: Context, image: HashMap<String, Any?>) {
			// Uses the same id derivation as write and read, so this drops the row that
			// writePhotoMetadata created for this map.
			val photoId = PhotoUtils.conformPhotoDatabaseId(context, image)
			DatabaseManager.getInstance(context.applicationContext).dropMetadata(photoId)
		}

		@JvmStatic
		fun readPhotoMetadata(context: Context, image: HashMap<String, Any?>): PhotoMetadata? {
			val photoId = PhotoUtils.conformPhotoDatabaseId(context, image)
			val metadata = DatabaseManager.getInstance(context.applicationContext).readMetadata(photoId)
			// Every read passes the stored coordinates through normalizeMetadataLocation. A
			// missing row stays null.
			return metadata?.let { normalizeMetadataLocation(it) }
		}

		@JvmStatic
		fun writePhotoMetadata(context: Context, image: HashMap<String, Any?>, istream: InputStream?): PhotoMetadata? {
			// With no stream, nothing is parsed or written to the database.
			if (istream == null)
				return null

			try {
				val loc = Locale.getDefault()
				// The remote value is multiplied by 1024, so 256 gives a 262,144-byte read window.
				val maxSize = RemoteConfig.number("metadata_read_size") * 1024

				var readSize = maxSize.toLong()
				// isLocalType is checked first and gets a fixed 10 MiB window. Otherwise isLocal
				// images get four times the remote size (256 → 1,048,576 bytes), and all others
				// keep maxSize.
				if (PhotoUtils.isLocalType(image)) {
					readSize = 10L * 1024 * 1024
				} else if (PhotoUtils.isLocal(image)) {
					readSize = maxSize * 4L
				}

				// Only the first readSize bytes reach the parser, so metadata stored past that
				// point is not seen. use closes the wrapper whether parsing ends normally or
				// throws.
				val metadata = LimitedInputStream(istream, readSize).use { sized ->
					ImageMetadataReader.readMetadata(sized)
				}

				// EXIF dirs
				val ifd0: ExifIFD0Directory? = metadata.getFirstDirectoryOfType(ExifIFD0Directory::class.java)
				val sub: ExifSubIFDDirectory? = metadata.getFirstDirectoryOfType(ExifSubIFDDirectory::class.java)

				// IPTC + XMP
				val iptc: IptcDirectory? = metadata.getFirstDirectoryOfType(IptcDirectory::class.java)
					val xmpDir: XmpDirectory? = metadata.getFirstDirectoryOfType(XmpDirectory::class.java)
					// When the file has no XMP, xmpMeta is null and every xmp helper below returns
					// null or an empty list, so those sources simply drop out of each fallback
					// chain.
					val xmpMeta = xmpDir?.getXMPMeta()

				// GPS + JPEG
				val gps: GpsDirectory? = metadata.getFirstDirectoryOfType(GpsDirectory::class.java)
				val jpg: JpegDirectory? = metadata.getFirstDirectoryOfType(JpegDirectory::class.java)

				// ===== Prefer XMP, then EXIF/IPTC =====

				// Title
				val title = firstNonBlank(
					xmpAltText(xmpMeta, "http://purl.org/dc/elements/1.1/", "title", loc),
					xmpGet(xmpMeta, "http://ns.adobe.com/photoshop/1.0/", "Headline"),
					iptc?.getString(IptcDirectory.TAG_HEADLINE)
				)

				// Description
				val description = firstNonBlank(
					xmpAltText(xmpMeta, "http://purl.org/dc/elements/1.1/", "description", loc),
					xmpGet(xmpMeta, "http://ns.adobe.com/photoshop/1.0/", "Caption"),
					iptc?.getString(IptcDirectory.TAG_CAPTION),
					ifd0?.getString(ExifIFD0Directory.TAG_IMAGE_DESCRIPTION)
				)

				// Copyright
				val copyright = firstNonBlank(
					xmpGet(xmpMeta, "http://ns.adobe.com/photoshop/1.0/", "Copyright"),
					ifd0?.getString(ExifIFD0Directory.TAG_COPYRIGHT),
					iptc?.getString(IptcDirectory.TAG_COPYRIGHT_NOTICE)
				)

				// User comment. Prefer XMP; then EXIF.
				val userComment = firstNonBlank(
					xmpGet(xmpMeta, "http://ns.adobe.com/exif/1.0/", "UserComment"),
					sub?.getString(ExifSubIFDDirectory.TAG_USER_COMMENT),
					sub?.getDescriptionSafe(ExifSubIFDDirectory.TAG_USER_COMMENT)
				)

				// Tags: XMP dc:subject + XMP lr:hierarchicalSubject + IPTC 537
				val tagsSet = LinkedHashSet<String>()
				// All tag sources feed one LinkedHashSet, so duplicates collapse and first-seen
				// order is kept: dc:subject, then the hierarchy parts, then IPTC keywords.
				tagsSet.addAll(xmpBag(xmpMeta, "http://purl.org/dc/elements/1.1/", "subject"))
				// Each hierarchical subject is split on " > ", " | " and ">", then trimmed. For
				// example, "Places > Europe > Rome" yields the three separate tags Places, Europe
				// and Rome.
				tagsSet.addAll(
					xmpBag(xmpMeta, "http://ns.adobe.com/lightroom/1.0/", "hierarchicalSubject")
						.flatMap { it.split(" > ", " | ", ">").map(String::trim) }
						.filter { it.isNotEmpty() }
				)
				tagsSet.addAll(iptcStringArraySafe(iptc, IptcDirectory.TAG_KEYWORDS).filter { it.isNotBlank() })
				// tags is never null. With no source it is an empty list.
				val tags = tagsSet.toList()

				// Date-taken: EXIF wall time → XMP DateTimeOriginal → XAP CreateDate → IPTC
				val dateTaken: Date? = sub?.getWallTimeDateOriginal()
					?: xmpDate(xmpMeta, "http://ns.adobe.com/exif/1.0/", "DateTimeOriginal")
					?: xmpDate(xmpMeta, "http://ns.adobe.com/xap/1.0/", "CreateDate")
					?: iptc?.getDate(IptcDirectory.TAG_DATE_CREATED)

				// Camera/lens display
				val camMake = ifd0?.getString(ExifIFD0Directory.TAG_MAKE)
				// The raw make and model are stored as read. Only the labels built below are
				// unquoted.
				val camModel = ifd0?.getString(ExifIFD0Directory.TAG_MODEL)
				val lensModel = firstNonBlank(
					sub?.getString(ExifSubIFDDirectory.TAG_LENS_MODEL),
					xmpGet(xmpMeta, "http://ns.adobe.com/exif/1.0/aux/", "Lens")
				)

				// Build cameraLabel (human)
				val cameraLabel: String? = run {
					// Example: make "Acme" with model "X100" gives "Acme X100". Model "Acme X100"
					// already starts with the make, so it stays "Acme X100".
					val cm = camModel?.unquote()
					var cmake = camMake?.unquote()
					if (cmake != null && cm != null) {
						if (cm.startsWith(cmake)
							|| cmake == "Apple" || cmake == "Google"
							|| cmake.startsWith("NIKON") || cmake.startsWith("PENTAX") || cmake.startsWith("RICOH ")
						) {
							// For these maker strings, the model alone becomes the label.
							cmake = cm // model already includes maker-ish name
						} else {
							// This maker string is passed through titleCaseSmart before it is
							// prefixed.
							if (cmake == "samsung") cmake = cmake.titleCaseSmart()
							cmake = "$cmake $cm"
						}
					}
					// If the make is null, the label is null even when a model exists. If only the
					// model is null, the label is the make alone.
					cmake
				}

				// Build lensLabel (human)
				val lensLabel: String? = run {
					var ln = lensModel?.unquote()
					if (ln != null) {
						val lmake = sub?.getString(ExifSubIFDDirectory.TAG_LENS_MAKE)
						// The lens make is prefixed unless the lens name already starts with it or
						// it equals the raw camera make, which is not unquoted.
						if (lmake != null && !ln.startsWith(lmake) && lmake != camMake) {
							ln = "$lmake $ln"
						}
						// Strips the camera label plus one separator character. With label "Acme
						// X100", the lens "Acme X100 back camera" becomes "back camera". The
						// length test keeps at least one character.
						if (cameraLabel != null && ln.startsWith(cameraLabel) && ln.length > cameraLabel.length + 1) {
							ln = ln.substring(cameraLabel.length + 1)
						}
					}
					ln
				}

				// Numeric-ish attributes
				val fNumber = sub?.getRational(ExifSubIFDDirectory.TAG_FNUMBER)?.toDouble()
				// Kept as a Rational so formatShutter can fall back to its exact fraction when the
				// value is not positive.
				val exposure = sub?.getRational(ExifSubIFDDirectory.TAG_EXPOSURE_TIME)
				// ISO speed tag (34867) first, then ISO equivalent
				val iso = sub?.getIntegerSafe(34867)
					?: sub?.getIntegerSafe(ExifSubIFDDirectory.TAG_ISO_EQUIVALENT)
					?: xmpGet(xmpMeta, "http://ns.adobe.com/exif/1.0/", "ISOSpeedRatings")?.toIntOrNull()
				val focal = sub?.getRational(ExifSubIFDDirectory.TAG_FOCAL_LENGTH)?.toDouble()
				val focal35 = sub?.getIntegerSafe(ExifSubIFDDirectory.TAG_35MM_FILM_EQUIV_FOCAL_LENGTH)
				val expComp = sub?.getRational(ExifSubIFDDirectory.TAG_EXPOSURE_BIAS)?.toDouble()
				// Only the lowest bit decides flashFired: 25 (0x19) gives true, 16 (0x10) gives
				// false. A missing tag leaves it null.
				val flashFired = sub?.getIntegerSafe(ExifSubIFDDirectory.TAG_FLASH)?.let { (it and 0x1) == 0x1 }
				// These three are the library's human-readable descriptions, not raw codes.
				val exposureMode = sub?.getDescriptionSafe(ExifSubIFDDirectory.TAG_EXPOSURE_PROGRAM)
				val metering = sub?.getDescriptionSafe(ExifSubIFDDirectory.TAG_METERING_MODE)
				val whiteBalance = sub?.getDescriptionSafe(ExifSubIFDDirectory.TAG_WHITE_BALANCE)

				// Photo size (JPEG dims, else EXIF pixel dims)
				val width = jpg?.imageWidth ?: (sub?.getIntegerSafe(ExifSubIFDDirectory.TAG_EXIF_IMAGE_WIDTH))
				// JPEG dimensions win whenever a JpegDirectory exists. The EXIF pixel sizes are
				// used only without one.
				val height = jpg?.imageHeight ?: (sub?.getIntegerSafe(ExifSubIFDDirectory.TAG_EXIF_IMAGE_HEIGHT))

				// Geolocation
				val geo: GeoLocation? = gps?.geoLocation
				// Without GPS, null coordinates go in and location stays null, so latitude and
				// longitude are stored as null.
				val location = LocationUtils.normalizeLocation(geo?.latitude, geo?.longitude)
				// Rating / label
				val rating = xmpGet(xmpMeta, "http://ns.adobe.com/xap/1.0/", "Rating")?.toIntOrNull()
				// A non-integer rating such as "3.5" fails toIntOrNull and becomes null.
				val ratingLabel = xmpGet(xmpMeta, "http://ns.adobe.com/xap/1.0/", "Label")

				val photoId = PhotoUtils.conformPhotoDatabaseId(context, image)
				val md = PhotoMetadata(
					photoId,
					title?.unquote(),
					description?.unquote(),
					tags,
					dateTaken,
					camMake, camModel,
					lensLabel,
					cameraLabel,
					copyright?.unquote(),
					userComment,
					fNumber?.let { "f/${it.smartFormat(1)}" },
					exposure?.let { formatShutter(it) },
					iso,
					focal,
					focal35,
					expComp,
					flashFired,
					exposureMode, metering, whiteBalance,
					width, height,
					location?.latitude, location?.longitude,
					null,
					rating,
					ratingLabel
				)

				// The row is written before returning. If the write throws, the catch below logs
				// it and the caller gets null.
				DatabaseManager.getInstance(context.applicationContext).writeMetadata(md)
				return md
			} catch (e:Throwable) {
				// Catches every Throwable, including parse errors from the library, so a bad file
				// yields null instead of an exception.
				Logger.log(e)
			}

			return null;
		}

		@JvmStatic
		fun mergeMetadata(context: Context, metadata: PhotoMetadata, image: HashMap<String, Any?>)
		{
			// Each field overwrites its map entry only when non-null, so values already in the map
			// survive gaps in the metadata.
			if (metadata.title != null)
				image[PhotoUtils.PROP_EXIF_TITLE] = metadata.title
			if (metadata.description != null)
				image[PhotoUtils.PROP_EXIF_DESC] = metadata.description
			if (metadata.tags != null)
				image[PhotoUtils.PROP_TAGS] = metadata.tags
			// Both date keys get epoch milliseconds. Times at or before the epoch are skipped.
			if (metadata.dateTaken != null && metadata.dateTaken.time > 0) {
				image[PhotoUtils.PROP_DATE_TAKEN] = metadata.dateTaken.time
				image[PhotoUtils.PROP_DATE_TAKEN_EXIF] = metadata.dateTaken.time
			}
			if (metadata.cameraLabel != null)
				image[PhotoUtils.PROP_CAMERA] = metadata.cameraLabel
			if (metadata.lensModel != null)
				image[PhotoUtils.PROP_LENS] = metadata.lensModel
			if (metadata.fNumberLabel != null)
				image[PhotoUtils.PROP_APERTURE] = metadata.fNumberLabel
			if (metadata.iso != null)
				// ISO is stored as a string, e.g. 400 → "400".
				image[PhotoUtils.PROP_ISO] = metadata.iso.toString()
			if (metadata.focalLengthMm != null)
				image[PhotoUtils.PROP_FOCALLENGTH] = metadata.focalLengthMm.smartFormat(1)
			if (metadata.shutterLabel != null)
				image[PhotoUtils.PROP_EXPOSURE] = metadata.shutterLabel
			if (metadata.exposureCompensationEv != null)
				// Stored with an " ev" suffix after smartFormat(1), so a value of -0.7 becomes its
				// formatted form followed by " ev".
				image[PhotoUtils.PROP_EXPOSURE_COMPENSATION] = "${metadata.exposureCompensationEv.smartFormat(1)} ev"
			if (metadata.widthPx != null)
				image[PhotoUtils.PROP_WIDTH] = metadata.widthPx
			if (metadata.heightPx != null)
				image[PhotoUtils.PROP_HEIGHT] = metadata.heightPx
			// Coordinates are normalized again here, so a row holding unnormalized values is still
			// handled.
			val loc = LocationUtils.normalizeLocation(metadata.latitude, metadata.longitude)
			if (loc != null) {
				image[PhotoUtils.PROP_GEOLOCATION] = "${loc.latitude.smartFormat()}, ${loc.longitude.smartFormat()}"
				// A cached label is tried first, then LocationUtils.writeLocation. If both return
				// null, no label key is set.
				var label = LocationUtils.readLocation(context, loc.latitude, loc.longitude)
				if (label == null) {
					label = LocationUtils.writeLocation(context, loc.latitude, loc.longitude)
				}
				if (label != null)
					image[PhotoUtils.PROP_GEOLOCATION_LABEL] = label
			}
			if (metadata.copyright != null)
				image[PhotoUtils.PROP_COPYRIGHT] = metadata.copyright
			if (metadata.meteringMode != null)
				image[PhotoUtils.PROP_METERING] = metadata.meteringMode
			if (metadata.whiteBalance != null)
				image[PhotoUtils.PROP_WHITEBALANCE] = metadata.whiteBalance
		}

		// ---------- helpers ----------

		/** Returns the first non-blank (trimmed) string among the given values. */
		@JvmStatic
		private fun firstNonBlank(vararg values: String?): String? {
			// Argument order is priority. The hit is returned trimmed, so ("  ", " Sunset ") gives
			// "Sunset".
			for (value in values) {
				if (!value.isNullOrBlank()) {
					return value.trim()
				}
			}
			// Returns null when every value is null or blank.
			return null
		}

		@JvmStatic
		private fun normalizeMetadataLocation(metadata: PhotoMetadata): PhotoMetadata {
			val hadValues = metadata.latitude != null || metadata.longitude != null
			val normalized = LocationUtils.normalizeLocation(metadata.latitude, metadata.longitude)
			// A row with no coordinates is returned as the same instance.
			if (!hadValues) {
				return metadata
			}
			val lat = normalized?.latitude
			val lon = normalized?.longitude
			// An already-normalized row is returned unchanged. Otherwise a copy carries the
			// normalized pair, which may be null and null if normalization rejects it.
			if (metadata.latitude == lat && metadata.longitude == lon) {
				return metadata
			}
			return metadata.copy(latitude = lat, longitude = lon)
		}

		/**
		 * Rounds to one decimal place: 2.345 → 23.45 → 23 → "2.3".
		 */
		@JvmStatic
		private fun trim1dp(v: Double): String = (v.times(10.0).roundToInt() / 10.0).toString()

		/**
		 * Non-positive values use the exact fraction. Values below one second become "1/n", so
		 * 0.004 gives "1/250s" and 0.3 gives "1/3s". Longer values are rounded to three decimals,
		 * so 2.5 gives "2.5s" and 1 gives "1.0s".
		 */
		@JvmStatic
		private fun formatShutter(r: Rational): String {
			val v = r.toDouble()
			return if (v <= 0) r.toSimpleString(true) + "s"
			else if (v < 1) {
				val denom = (1.0 / v).roundToInt().coerceAtLeast(1)
				"1/${denom}s"
			} else {
				val whole = (v * 1000).roundToInt() / 1000.0
				"${whole}s"
			}
		}

		@JvmStatic
		private fun IptcDirectory.getStringArray(tag: Int): Array<String>? = try {
			this.getStringArray(tag)
		} catch (_: Throwable) {
			null
		}

		/**
		 * getInteger yields null for an absent tag. Any exception also becomes null, so callers
		 * can chain fallbacks with ?:.
		 */
		@JvmStatic
		private fun ExifSubIFDDirectory.getIntegerSafe(tag: Int): Int? {
			return try {
				getInteger(tag)
			} catch (_: Throwable) {
				null
			}
		}

		/**
		 * Any exception while building the description becomes null instead of propagating.
		 */
		@JvmStatic
		private fun ExifSubIFDDirectory.getDescriptionSafe(tag: Int): String? {
			return try {
				getDescription(tag)
			} catch (_: Throwable) {
				null
			}
		}

		/** Robust localized alt-text read: try exact-locale → language-only → x-default → first non-empty child. */
		@JvmStatic
		private fun xmpAltText(xmp: XMPMeta?, ns: String, prop: String, loc: Locale): String? {
			if (xmp == null) return null
			// For Locale fr-CA, langTag is "fr-CA" and lang is "fr". An empty language makes lang
			// null.
			val langTag = loc.toLanguageTag()
			val lang = loc.language.ifBlank { null }

			try {
				// A failure or an empty value in one step just moves on to the next lookup.
				xmp.getLocalizedText(ns, prop, lang, langTag)?.value?.trim()?.let { if (it.isNotEmpty()) return it }
			} catch (_: Throwable) {
			}
			try {
				xmp.getLocalizedText(ns, prop, null, lang)?.value?.trim()?.let { if (it.isNotEmpty()) return it }
			} catch (_: Throwable) {
			}
			try {
				xmp.getLocalizedText(ns, prop, null, "x-default")?.value?.trim()?.let { if (it.isNotEmpty()) return it }
			} catch (_: Throwable) {
			}
			try {
				val it = xmp.iterator(ns, prop, IteratorOptions().setJustChildren(true).setOmitQualifiers(true))
				while (it.hasNext()) {
					val p: XMPPropertyInfo = it.next() as XMPPropertyInfo
					p.value?.trim()?.let { if (it.isNotEmpty()) return it }
				}
			} catch (_: Throwable) {
			}
			return null
		}

		/** All item strings from an unordered bag (non-blank). */
		@JvmStatic
		private fun xmpBag(xmp: XMPMeta?, ns: String, prop: String): List<String> {
			// A failure mid-iteration discards the items already collected and returns an empty
			// list.
			if (xmp == null) return emptyList()
			return try {
				val it = xmp.iterator(ns, prop, IteratorOptions().setJustChildren(true).setOmitQualifiers(true))
				val out = mutableListOf<String>()
				while (it.hasNext()) {
					val p = it.next() as XMPPropertyInfo
					val v = p.value?.trim()
					if (!v.isNullOrEmpty()) out.add(v!!)
				}
				out
			} catch (_: Throwable) { emptyList() }
		}

		/** Simple XMP string get (no qualifiers). Returns null if blank/absent. */
		@JvmStatic
		private fun xmpGet(xmp: XMPMeta?, ns: String, prop: String): String? {
			if (xmp == null) return null
			// The value is trimmed, and an empty result becomes null, so firstNonBlank can move
			// past it.
			return try { xmp.getPropertyString(ns, prop)?.trim()?.takeIf { it.isNotEmpty() } } catch (_: Throwable) { null }
		}

		/** Convert XMPDateTime to java.util.Date if present. */
		@JvmStatic
		private fun xmpDate(xmp: XMPMeta?, ns: String, prop: String): Date? {
			if (xmp == null) return null
			return try {
				val dt: XMPDateTime? = xmp.getPropertyDate(ns, prop)
				// The instant comes from the XMPDateTime's own calendar, so the offset written in
				// the XMP is respected.
				dt?.calendar?.time
			} catch (_: Throwable) { null }
		}

		/** EXIF wall time: timestamp(36867) + subsec(37521) in device tz; null on failure. */
		@JvmStatic
		private fun ExifSubIFDDirectory.getWallTimeDateOriginal(): Date? = try {
			// Parsing uses the device's current default zone, so the same file read under
			// different zones gives different Date instants.
			getDate(ExifSubIFDDirectory.TAG_DATETIME_ORIGINAL, getString(ExifSubIFDDirectory.TAG_SUBSECOND_TIME_ORIGINAL), TimeZone.getDefault())
		} catch (_: Throwable) { null }

		/** Safe IPTC string[] read for multi-entry tags. */
		@JvmStatic
		private fun iptcStringArraySafe(iptc: IptcDirectory?, tag: Int): Array<String> =
			try {
				// Array values are read item by item. A single stored value gives one entry.
				val value = iptc?.getObject(tag)
				// A non-array value is wrapped as a single entry. A null value gives an empty
				// array.
				val arr = value as? Array<*> ?: value?.let { arrayOf<Any?>(it) }
				// Null items are dropped, and the rest are converted with toString.
				arr?.mapNotNull { it?.toString() }?.toTypedArray() ?: emptyArray()
			} catch (_: Throwable) { emptyArray() }
	}
}

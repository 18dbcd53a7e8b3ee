package com.bravazo.sharedlibrary

import android.content.Context
import android.location.Geocoder

import com.bravazo.sharedlibrary.database.DatabaseManager
import com.bravazo.sharedlibrary.database.LocationCache
import com.drew.lang.GeoLocation

import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Locale

/**
 * A photo's coordinates and the place name for them. Place names come from the platform's
 * geocoder and are kept in the database, keyed by the coordinates rounded to about 100 m.
 */
class LocationUtils {
    companion object {
        /**
         * The coordinates rounded to 6 decimals with the longitude wrapped into -180..180, or null
         * for a missing, impossible or 0, 0 pair (cameras write 0, 0 when they had no fix).
         */
        @JvmStatic
        fun normalizeLocation(latitude: Double?, longitude: Double?): GeoLocation? {
            if (latitude == null || longitude == null || !latitude.isFinite() || !longitude.isFinite())
                return null
            if (latitude < -90 || latitude > 90 || (latitude == 0.0 && longitude == 0.0))
                return null
            var lon = longitude % 360
            if (lon > 180) lon -= 360
            if (lon < -180) lon += 360
            return GeoLocation(round(latitude, 6), round(lon, 6))
        }

        private fun round(value: Double, decimals: Int): Double =
            BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toDouble()

        private fun key(latitude: Double, longitude: Double): String =
            String.format(Locale.US, "%.3f,%.3f", latitude, longitude)

        /** The stored place name for the coordinates in the device's language, or null. */
        @JvmStatic
        fun readLocation(context: Context, latitude: Double, longitude: Double): String? =
            DatabaseManager.getInstance(context.applicationContext).readLocation(key(latitude, longitude))?.shortLabel

        /** Looks the place name up, stores it and returns it; null when the geocoder has none. */
        @JvmStatic
        fun writeLocation(context: Context, latitude: Double, longitude: Double): String? {
            if (!Geocoder.isPresent())
                return null
            try {
                val loc = Locale.getDefault()
                @Suppress("DEPRECATION")
                val address = Geocoder(context, loc).getFromLocation(latitude, longitude, 1)?.firstOrNull() ?: return null
                val place = address.locality ?: address.subAdminArea ?: address.adminArea
                val shortLabel = listOfNotNull(place, address.countryName).joinToString(", ")
                if (shortLabel.isEmpty())
                    return null
                val longLabel = address.getAddressLine(0) ?: shortLabel
                DatabaseManager.getInstance(context.applicationContext).writeLocation(
                    LocationCache(key(latitude, longitude), "${loc.language}_${loc.country}", latitude, longitude, shortLabel, longLabel))
                return shortLabel
            } catch (t: Throwable) {
                Logger.log("Geocoding $latitude, $longitude", t)
                return null
            }
        }
    }
}

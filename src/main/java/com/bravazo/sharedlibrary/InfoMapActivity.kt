package com.bravazo.sharedlibrary

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.base.R as PlayR
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions

/**
 * A photo's location on a full-screen map, from the EXTRA_LATITUDE and EXTRA_LONGITUDE extras,
 * with EXTRA_LABEL as the marker's title. Where Google Play services are missing (MapUtils
 * can't show maps) the screen says so instead of showing the map.
 */
open class InfoMapActivity : Activity() {
    private var mapView: MapView? = null

    /** The places to mark, each with its label. */
    protected open fun locations(): List<Pair<LatLng, String?>> {
        if (!intent.hasExtra(EXTRA_LATITUDE) || !intent.hasExtra(EXTRA_LONGITUDE)) return emptyList()
        val location = LatLng(intent.getDoubleExtra(EXTRA_LATITUDE, 0.0), intent.getDoubleExtra(EXTRA_LONGITUDE, 0.0))
        return listOf(location to intent.getStringExtra(EXTRA_LABEL))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val places = locations()
        if (places.isEmpty()) {
            finish()
            return
        }
        if (!MapUtils.canShowMaps(this)) {
            val code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this)
            val message = TextView(this)
            message.id = R.id.message
            message.gravity = Gravity.CENTER
            // Play services' own words for why it can't run here.
            val text = when (code) {
                ConnectionResult.SERVICE_MISSING -> PlayR.string.common_google_play_services_install_text
                ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> PlayR.string.common_google_play_services_update_text
                ConnectionResult.SERVICE_DISABLED -> PlayR.string.common_google_play_services_enable_text
                else -> PlayR.string.common_google_play_services_unsupported_text
            }
            message.text = getString(text, applicationInfo.loadLabel(packageManager))
            setContentView(message)
            return
        }
        val options = GoogleMapOptions().camera(CameraPosition.fromLatLngZoom(places[0].first, ZOOM))
        val map = MapView(this, options)
        mapView = map
        map.onCreate(savedInstanceState)
        map.getMapAsync { googleMap ->
            for ((location, label) in places) {
                googleMap.addMarker(MarkerOptions().position(location).title(label))
            }
            if (places.size > 1) {
                val bounds = LatLngBounds.builder()
                places.forEach { bounds.include(it.first) }
                map.post {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 64))
                }
            }
        }
        setContentView(map)
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        mapView?.onPause()
        super.onPause()
    }

    override fun onStop() {
        mapView?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        mapView?.onDestroy()
        mapView = null
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mapView?.onSaveInstanceState(outState)
    }

    companion object {
        const val EXTRA_LATITUDE = "com.bravazo.sharedlibrary.EXTRA_LATITUDE"
        const val EXTRA_LONGITUDE = "com.bravazo.sharedlibrary.EXTRA_LONGITUDE"
        const val EXTRA_LABEL = "com.bravazo.sharedlibrary.EXTRA_LABEL"
        private const val ZOOM = 12f
    }
}

/*
 * Builds a dark slideshow-overlay settings screen entirely in code: a live preview pane beside or
 * above a scrolling list of sections whose rows are switches, choices or actions, each tied to a
 * SharedPreferences key. onCreate lays out the views, addSettings registers every row in the rows
 * map, and refreshRows then syncs each row's enabled state, checked state and summary from prefs.
 * Accepted edits write prefs, set RESULT_OK, rerun refreshRows and redraw the preview, so a row's
 * enabled state follows the prefs it depends on. Subclasses supply openLocationSettings. The wide
 * or narrow arrangement is chosen once per instance, and a configuration change recreates the
 * activity only if that choice would differ.
 */
package com.bravazo.sharedlibrary.settings

import android.app.Activity
import android.content.SharedPreferences
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Editable
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar

import com.afollestad.materialdialogs.MaterialDialog
import com.bravazo.sharedlibrary.FontListAdapter
import com.bravazo.sharedlibrary.IAP
import com.bravazo.sharedlibrary.LocalTabHelper
import com.bravazo.sharedlibrary.MapUtils
import com.bravazo.sharedlibrary.R
import com.bravazo.sharedlibrary.RemoteConfig
import com.bravazo.sharedlibrary.SharedConstants

/**
 * Subclasses must implement openLocationSettings. Everything else, including entitlement checks
 * and per-app row sets, is decided here from IAP, SharedConstants, RemoteConfig and
 * LocalTabHelper.
 */
abstract class SlideshowDisplaySettingsActivity : AppCompatActivity() {
	/**
	 * Selects what refreshRows resynchronises: SWITCH rows get their checked state from a boolean
	 * pref, CHOICE rows get the label of the stored value, and ACTION rows get a summary only for
	 * the "font" and "location" keys.
	 */
	private enum class RowKind {
		SWITCH,
		CHOICE,
		ACTION
	}

	/**
	 * Fixed palette, independent of the app theme; one instance is made in onCreate and passed to
	 * every builder method.
	 */
	private class SettingsColors {
		val background = Color.rgb(18, 20, 24)
		val surface = Color.rgb(34, 37, 43)
		val previewSurface = Color.rgb(42, 46, 54)
		val focused = Color.rgb(43, 73, 96)
		val primaryText = Color.WHITE
		val secondaryText = Color.rgb(185, 190, 198)
		val sectionText = Color.rgb(160, 166, 176)
		val divider = Color.rgb(58, 62, 70)
	}

	/**
	 * Everything refreshRows needs to resync a row without rebuilding it. defaultValue is read
	 * only for SWITCH rows, and defaultString with the two array resources only for CHOICE rows.
	 * summary is null whenever the row was built without a non-blank summary, so such a row can
	 * never show one later.
	 */
	private data class SettingRow(
		val key: String,
		val container: LinearLayout,
		val summary: TextView?,
		val switch: SwitchCompat?,
		val kind: RowKind,
		val defaultValue: Boolean = false,
		val defaultString: String = "",
		val entriesRes: Int = 0,
		val valuesRes: Int = 0,
		val action: (() -> Unit)? = null
	)

	/**
	 * Must be assigned before addSettings runs, because several builders read prefs to decide
	 * which rows exist.
	 */
	private lateinit var prefs: SharedPreferences
	/**
	 * Keyed by preference key, in insertion order. Adding a second row under the same key replaces
	 * the entry, so only the newest view would be refreshed.
	 */
	private val rows = LinkedHashMap<String, SettingRow>()
	/**
	 * Set in onCreate before any row is built; handlers refresh it after each accepted change.
	 */
	private var previewView: SlideshowOverlayPreviewView? = null
	/**
	 * Fixed for this instance's lifetime; onConfigurationChanged and the size watcher compare
	 * against it instead of rebuilding the layout in place.
	 */
	private var wideLayout = false
	protected abstract fun openLocationSettings()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Reads and writes go to the default shared preferences file, the same store the preview
		// and the slideshow are expected to read.
		prefs = PreferenceManager.getDefaultSharedPreferences(this)
		wideLayout = SettingsLayoutMode.shouldUseWideLayout(this)

		val colors = SettingsColors()
		val root = LinearLayout(this).apply {
			orientation = LinearLayout.VERTICAL
			setBackgroundColor(colors.background)
		}
		val toolbar = Toolbar(this).apply {
			title = getString(R.string.settings_slideshow_overlays)
			setTitleTextColor(colors.primaryText)
			setBackgroundColor(colors.background)
		}
		root.addView(toolbar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)))
		setContentView(root)
		SettingsWindowInsets.applyTabletStatusBarPadding(root)
		// The lambda hands the watcher the mode this instance was built with, so it can tell when
		// a resize crosses the wide/narrow threshold.
		SettingsLayoutMode.watchSizeChanges(this, root) { wideLayout }
		setSupportActionBar(toolbar)
		supportActionBar?.setDisplayHomeAsUpEnabled(true)
		toolbar.setNavigationOnClickListener { finish() }

		val content = LinearLayout(this).apply {
			orientation = LinearLayout.VERTICAL
			gravity = Gravity.CENTER_HORIZONTAL
			// The same 48 or 16 dp side padding is subtracted again below when computing the
			// workspace width.
			val horizontalPadding = if (wideLayout) dp(48) else dp(16)
			setPadding(horizontalPadding, dp(8), horizontalPadding, dp(32))
		}
		root.addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

		val workspace = LinearLayout(this).apply {
			orientation = LinearLayout.VERTICAL
			val maxWidth = dp(if (wideLayout) 1180 else 680)
			// For example, a 1080 px wide screen at density 2.0 in narrow mode: 1080 - 32 * 2 =
			// 1016 px, capped by the 680 dp maximum of 1360 px, so the workspace is 1016 px wide.
			// The result never drops below 180 dp.
			val availableWidth = (resources.displayMetrics.widthPixels - (if (wideLayout) dp(48) else dp(16)) * 2).coerceAtLeast(dp(180))
			layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
			// The width is overwritten after the params are assigned, so the MATCH_PARENT width
			// above never takes effect; only the height does.
			layoutParams.width = maxWidth.coerceAtMost(availableWidth)
		}
		content.addView(workspace)

		val split = LinearLayout(this).apply {
			orientation = if (wideLayout) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
			gravity = if (wideLayout) Gravity.TOP else Gravity.CENTER_HORIZONTAL
		}
		workspace.addView(split, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

		val left = LinearLayout(this).apply {
			orientation = LinearLayout.VERTICAL
		}
		val scroll = ScrollView(this).apply {
			isFillViewport = false
			addView(left, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
		}
		val previewPane = LinearLayout(this).apply {
			orientation = LinearLayout.VERTICAL
		}
		previewView = SlideshowOverlayPreviewView(this)
		// Wide mode puts the list on the left with 2/5 of the width and the preview on the right
		// with 3/5. Narrow mode stacks the preview on top and gives the scrolling list the
		// remaining height through its weight.
		if (wideLayout) {
			split.addView(scroll, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f).apply {
				marginEnd = dp(14)
			})
			split.addView(previewPane, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 3f))
		} else {
			split.addView(previewPane, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
			split.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
		}

		// The preview must exist before the rows, because refreshRows and the change handlers
		// refresh it. refreshRows runs after every row is registered so the switches start with
		// their stored values.
		addPreview(previewPane, previewView!!, colors)
		addSettings(left, colors)
		refreshRows()
	}

	override fun onResume() {
		super.onResume()
		// Picks up preference changes made on other screens, such as a new weather location chosen
		// through openLocationSettings. On first start this repeats the sync done at the end of
		// onCreate.
		refreshRows()
		previewView?.refreshOverlay()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
		android.R.id.home -> {
			finish()
			true
		}
		else -> super.onOptionsItemSelected(item)
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		// Rebuilding is left to SettingsLayoutMode, which recreates the activity only when the
		// wide/narrow decision changes.
		SettingsLayoutMode.recreateIfModeChanged(this, wideLayout)
	}

	private fun addPreview(parent: LinearLayout, preview: View, colors: SettingsColors) {
		parent.addView(sectionLabel(getString(R.string.shared_settings_preview), colors))
		val previewFrame = LinearLayout(this).apply {
			orientation = LinearLayout.VERTICAL
			background = rounded(colors.previewSurface, dp(18).toFloat())
			setPadding(dp(9), dp(8), dp(9), dp(8))
			addView(preview, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
		}
		parent.addView(previewFrame, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
			// The bottom margin only matters in narrow mode, where the preview sits directly above
			// the list.
			bottomMargin = if (wideLayout) 0 else dp(22)
		})
	}

	private fun addSettings(parent: LinearLayout, colors: SettingsColors) {
		addSection(parent, colors, getString(R.string.settings_slideshow)) { section ->
			addSwitch(section, colors, "enableWidgets", getString(R.string.show_overlay), null, true)
			addSwitch(section, colors, "videoWidgets", getString(R.string.video_widgets), null, true)
		}

		addSection(parent, colors, getString(R.string.clock_widget)) { section ->
			addSwitch(section, colors, "slideshowClock", getString(R.string.show_time), null, false)
			addSwitch(section, colors, "slideshowDate", getString(R.string.show_date), null, true)
			// This row is only built while its pref is on. Switching it off removes the row at
			// once through removeLegacyWeatherRow, and later builds skip it.
			if (prefs.getBoolean("weatherCurrent", true)) {
				addSwitch(section, colors, "weatherCurrent", getString(R.string.show_current), null, true)
			}
		}

		addSection(parent, colors, getString(R.string.weather_widget)) { section ->
			addAction(section, colors, "location", getString(R.string.location), locationSummary()) { openLocationSettings() }
			addSwitch(section, colors, "weatherCurrentConditions", getString(R.string.show_current_conditions), null, false)
			addSwitch(section, colors, "weatherAirQuality", getString(R.string.show_air_quality), null, false)
			addSwitch(section, colors, "weatherWindSpeed", getString(R.string.show_wind_speed), null, false)
			addSwitch(section, colors, "weatherUvIndex", getString(R.string.show_uv_index), null, false)
			addSwitch(section, colors, "weatherHumidity", getString(R.string.show_humidity), null, false)
			addSwitch(section, colors, "weatherFeelsLike", getString(R.string.show_feels_like), null, false)
			addSwitch(section, colors, "weatherForecast", getString(R.string.show_forecast), null, false)
			// The default is false, so this row appears only for users who already had the pref
			// turned on, and it disappears once switched off.
			if (prefs.getBoolean("weatherHighAndLow", false)) {
				addSwitch(section, colors, "weatherHighAndLow", getString(R.string.show_high_low), null, false)
			}
			// The provider choice is shown only while the remote flag is on; units are always
			// offered.
			if (RemoteConfig.bool("show_weather_provider")) {
				addChoice(section, colors, "weatherProvider", getString(R.string.weather_provider), "openweather", R.array.WeatherProviderArray, R.array.WeatherProviderValues)
			}
			addChoice(section, colors, "units", getString(R.string.units), "metric", R.array.UnitArray, R.array.UnitValues)
		}

		addSection(parent, colors, getString(R.string.information_widget)) { section ->
			addSwitch(section, colors, "slideshowInfoClock", getString(R.string.show_time), getString(R.string.show_clock_information), false)
			addInformationRows(section, colors)
			addAction(section, colors, "customText", customTextTitle(), customTextSummary()) { openCustomTextDialog() }
		}

		// The separate metadata section is skipped for Pixfolio, FlickFolio and DLNA photos.
		// FlickFolio gets its metadata rows inside the information section instead.
		if (shouldShowMetadataCategory()) {
			addSection(parent, colors, metadataCategoryTitle()) { section ->
				addMetadataRows(section, colors)
			}
		}

		// Both the map section and the map position choice further down are gated by the same
		// check.
		if (MapUtils.canShowMaps(this@SlideshowDisplaySettingsActivity)) {
			addSection(parent, colors, getString(R.string.settings_map)) { section ->
				addSwitch(section, colors, "slideshowMap", mapTitle(), null, false)
				addChoice(section, colors, "slideshowMapZoom", getString(R.string.settings_map_zoom_level), "0", R.array.MapZoomArray, R.array.MapZoomValues)
			}
		}

		addSection(parent, colors, getString(R.string.settings_screen_locations)) { section ->
			addChoice(section, colors, "slideshowClockLocation", getString(R.string.clock_widget), "top-left", R.array.LocationArray, R.array.LocationValues)
			addChoice(section, colors, "slideshowForecastLocation", getString(R.string.weather_widget), "bottom-right", R.array.ForecastLocationArray, R.array.ForecastLocationValues)
			addChoice(section, colors, "slideshowInformationLocation", getString(R.string.information_widget), "bottom-left", R.array.LocationArray, R.array.LocationValues)
			if (MapUtils.canShowMaps(this@SlideshowDisplaySettingsActivity)) {
				addChoice(section, colors, "slideshowMapLocation", getString(R.string.settings_map), "bottom-left", R.array.LocationArray, R.array.LocationValues)
			}
			addChoice(section, colors, "overlayMargin", getString(R.string.settings_widget_side_margin), "32", R.array.MarginArray, R.array.MarginValues)
		}

		addSection(parent, colors, getString(R.string.text_appearance)) { section ->
			addAction(section, colors, "font", getString(R.string.text_font), prefs.getString("slideshowFont", "Default") ?: "Default") { openFontDialog() }
			addChoice(section, colors, "slideshowTextSize", getString(R.string.text_size), "48", R.array.TextSizeArray, R.array.TextSizeValues)
			addSwitch(section, colors, "use_transparency", getString(R.string.prevent_burn_in_title), getString(R.string.prevent_burn_in_summary), true)
			addSwitch(section, colors, "slideshowTextBox", getString(R.string.text_background), getString(R.string.text_background_summary), false)
		}
	}

	/**
	 * The rows depend on which app this build is. The branches are tested in order and only the
	 * first matching one runs, so the else branch covers any app that none of the checks match.
	 */
	private fun addInformationRows(parent: LinearLayout, colors: SettingsColors) {
		when {
			SharedConstants.isFlickFolio() -> {
				addMetadataRow(parent, colors, "slideshowMetaTitle", R.string.settings_show_title, R.string.settings_show_title_pro)
				addMetadataRow(parent, colors, "slideshowMetaDescription", R.string.settings_show_description, R.string.settings_show_description_pro)
				addSwitch(parent, colors, "slideshowCaptions", getString(R.string.show_title), null, false)
				addSwitch(parent, colors, "slideshowDescription", getString(R.string.show_description), null, false)
				addMetadataRow(parent, colors, "slideshowMetaLocation", R.string.settings_show_geolocation, R.string.settings_show_geolocation_pro)
				addMetadataRow(parent, colors, "slideshowMetaTags", R.string.settings_show_tags, R.string.settings_show_tags_pro)
				addMetadataRow(parent, colors, "slideshowMetaCamera", R.string.settings_show_camera, R.string.settings_show_camera_pro)
				addMetadataRow(parent, colors, "slideshowMetaLens", R.string.settings_show_lens, R.string.settings_show_lens_pro)
				addMetadataRow(parent, colors, "slideshowMetaISOCombined", R.string.settings_show_iso_aperture, R.string.settings_show_iso_aperture_pro)
				addSwitch(parent, colors, "slideshowAlbumTitle", getString(R.string.settings_showfoldertitle), null, false)
				addMetadataRow(parent, colors, "slideshowMetaDateTaken", R.string.settings_show_datetaken, R.string.settings_show_datetaken_pro)
				addSwitch(parent, colors, "slideshowDateTaken", getString(R.string.show_date_taken), null, false)
				addMetadataRow(parent, colors, "slideshowMetaCopyright", R.string.settings_show_copyright, R.string.settings_show_copyright_pro)
			}
			SharedConstants.isSkyfolio() -> {
				addSwitch(parent, colors, "slideshowCaptions", getString(R.string.settings_onedrive_description), null, false)
				addSwitch(parent, colors, "slideshowFilename", getString(R.string.show_filename), null, false)
				addSwitch(parent, colors, "slideshowHideExtension", getString(R.string.hide_filename_extension), null, false)
				addSwitch(parent, colors, "slideshowAlbumTitle", getString(R.string.settings_showfoldertitle), null, false)
				addSwitch(parent, colors, "slideshowDateTaken", getString(R.string.settings_onedrive_date_taken), getString(R.string.settings_onedrive_date_taken_summary), false)
			}
			SharedConstants.isPixfolio() -> {
				if (!pixfolioPickerEnabled()) {
					addSwitch(parent, colors, "slideshowCaptions", getString(R.string.show_file_name), null, false)
				}
				addSwitch(parent, colors, "slideshowFilename", getString(R.string.show_file_name), null, false)
				addSwitch(parent, colors, "slideshowHideExtension", getString(R.string.hide_filename_extension), null, false)
				addSwitch(parent, colors, "slideshowAlbumTitle", getString(R.string.settings_showfoldertitle), null, false)
				addSwitch(parent, colors, "slideshowDateTaken", getString(R.string.show_date_taken), null, false)
			}
			SharedConstants.isDFolio() -> {
				addSwitch(parent, colors, "slideshowCaptions", getString(R.string.show_file_name), null, false)
				addSwitch(parent, colors, "slideshowHideExtension", getString(R.string.hide_filename_extension), null, false)
				addSwitch(parent, colors, "slideshowAlbumTitle", getString(R.string.settings_showfoldertitle), null, false)
				addSwitch(parent, colors, "slideshowDateUpdated", getString(R.string.show_date_updated), null, false)
			}
			else -> {
				if (!SharedConstants.isNFolio() && !LocalTabHelper.isDLNAPhotos(this)) {
					addSwitch(parent, colors, "slideshowCaptions2", getString(R.string.settings_show_googledrive_description), null, false)
				}
				addSwitch(parent, colors, "slideshowCaptions", getString(R.string.show_file_name), null, false)
				addSwitch(parent, colors, "slideshowHideExtension", getString(R.string.hide_filename_extension), null, false)
				addSwitch(parent, colors, "slideshowAlbumTitle", getString(R.string.settings_showfoldertitle), null, false)
				// For DLNA photos the same key is labelled as the date updated rather than the
				// date taken.
				addSwitch(parent, colors, "slideshowDateTaken", getString(if (LocalTabHelper.isDLNAPhotos(this)) R.string.show_date_updated else R.string.show_date_taken), null, false)
			}
		}
	}

	private fun addMetadataRows(parent: LinearLayout, colors: SettingsColors) {
		addMetadataRow(parent, colors, "slideshowMetaTitle", R.string.settings_show_title, R.string.settings_show_title_pro)
		addMetadataRow(parent, colors, "slideshowMetaDescription", R.string.settings_show_description, R.string.settings_show_description_pro)
		addMetadataRow(parent, colors, "slideshowMetaLocation", R.string.settings_show_geolocation, R.string.settings_show_geolocation_pro)
		addMetadataRow(parent, colors, "slideshowMetaTags", R.string.settings_show_tags, R.string.settings_show_tags_pro)
		addMetadataRow(parent, colors, "slideshowMetaCamera", R.string.settings_show_camera, R.string.settings_show_camera_pro)
		addMetadataRow(parent, colors, "slideshowMetaLens", R.string.settings_show_lens, R.string.settings_show_lens_pro)
		addMetadataRow(parent, colors, "slideshowMetaISOCombined", R.string.settings_show_iso_aperture, R.string.settings_show_iso_aperture_pro)
		addMetadataRow(parent, colors, "slideshowMetaDateTaken", R.string.settings_show_datetaken, R.string.settings_show_datetaken_pro)
		addMetadataRow(parent, colors, "slideshowMetaTimeTaken", R.string.settings_show_timetaken, R.string.settings_show_timetaken_pro)
		addMetadataRow(parent, colors, "slideshowMetaCopyright", R.string.settings_show_copyright, R.string.settings_show_copyright_pro)
	}

	/**
	 * Adds nothing when shouldShowMetadataRow rejects the key. Unlicensed users still see the row
	 * with the locked title and the pro summary. The lock itself is enforced at toggle time,
	 * because every key passed here starts with "slideshowMeta", which allowSwitchChange routes to
	 * allowProToggle.
	 */
	private fun addMetadataRow(parent: LinearLayout, colors: SettingsColors, key: String, licensedTitle: Int, lockedTitle: Int) {
		if (!shouldShowMetadataRow(key)) return
		val licensed = IAP.isBusiness(this) || IAP.isLimitedBusiness(this) || SharedConstants.isNFolio()
		addSwitch(parent, colors, key, if (licensed) getString(licensedTitle) else getString(lockedTitle), if (licensed || SharedConstants.isNFolio()) null else getString(R.string.settings_pro_summary), false)
	}

	private fun shouldShowMetadataCategory(): Boolean = !SharedConstants.isPixfolio() && !SharedConstants.isFlickFolio() && !LocalTabHelper.isDLNAPhotos(this)

	/**
	 * FlickFolio accepts only the location and tags keys, both behind remote flags. Elsewhere the
	 * time-taken row depends only on the local "exif_timestamps" pref and is checked before any
	 * remote flag. With exif_timestamps true and metadata_settings_enabled false, for example,
	 * time taken is the only metadata row shown.
	 */
	private fun shouldShowMetadataRow(key: String): Boolean {
		if (SharedConstants.isFlickFolio()) {
			return when (key) {
				"slideshowMetaLocation" -> RemoteConfig.bool("metadata_settings_enabled")
				"slideshowMetaTags" -> RemoteConfig.bool("metadata_settings_enabled") && RemoteConfig.bool("metadata_show_tags")
				else -> false
			}
		}
		if (key == "slideshowMetaTimeTaken") return prefs.getBoolean("exif_timestamps", false)
		if (!RemoteConfig.bool("metadata_settings_enabled")) return false
		if (key == "slideshowMetaTags" && !RemoteConfig.bool("metadata_show_tags")) return false
		if (LocalTabHelper.isDLNAPhotos(this)) return false
		return true
	}

	private fun metadataCategoryTitle(): String = if (IAP.isBusiness(this) || IAP.isLimitedBusiness(this) || SharedConstants.isNFolio()) {
		getString(R.string.settings_metadata_title_licensed)
	} else {
		getString(R.string.settings_metadata_title)
	}

	private fun mapTitle(): String = if (SharedConstants.isNFolio() || IAP.isBusiness(this) || IAP.isLimitedBusiness(this)) {
		getString(R.string.settings_show_map)
	} else {
		getString(R.string.settings_show_map_pro)
	}

	private fun customTextTitle(): String = if (IAP.isBusiness(this) || IAP.isLimitedBusiness(this) || SharedConstants.isNFolio()) {
		getString(R.string.show_custom_text)
	} else {
		getString(R.string.show_custom_text_pro)
	}

	private fun customTextSummary(): String? = if (IAP.isBusiness(this) || IAP.isLimitedBusiness(this) || SharedConstants.isNFolio()) {
		null
	} else {
		getString(R.string.show_custom_text_summary_pro)
	}

	private fun pixfolioPickerEnabled(): Boolean = SharedConstants.isPixfolio()

	/**
	 * Rows are built into a detached container first. If none were added, the section and its
	 * label are left out entirely, as happens when every metadata row is filtered away.
	 */
	private fun addSection(parent: LinearLayout, colors: SettingsColors, title: CharSequence, build: (LinearLayout) -> Unit) {
		val section = LinearLayout(this).apply {
			orientation = LinearLayout.VERTICAL
		}
		build(section)
		if (section.childCount == 0) return

		parent.addView(sectionLabel(title, colors))
		section.background = rounded(colors.surface, dp(18).toFloat())
		parent.addView(section, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
			bottomMargin = dp(24)
		})
	}

	/**
	 * The switch itself is neither clickable nor focusable, so the whole row takes focus and
	 * clicks, which keeps D-pad navigation on the rows. A row click flips the switch, and its
	 * listener then calls handleSwitchChange. The initial checked state is applied later by
	 * refreshRows with the listener detached.
	 */
	private fun addSwitch(parent: LinearLayout, colors: SettingsColors, key: String, title: CharSequence, summary: CharSequence?, defaultValue: Boolean) {
		val switch = SwitchCompat(this).apply {
			isClickable = false
			isFocusable = false
		}
		val row = rowContainer(colors)
		val texts = addTextColumn(row, colors, title, summary)
		row.addView(switch, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
		parent.addView(row)
		addDivider(parent, colors)
		val settingRow = SettingRow(key, row, texts.second, switch, RowKind.SWITCH, defaultValue = defaultValue)
		rows[key] = settingRow
		row.setOnClickListener {
			// Disabled rows ignore clicks even if a click still reaches the listener.
			if (row.isEnabled) {
				switch.isChecked = !switch.isChecked
			}
		}
		switch.setOnCheckedChangeListener { _, checked -> handleSwitchChange(key, checked) }
	}

	private fun addChoice(parent: LinearLayout, colors: SettingsColors, key: String, title: CharSequence, defaultValue: String, entriesRes: Int, valuesRes: Int) {
		val row = rowContainer(colors)
		// The summary starts as the label of the stored value. If that label is blank, no summary
		// view is created and refreshRows can never fill it in.
		val texts = addTextColumn(row, colors, title, selectedEntry(key, defaultValue, entriesRes, valuesRes))
		row.addView(TextView(this).apply {
			text = ">"
			setTextColor(colors.secondaryText)
			textSize = 20f
		}, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
		parent.addView(row)
		addDivider(parent, colors)
		val settingRow = SettingRow(key, row, texts.second, null, RowKind.CHOICE, defaultString = defaultValue, entriesRes = entriesRes, valuesRes = valuesRes)
		rows[key] = settingRow

		row.setOnClickListener {
			// The dialog receives the same default and arrays as the row, so its choices match the
			// summary computed by selectedEntry.
			if (row.isEnabled) showChoiceDialog(key, title, defaultValue, entriesRes, valuesRes)
		}
	}

	private fun addAction(parent: LinearLayout, colors: SettingsColors, key: String, title: CharSequence, summary: CharSequence?, action: () -> Unit) {
		val row = rowContainer(colors)
		val texts = addTextColumn(row, colors, title, summary)
		row.addView(TextView(this).apply {
			text = ">"
			setTextColor(colors.secondaryText)
			textSize = 20f
		}, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
		parent.addView(row)
		addDivider(parent, colors)
		// The action lambda is stored but not read back; the click listener below calls it
		// directly.
		rows[key] = SettingRow(key, row, texts.second, null, RowKind.ACTION, action = action)
		row.setOnClickListener { if (row.isEnabled) action() }
	}

	/**
	 * A rejected switch-on is reverted to off with the listener detached, so the revert does not
	 * call this method again. False is also written to prefs, so a stale true cannot survive. Only
	 * accepted changes set RESULT_OK.
	 */
	private fun handleSwitchChange(key: String, checked: Boolean) {
		if (!allowSwitchChange(key, checked)) {
			rows[key]?.switch?.setOnCheckedChangeListener(null)
			rows[key]?.switch?.isChecked = false
			rows[key]?.switch?.setOnCheckedChangeListener { _, enabled -> handleSwitchChange(key, enabled) }
			prefs.edit().putBoolean(key, false).apply()
			refreshRows()
			previewView?.refreshOverlay()
			return
		}

		prefs.edit().putBoolean(key, checked).apply()
		setResult(Activity.RESULT_OK)
		// Turning "weatherCurrent" off, for example, stores false and then drops its row from the
		// screen, matching the build rule that adds it only while true.
		if (!checked && (key == "weatherCurrent" || key == "weatherHighAndLow")) {
			removeLegacyWeatherRow(key)
		}
		refreshRows()
		previewView?.refreshOverlay()
	}

	private fun removeLegacyWeatherRow(key: String) {
		// Removing the entry from rows keeps refreshRows from touching the detached view. The
		// method does nothing if the row is already gone or has no parent.
		val row = rows.remove(key) ?: return
		val parent = row.container.parent as? ViewGroup ?: return
		val index = parent.indexOfChild(row.container)
		parent.removeView(row.container)
		// The row's divider has moved into the row's former position.
		if (index in 0 until parent.childCount) {
			// This relies on addSwitch adding a divider directly after each row. If the row sat at
			// index 4 with its divider at 5, the divider is now at 4.
			parent.removeViewAt(index)
		}
	}

	/**
	 * Turning a switch off is always allowed. Turning on the map (except in NFolio) or any
	 * "slideshowMeta" key must pass allowProToggle.
	 */
	private fun allowSwitchChange(key: String, checked: Boolean): Boolean {
		if (!checked) return true
		if (key == "slideshowMap" && !SharedConstants.isNFolio()) {
			return allowProToggle(key)
		}
		if (key.startsWith("slideshowMeta")) {
			return allowProToggle(key)
		}
		return true
	}

	/**
	 * Returns false after opening the purchase flow in two cases: the user is not entitled, or the
	 * user is entitled through a lifetime purchase outside NFolio. Each case passes a different
	 * flag to IAP.show.
	 */
	private fun allowProToggle(key: String): Boolean {
		if (!IAP.isEntitled(this)) {
			IAP.show(this, false)
			return false
		}
		if (!SharedConstants.isNFolio() && IAP.isLifetime(this)) {
			IAP.show(this, true)
			return false
		}
		return true
	}

	/**
	 * Runs over every registered row in insertion order. Disabled rows are dimmed to 45% opacity
	 * and made unclickable; their stored values stay unchanged.
	 */
	private fun refreshRows() {
		rows.values.forEach { row ->
			val enabled = isRowEnabled(row.key)
			row.container.isEnabled = enabled
			row.container.isClickable = enabled
			row.container.alpha = if (enabled) 1f else 0.45f
			row.switch?.isEnabled = enabled
			when (row.kind) {
				RowKind.SWITCH -> {
					// The listener is detached while syncing, so setting the stored value does not
					// write prefs back or trigger entitlement prompts.
					row.switch?.setOnCheckedChangeListener(null)
					row.switch?.isChecked = prefs.getBoolean(row.key, row.defaultValue)
					row.switch?.setOnCheckedChangeListener { _, checked -> handleSwitchChange(row.key, checked) }
				}
				RowKind.CHOICE -> row.summary?.text = selectedEntry(row.key, row.defaultString, row.entriesRes, row.valuesRes)
				RowKind.ACTION -> {
					// Only the font and location actions have a live summary; the custom text row
					// keeps the summary it was built with.
					if (row.key == "font") row.summary?.text = prefs.getString("slideshowFont", "Default") ?: "Default"
					else if (row.key == "location") row.summary?.text = locationSummary()
				}
			}
		}
	}

	/**
	 * Dependency rules between rows. The master "enableWidgets" switch is never disabled, and
	 * turning it off disables every other row. Weather detail rows and units need a stored
	 * "weatherLocation". The five current-condition details also need "weatherCurrentConditions"
	 * on. The location action and the provider choice depend only on the master switch.
	 */
	private fun isRowEnabled(key: String): Boolean {
		if (key == "enableWidgets") return true
		if (!prefs.getBoolean("enableWidgets", true)) return false
		if (key == "slideshowDate" || key == "weatherCurrent") {
			if (!prefs.getBoolean("slideshowClock", true)) return false
		}
		if (key == "weatherCurrentConditions" || key == "weatherAirQuality" ||
			key == "weatherWindSpeed" || key == "weatherUvIndex" || key == "weatherHumidity" ||
			key == "weatherFeelsLike" || key == "weatherForecast" || key == "weatherHighAndLow" || key == "units") {
			if (prefs.getString("weatherLocation", null) == null) return false
		}
		if (key == "weatherAirQuality" || key == "weatherWindSpeed" || key == "weatherUvIndex" ||
			key == "weatherHumidity" || key == "weatherFeelsLike") {
			if (!prefs.getBoolean("weatherCurrentConditions", false)) return false
		}
		// Hiding the extension depends on the row that actually shows file names:
		// "slideshowFilename" in Pixfolio and Skyfolio, "slideshowCaptions" elsewhere.
		if (key == "slideshowHideExtension") return prefs.getBoolean(hideExtensionParentKey(), false)
		return true
	}

	private fun hideExtensionParentKey(): String = if (SharedConstants.isPixfolio() || SharedConstants.isSkyfolio()) {
		"slideshowFilename"
	} else {
		"slideshowCaptions"
	}

	/**
	 * The tapped position indexes the values array, so the entries and values arrays must be the
	 * same length and in the same order. A position outside the values array saves nothing, but
	 * the dialog is still dismissed.
	 */
	private fun showChoiceDialog(key: String, title: CharSequence, defaultValue: String, entriesRes: Int, valuesRes: Int) {
		val entries = resources.getTextArray(entriesRes)
		val values = resources.getStringArray(valuesRes)
		val dialog = MaterialDialog.Builder(this)
			.title(title)
			.items(entries.toList())
			.itemsCallback { dialog, _, which, _ ->
				if (which in values.indices) {
					prefs.edit().putString(key, values[which]).also { editor ->
						if (key == "weatherProvider") {
							// Switching provider also removes these three keys in the same edit,
							// so nothing from the previous provider remains under them.
							editor.remove("lastCurrent")
								.remove("lastCurrentConditions")
								.remove("lastWeather")
						}
					}.apply()
					setResult(Activity.RESULT_OK)
					refreshRows()
					previewView?.refreshOverlay()
				}
				dialog.dismiss()
			}
			.build()
		SharedConstants.roundCorners(dialog)
		dialog.show()
	}

	/**
	 * Font names come from FontListAdapter by list position. The name is stored under
	 * "slideshowFont", which the font row's summary reads.
	 */
	private fun openFontDialog() {
		val listView = ListView(this)
		val dialog = MaterialDialog.Builder(this)
			.title(R.string.text_font)
			.customView(listView, false)
			.build()
		SharedConstants.roundCorners(dialog)
		listView.apply {
			selector = resources.getDrawable(R.drawable.focused, theme)
			adapter = FontListAdapter(context)
			onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
				val fontName = FontListAdapter.getFontName(position)
				prefs.edit().putString("slideshowFont", fontName).apply()
				setResult(Activity.RESULT_OK)
				refreshRows()
				previewView?.refreshOverlay()
				dialog.dismiss()
			}
		}
		dialog.show()
	}

	private fun openCustomTextDialog() {
		// This check also lets trial users in, although customTextTitle and customTextSummary
		// label the row as locked for them.
		if (!IAP.isBusiness(this) && !IAP.isLimitedBusiness(this) && !IAP.isTrial(this) && !SharedConstants.isNFolio()) {
			IAP.show(this, true)
			return
		}
		val previous = prefs.getString("slideshowCustomText", "")
		// A nullable var is needed because the show and cancel listeners refer to the dialog
		// before build() returns.
		var dialog: MaterialDialog? = null
		dialog = MaterialDialog.Builder(this)
			.customView(R.layout.custom_text, true)
			.positiveText(R.string.ok)
			.positiveFocus(true)
			.showListener {
				(dialog?.findViewById(R.id.custom_text) as? EditText)?.apply {
					// Pre-fills the field with the stored text and selects it all, so typing
					// replaces it. The field is located only once the dialog is shown.
					setText(Editable.Factory.getInstance().newEditable(previous))
					selectAll()
					requestFocus()
				}
			}
			.onPositive { materialDialog, _ ->
				val text = (materialDialog.findViewById(R.id.custom_text) as? EditText)?.text?.toString().orEmpty()
				prefs.edit().putString("slideshowCustomText", text).apply()
				setResult(Activity.RESULT_OK)
				previewView?.refreshOverlay()
				materialDialog.dismiss()
			}
			.onNegative { materialDialog, _ -> materialDialog.dismiss() }
			.cancelListener { dialog?.dismiss() }
			.negativeText(R.string.cancel)
			.autoDismiss(false)
			.cancelable(true)
			.build()
		SharedConstants.roundCorners(dialog!!)
		dialog.show()
	}

	/**
	 * Returns the label for the stored value, falling back to the default's label. For example, a
	 * stored "99" that is absent from the values array makes it use the default's index. If the
	 * default is missing too, the index is -1 and the result is an empty string.
	 */
	private fun selectedEntry(key: String, defaultValue: String, entriesRes: Int, valuesRes: Int): CharSequence {
		val selectedValue = prefs.getString(key, defaultValue) ?: defaultValue
		val entries = resources.getStringArray(entriesRes)
		val values = resources.getStringArray(valuesRes)
		val index = values.indexOf(selectedValue).takeIf { it >= 0 } ?: values.indexOf(defaultValue)
		return entries.getOrNull(index) ?: ""
	}

	/**
	 * Shows the stored location text, or a prompt string when none is set. The same key decides
	 * whether the weather detail rows are enabled.
	 */
	private fun locationSummary(): CharSequence = prefs.getString("weatherLocation", null) ?: getString(R.string.location_summary)

	/**
	 * Returns the title view and the summary view. A null or blank summary produces no view and a
	 * null second value, which is what SettingRow.summary stores.
	 */
	private fun addTextColumn(row: LinearLayout, colors: SettingsColors, title: CharSequence, summary: CharSequence?): Pair<TextView, TextView?> {
		val column = LinearLayout(this).apply {
			orientation = LinearLayout.VERTICAL
			gravity = Gravity.CENTER_VERTICAL
		}
		row.addView(column, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
		// Wide mode uses slightly smaller text, 16/13 sp instead of 17/14 sp, because each pane is
		// narrower.
		val titleView = titleText(title, colors.primaryText, if (wideLayout) 16f else 17f, Typeface.BOLD)
		column.addView(titleView)
		val summaryView = summary?.takeIf { it.isNotBlank() }?.let {
			titleText(it, colors.secondaryText, if (wideLayout) 13f else 14f, Typeface.NORMAL).apply {
				setPadding(0, dp(4), dp(12), 0)
				column.addView(this)
			}
		}
		return Pair(titleView, summaryView)
	}

	/**
	 * Each row is followed by one of these dividers, inset 20 dp on both sides;
	 * removeLegacyWeatherRow depends on that pairing.
	 */
	private fun addDivider(parent: LinearLayout, colors: SettingsColors) {
		parent.addView(View(this).apply {
			setBackgroundColor(colors.divider)
		}, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply {
			marginStart = dp(20)
			marginEnd = dp(20)
		})
	}

	/**
	 * The row is focusable and clickable so remote and keyboard focus land on it; its background
	 * highlights the focused and pressed states.
	 */
	private fun rowContainer(colors: SettingsColors): LinearLayout = LinearLayout(this).apply {
		orientation = LinearLayout.HORIZONTAL
		gravity = Gravity.CENTER_VERTICAL
		isFocusable = true
		isClickable = true
		minimumHeight = dp(64)
		setPadding(if (wideLayout) dp(16) else dp(20), if (wideLayout) dp(8) else dp(10), if (wideLayout) dp(14) else dp(16), if (wideLayout) dp(8) else dp(10))
		background = rowBackground(colors)
	}

	/**
	 * Labels are upper-cased with no extra letter spacing.
	 */
	private fun sectionLabel(title: CharSequence, colors: SettingsColors): TextView = titleText(title.toString().uppercase(), colors.sectionText, 13f, Typeface.BOLD).apply {
		setPadding(dp(4), dp(2), dp(4), dp(8))
		letterSpacing = 0f
	}

	private fun titleText(text: CharSequence, color: Int, sp: Float, style: Int): TextView = TextView(this).apply {
		this.text = text
		setTextColor(color)
		textSize = sp
		typeface = Typeface.create(Typeface.DEFAULT, style)
		includeFontPadding = true
	}

	/**
	 * A StateListDrawable uses the first matching state set, so the empty catch-all set must be
	 * added last or it would shadow the pressed and focused states.
	 */
	private fun rowBackground(colors: SettingsColors): StateListDrawable = StateListDrawable().apply {
		addState(intArrayOf(android.R.attr.state_pressed), rounded(colors.focused, dp(14).toFloat()))
		addState(intArrayOf(android.R.attr.state_focused), rounded(colors.focused, dp(14).toFloat()))
		addState(intArrayOf(), rounded(Color.TRANSPARENT, dp(14).toFloat()))
	}

	private fun rounded(color: Int, radius: Float): GradientDrawable = GradientDrawable().apply {
		setColor(color)
		cornerRadius = radius
	}

	/**
	 * Converts dp to px with rounding. For example, 18 dp at density 2.625 is 47.25 + 0.5 = 47.75,
	 * truncated to 47 px.
	 */
	private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}

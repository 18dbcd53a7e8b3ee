/*
 * Each public entry point is called on the main thread: it reads preferences there, launches on
 * the shared main scope, does network and parsing inside Dispatchers.IO, and sets views back on
 * the main thread. Every request goes through get, which swaps the host when the system property
 * is set and turns a non-success status into an IOException. Each launch catches failures, logs
 * them and leaves the views as they were, but rethrows cancellation. Both forecast sources are
 * turned into the same Forecast of data points, so the display code, icons and degree format are
 * the same for either. Only updateCurrentConditions returns its job, so only that request can be
 * cancelled by its caller.
 */
package com.bravazo.sharedlibrary.weather

import android.content.Context
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.res.ResourcesCompat
import com.bravazo.sharedlibrary.HttpUtils
import com.bravazo.sharedlibrary.IStopProgress
import com.bravazo.sharedlibrary.Logger
import com.bravazo.sharedlibrary.PhotoUtils
import com.bravazo.sharedlibrary.R
import com.bravazo.sharedlibrary.RemoteConfig
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import java.io.IOException
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.roundToInt

/**
 * The weather of the slideshow overlays and the search for the weather location.
 *
 * Places come from Open-Meteo's geocoding search. Current weather and the daily forecast come from
 * Pirate Weather's forecast API when remote config's `pirate_weather` holds a key, else from
 * Open-Meteo's forecast API (free, or its customer hosts with `open_meteo_api_key`); both are
 * read into PirateDataPoints. The air quality index comes from Open-Meteo's air-quality API, as
 * the index that `open_meteo_aqi` names (us_aqi unless set). The location is the one stored in
 * the preferences weatherLocation, weatherLat and weatherLon; units are "metric" (°C, km/h) or
 * "imperial" (°F, mph).
 *
 * The system property flickfolio.weather, a base address such as http://127.0.0.1:8080 (a
 * stand-in of these services), replaces the scheme and host of every address here; unset, the
 * services' own addresses stay.
 */
object SnapWeatherOperations {
    private const val PIRATE_WEATHER = "https://api.pirateweather.net"
    /**
     * Days asked for in the Open-Meteo query (forecast_days); the other branch returns however
     * many days its reply holds.
     */
    private const val DAYS = 5

    /**
     * Unknown keys are ignored, so the reply classes list only the fields read, and extra fields
     * don't fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Every request launches on this main-thread scope; its supervisor job keeps one failed launch
     * from cancelling the others.
     */
    private val scope = MainScope()

    /** A forecast reply: the place's time zone, the current conditions and the days from today. */
    private class Forecast(val timezone: String, val currently: PirateDataPoint?, val daily: List<PirateDataPoint>)

    /**
     * The defaults let a reply without currently or daily decode to an empty forecast instead of
     * failing, and the zone falls back to UTC for weekday names.
     */
    @Serializable
    private class PirateReply(val timezone: String = "UTC", val currently: PirateDataPoint? = null, val daily: PirateBlock? = null)

    @Serializable
    private class PirateBlock(val data: List<PirateDataPoint> = emptyList())

    @Serializable
    private class GeocodingReply(val results: List<Geolocation> = emptyList())

    @Serializable
    private class MeteoReply(val timezone: String = "UTC", val current: MeteoCurrent? = null, val daily: MeteoDaily? = null)

    /**
     * Only time and temperature are required; a missing weather code becomes 0, which maps to
     * Clear, and a missing is_day gives day icons.
     */
    @Serializable
    private class MeteoCurrent(
        val time: Long,
        @SerialName("temperature_2m") val temperature: Float,
        @SerialName("apparent_temperature") val apparent: Float? = null,
        @SerialName("relative_humidity_2m") val humidity: Float? = null,
        @SerialName("weather_code") val code: Int = 0,
        @SerialName("cloud_cover") val cloudCover: Float = 0f,
        @SerialName("wind_speed_10m") val windSpeed: Float = 0f,
        @SerialName("uv_index") val uvIndex: Float? = null,
        @SerialName("is_day") val isDay: Int = 1
    )

    /**
     * Parallel arrays indexed by day; entries may be null, and fetchForecast reads them with
     * getOrNull, so a shorter array gives null, not an exception.
     */
    @Serializable
    private class MeteoDaily(
        val time: List<Long>,
        @SerialName("weather_code") val code: List<Int?>,
        @SerialName("temperature_2m_max") val max: List<Float?>,
        @SerialName("temperature_2m_min") val min: List<Float?>,
        @SerialName("wind_speed_10m_max") val wind: List<Float?>,
        @SerialName("cloud_cover_mean") val cloud: List<Float?>
    )

    /**
     * Keyed by variable name, since the index requested is chosen by remote config at run time.
     */
    @Serializable
    private class AirQualityReply(val current: Map<String, JsonElement> = emptyMap())

    /** The name a place is stored and shown under: "Paris, Île-de-France", or just its name. */
    @JvmStatic
    fun cityName(location: Geolocation): String {
        val region = location.admin1
        // For example name Berlin with admin1 Berlin, or with admin1 null or blank, gives just
        // Berlin.
        return if (region.isNullOrBlank() || region == location.name) location.name else location.name + ", " + region
    }

    /**
     * Searches places by name and lists them in listView (items are Geolocations), then ends the
     * progress. A name that nothing matches leaves the list hidden and says so.
     */
    @JvmStatic
    fun updateLocations(search: String, listView: ListView, progress: IStopProgress) {
        val context = listView.context
        // The view work below runs on the main thread, and only the search itself runs on IO.
        scope.launch {
            val found = try {
                withContext(Dispatchers.IO) { searchLocations(search, null) }
            } catch (e: Exception) {
                // Cancellation is rethrown, not reported, so a cancelled request shows no toast.
                if (e is CancellationException) throw e
                Logger.log("Location search failed", e)
                progress.stopProgress()
                Toast.makeText(context, PhotoUtils.exceptionMessage(context, e, e.message), Toast.LENGTH_LONG).show()
                return@launch
            }
            // Reached on success or an empty result, so the progress ends on every path.
            progress.stopProgress()
            if (found.isEmpty()) {
                // Hiding the list keeps an earlier search's rows from being left on screen.
                listView.visibility = View.GONE
                Toast.makeText(context, R.string.location_not_found, Toast.LENGTH_LONG).show()
                return@launch
            }
            listView.adapter = LocationAdapter(found)
            listView.visibility = View.VISIBLE
        }
    }

    /**
     * Stores a first weather location: the city of the device's time zone ("Europe/Paris" gives
     * Paris), searched within the locale's country. A zone without a city stores nothing.
     */
    @JvmStatic
    fun loadDefaultLocation(context: Context) {
        val zone = TimeZone.getDefault().id
        // Zones without a slash, such as UTC, or under Etc/, such as Etc/GMT+3, name no city, so
        // nothing is searched.
        if (!zone.contains('/') || zone.startsWith("Etc/")) return
        // The last segment with underscores as spaces: America/Argentina/Buenos_Aires gives Buenos
        // Aires.
        val city = zone.substringAfterLast('/').replace('_', ' ')
        // The launch keeps only the application context, not the caller's.
        val appContext = context.applicationContext
        scope.launch {
            val found = try {
                // The locale's country, such as FR for fr_FR, narrows the search; an empty country
                // adds no filter.
                withContext(Dispatchers.IO) { searchLocations(city, Locale.getDefault().country) }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Logger.log("Default weather location not found", e)
                return@launch
            }
            // The first match is taken; no match stores nothing.
            val location = found.firstOrNull() ?: return@launch
            // Stored like a chosen place, so withForecast then finds weatherLocation set and uses
            // these coordinates.
            PreferenceManager.getDefaultSharedPreferences(appContext).edit()
                .putString("weatherLocation", cityName(location))
                .putString("weatherCountry", location.country)
                .putFloat("weatherLat", location.lat.toFloat())
                .putFloat("weatherLon", location.lon.toFloat())
                .apply()
        }
    }

    /** The icon and temperature beside the clock. */
    @JvmStatic
    fun updateCurrentWeather(units: String, icon: TextView, temp: TextView) {
        // The job isn't returned, so this request can't be cancelled by the caller; a reply with
        // no current block leaves both views as they were.
        withForecast(units, icon.context, false) { forecast ->
            val now = forecast.currently ?: return@withForecast
            showIcon(icon, now)
            temp.text = degrees(now.temperature)
        }
    }

    /**
     * The current conditions: icon, temperature and a line of the details the preferences ask for
     * (air quality, wind, UV index, humidity, feels like). The returned job is the request, for
     * cancelCurrentConditions.
     */
    @JvmStatic
    fun updateCurrentConditions(units: String, icon: TextView, temp: TextView, details: TextView): Job {
        val context = details.context
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Air quality costs a second request, so it is fetched only when the preference is on at
        // this call; the preference is read again when showing.
        return withForecast(units, context, prefs.getBoolean("weatherAirQuality", false)) { forecast ->
            val now = forecast.currently ?: return@withForecast
            showIcon(icon, now)
            temp.text = degrees(now.temperature)
            val parts = ArrayList<String>()
            if (prefs.getBoolean("weatherAirQuality", false) && now.airQualityIndex != null)
                parts.add(context.getString(R.string.weather_air_quality_value, now.airQualityIndex.roundToInt()))
            if (prefs.getBoolean("weatherWindSpeed", false))
                // The unit follows the units asked for: imperial gives mph, anything else km/h,
                // matching the request fetchForecast made.
                parts.add(context.getString(R.string.weather_wind_speed_value, now.windSpeed.roundToInt().toString() + if (units == "imperial") " mph" else " km/h"))
            if (prefs.getBoolean("weatherUvIndex", false) && now.uvIndex != null)
                parts.add(context.getString(R.string.weather_uv_index_value, now.uvIndex.roundToInt()))
            if (prefs.getBoolean("weatherHumidity", false) && now.humidity != null)
                // Humidity is held as a fraction, so 0.65 shows as 65; the Open-Meteo branch
                // divides its percent by 100 to match.
                parts.add(context.getString(R.string.weather_humidity_value, (now.humidity * 100).roundToInt()))
            // feelsLike wins when set; the Open-Meteo branch fills only apparentTemperature, so
            // its points fall back to that.
            val feelsLike = now.feelsLike ?: now.apparentTemperature
            if (prefs.getBoolean("weatherFeelsLike", false) && feelsLike != null)
                parts.add(context.getString(R.string.weather_feels_like_value, degrees(feelsLike)))
            details.text = parts.joinToString("  ·  ")
            // With no detail chosen or available the line is hidden, not shown empty.
            details.visibility = if (parts.isEmpty()) View.GONE else View.VISIBLE
        }
    }

    @JvmStatic
    fun cancelCurrentConditions(job: Job?) {
        // Cancelling before show runs keeps it from touching the views; a request already under
        // way still finishes, but withContext drops its result on return.
        job?.cancel()
    }

    /**
     * One day per view from today: "Today", then the weekday in the place's time zone; the day's
     * icon; its high, or high and low with weatherHighAndLow.
     */
    @JvmStatic
    fun updateWeatherForecasts(units: String, days: Array<TextView>, weather: Array<TextView>, temps: Array<TextView>) {
        // days must hold at least one view, and weather and temps at least as many as days, since
        // they share its index.
        val context = days[0].context
        val highAndLow = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("weatherHighAndLow", false)
        withForecast(units, context, false) { forecast ->
            val format = SimpleDateFormat("EEE", Locale.getDefault())
            format.timeZone = TimeZone.getTimeZone(forecast.timezone)
            // Only as many days as both the views and the reply allow; extra views keep their old
            // text.
            for (i in 0 until minOf(days.size, forecast.daily.size)) {
                val day = forecast.daily[i]
                // The point's time counts seconds, hence the factor of 1000; the first row is
                // always Today, whatever its date.
                days[i].text = if (i == 0) context.getString(R.string.today) else format.format(Date(day.time * 1000))
                showIcon(weather[i], day)
                // A missing low leaves nothing after the slash, as in 22° / .
                temps[i].text = if (highAndLow) degrees(day.temperatureMax) + " / " + degrees(day.temperatureMin) else degrees(day.temperatureMax)
            }
        }
    }

    /** Fetches the stored location's forecast off the main thread and hands it to show on it. */
    private fun withForecast(units: String, context: Context, airQuality: Boolean, show: (Forecast) -> Unit): Job {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The stored name decides, not the coordinates, since their defaults of 0 are a real
        // position.
        val located = prefs.getString("weatherLocation", null) != null
        val lat = prefs.getFloat("weatherLat", 0f).toDouble()
        val lon = prefs.getFloat("weatherLon", 0f).toDouble()
        // The job is returned even with no stored location; it then ends at once without calling
        // show.
        return scope.launch {
            if (!located) return@launch
            val forecast = try {
                withContext(Dispatchers.IO) {
                    val forecast = fetchForecast(lat, lon, units == "imperial")
                    val now = forecast.currently
                    // Both requests run in one IO block, so an exception from either lands in the
                    // catch below and nothing is shown.
                    if (airQuality && now != null)
                        Forecast(forecast.timezone, now.copy(airQualityIndex = fetchAirQuality(lat, lon)), forecast.daily)
                    else forecast
                }
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                Logger.log("Weather not loaded", e)
                return@launch
            }
            // Back on the main thread once the IO block returns.
            show(forecast)
        }
    }

    private fun fetchForecast(lat: Double, lon: Double, imperial: Boolean): Forecast {
        // A nonempty key picks this branch; otherwise Open-Meteo, with or without its own key (see
        // openMeteo).
        val pirateKey = RemoteConfig.string(RemoteConfig.PIRATE_WEATHER)
        if (pirateKey.isNotEmpty()) {
            // The key is a URL-encoded path segment; ca asks for Celsius with km/h wind and us for
            // Fahrenheit and mph; exclude drops the blocks not read.
            val reply = json.decodeFromString<PirateReply>(get(PIRATE_WEATHER + "/forecast/" + encode(pirateKey) + "/" + lat + "," + lon +
                    "?units=" + (if (imperial) "us" else "ca") + "&exclude=minutely,hourly,alerts&version=2"))
            // A reply without a daily block gives an empty list, not a failure.
            return Forecast(reply.timezone, reply.currently, reply.daily?.data ?: emptyList())
        }
        // timezone=auto makes the reply carry the place's zone and its local days;
        // timeformat=unixtime gives seconds; imperial adds Fahrenheit and mph.
        val reply = json.decodeFromString<MeteoReply>(get(openMeteo("api", "/v1/forecast?latitude=$lat&longitude=$lon" +
                "&current=temperature_2m,apparent_temperature,relative_humidity_2m,weather_code,cloud_cover,wind_speed_10m,uv_index,is_day" +
                "&daily=weather_code,temperature_2m_max,temperature_2m_min,wind_speed_10m_max,cloud_cover_mean" +
                "&timezone=auto&timeformat=unixtime&forecast_days=$DAYS" +
                if (imperial) "&temperature_unit=fahrenheit&wind_speed_unit=mph" else "")))
        val current = reply.current?.let {
            // Percentages become fractions, humidity 65 giving 0.65 and cloud cover 40 giving 0.4;
            // is_day 0 picks night icons.
            PirateDataPoint(it.time, summary(it.code), icon(it.code, it.isDay == 1), temperature = it.temperature,
                apparentTemperature = it.apparent, humidity = it.humidity?.div(100), uvIndex = it.uvIndex,
                windSpeed = it.windSpeed, cloudCover = it.cloudCover / 100)
        }
        // The time array sets the day count; a null or missing code counts as 0, so that day shows
        // as Clear, and daily icons are always the day kind.
        val daily = reply.daily?.let { d ->
            d.time.indices.map { i ->
                val code = d.code.getOrNull(i) ?: 0
                // A missing wind or cloud value becomes 0.
                PirateDataPoint(d.time[i], summary(code), icon(code, true), temperatureMax = d.max.getOrNull(i),
                    temperatureMin = d.min.getOrNull(i), windSpeed = d.wind.getOrNull(i) ?: 0f, cloudCover = (d.cloud.getOrNull(i) ?: 0f) / 100)
            }
        } ?: emptyList()
        return Forecast(reply.timezone, current, daily)
    }

    private fun fetchAirQuality(lat: Double, lon: Double): Float? {
        // The name is both the variable requested and the key read back; unset config asks for
        // us_aqi.
        val index = RemoteConfig.string(RemoteConfig.OPEN_METEO_AQI).ifEmpty { "us_aqi" }
        val reply = json.decodeFromString<AirQualityReply>(get(openMeteo("air-quality-api",
            "/v1/air-quality?latitude=$lat&longitude=$lon&current=" + encode(index))))
        // A missing key or a non-numeric value such as null gives null, and the air quality detail
        // is left out.
        return reply.current[index]?.jsonPrimitive?.floatOrNull
    }

    private fun searchLocations(name: String, countryCode: String?): List<Geolocation> {
        // Up to 20 matches, named in the device's language; the name is form-encoded, so Buenos
        // Aires goes out as Buenos+Aires.
        var query = "/v1/search?name=" + encode(name) + "&count=20&language=" + Locale.getDefault().language + "&format=json"
        if (!countryCode.isNullOrEmpty()) query += "&countryCode=" + countryCode
        return json.decodeFromString<GeocodingReply>(get(openMeteo("geocoding-api", query))).results
    }

    /** An Open-Meteo address: the free host, or the customer host with the key when one is set. */
    private fun openMeteo(api: String, query: String): String {
        val key = RemoteConfig.string(RemoteConfig.OPEN_METEO_API_KEY)
        // The query already holds a ?, so the key is added with &; api geocoding-api gives the
        // geocoding-api host, or customer-geocoding-api with a key.
        return if (key.isEmpty()) "https://$api.open-meteo.com$query"
        else "https://customer-$api.open-meteo.com$query&apikey=" + encode(key)
    }

    private fun get(url: String): String {
        val service = System.getProperty("flickfolio.weather")
        val address = if (service.isNullOrEmpty()) url else service + url.substring(url.indexOf('/', url.indexOf("//") + 2))
        // A blocking call, so get is only called inside the IO blocks; use closes the response on
        // every path.
        HttpUtils.client.newCall(Request.Builder().url(address).build()).execute().use { response ->
            val body = response.body?.string() ?: ""
            // A non-success status throws with its code, which callers log; an empty body on
            // success fails in decoding instead.
            if (!response.isSuccessful)
                throw IOException("HTTP " + response.code + " from the weather service")
            return body
        }
    }

    private fun encode(text: String): String = URLEncoder.encode(text, "UTF-8")

    /**
     * Rounds to the nearest whole degree, 21.5 giving 22° and -0.4 giving 0°; null gives an empty
     * string.
     */
    private fun degrees(value: Float?): String = if (value == null) "" else value.roundToInt().toString() + "°"

    /** Pirate Weather's icon name for a WMO weather code, as Open-Meteo gives it. */
    private fun icon(code: Int, day: Boolean): String = when (code) {
        // Codes not listed fall to rain, so 61 or 95 get the rain icon.
        0, 1 -> if (day) "clear-day" else "clear-night"
        2 -> if (day) "partly-cloudy-day" else "partly-cloudy-night"
        3 -> "cloudy"
        45, 48 -> "fog"
        56, 57, 66, 67 -> "sleet"
        in 71..77, 85, 86 -> "snow"
        else -> "rain"
    }

    /**
     * Grouped like icon, except that 95..99 get their own Thunderstorms summary while their icon
     * stays rain.
     */
    private fun summary(code: Int): String = when (code) {
        0, 1 -> "Clear"
        2 -> "Partly Cloudy"
        3 -> "Cloudy"
        45, 48 -> "Foggy"
        56, 57, 66, 67 -> "Sleet"
        in 71..77, 85, 86 -> "Snow"
        in 95..99 -> "Thunderstorms"
        else -> "Rain"
    }

    /** Shows a data point's icon as its glyph of the weathericons font, with its summary spoken. */
    private fun showIcon(view: TextView, point: PirateDataPoint) {
        // The font is fetched on each call; an icon name not listed gets the glyph of the else
        // branch.
        view.typeface = ResourcesCompat.getFont(view.context, R.font.weathericons)
        view.text = when (point.icon) {
            "clear-day" -> "\uf00d"
            "clear-night" -> "\uf02e"
            "rain" -> "\uf019"
            "snow" -> "\uf01b"
            "sleet" -> "\uf0b5"
            "wind" -> "\uf050"
            "fog" -> "\uf014"
            "cloudy" -> "\uf013"
            "partly-cloudy-day" -> "\uf002"
            "partly-cloudy-night" -> "\uf086"
            else -> "\uf07b"
        }
        // Screen readers speak the summary instead of the glyph text.
        view.contentDescription = point.summary
    }

    /** The places of a search; each row is the place's name over its country. */
    private class LocationAdapter(private val places: List<Geolocation>) : BaseAdapter() {
        override fun getCount(): Int = places.size

        /**
         * Returns the Geolocation itself, so a click handler reading the list's item gets the
         * place.
         */
        override fun getItem(position: Int): Geolocation = places[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when given one; both texts are rewritten, so none of its old
            // text remains.
            val row = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.geochoice, parent, false)
            row.findViewById<TextView>(R.id.title).text = cityName(places[position])
            row.findViewById<TextView>(R.id.subtitle).text = places[position].country
            return row
        }
    }
}

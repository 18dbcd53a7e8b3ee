package com.bravazo.sharedlibrary.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bravazo.sharedlibrary.R;
import com.bravazo.sharedlibrary.standin.WeatherService;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * The weather location is searched and picked as GeolocationLookupActivity does it, then the
 * slideshow overlay's clock and forecast views are filled the way OverlayHelper fills them, all
 * against the weather stand-in (GeolocationLookupActivity and OverlayHelper don't build yet).
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    private static final long NOW = 1752573600L; // 15 July 2025, 10:00 UTC

    private WeatherService service;
    private Activity activity;
    private boolean stopped;

    @Before
    public void setUp() throws Exception {
        service = new WeatherService().start();
        service.seed();
        service.setTime(NOW);
        System.setProperty("flickfolio.weather", service.url());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.Theme_SharedSettings);
        activity.setContentView(com.bravazo.flickfolio.R.layout.geolookup);
    }

    @After
    public void tearDown() {
        System.clearProperty("flickfolio.weather");
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("pirate_weather", ""));
        service.stop();
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private ListView search(String name) throws InterruptedException {
        ListView list = activity.findViewById(com.bravazo.flickfolio.R.id.listview);
        list.setVisibility(View.GONE);
        stopped = false;
        SnapWeatherOperations.updateLocations(name, list, () -> stopped = true);
        await(() -> stopped);
        return list;
    }

    @Test
    public void pickedPlaceShowsItsCurrentWeatherAndForecast() throws Exception {
        ListView list = search("paris");
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Paris, Texas", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("United States", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());

        // GeolocationLookupActivity.onItemClick
        Geolocation picked = (Geolocation) list.getAdapter().getItem(1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putString("weatherLocation", SnapWeatherOperations.cityName(picked)).putString("weatherCountry", picked.getCountry())
                .putFloat("weatherLat", (float) picked.getLat()).putFloat("weatherLon", (float) picked.getLon()).apply();
        assertEquals("Paris, Texas", prefs.getString("weatherLocation", null));

        prefs.edit().putBoolean("weatherHumidity", true).putBoolean("weatherHighAndLow", true).apply();
        LinearLayout overlay = new LinearLayout(activity);
        View clock = View.inflate(activity, R.layout.clock, overlay);
        View forecast = View.inflate(activity, R.layout.forecast, overlay);
        activity.setContentView(overlay);

        // As OverlayHelper.updateWeather, updateCurrentConditions and updateForecasts call them.
        TextView currentTemp = clock.findViewById(R.id.currentTemp);
        SnapWeatherOperations.updateCurrentWeather("metric", clock.findViewById(R.id.currentIcon), currentTemp);
        TextView details = forecast.findViewById(R.id.currentConditionsDetails);
        SnapWeatherOperations.updateCurrentConditions("metric", forecast.findViewById(R.id.currentConditionsIcon),
                forecast.findViewById(R.id.currentConditionsTemp), details);
        int[] ids = { R.id.day1, R.id.day2, R.id.day3, R.id.day4 };
        TextView[] days = new TextView[4], weather = new TextView[4], temps = new TextView[4];
        for (int i = 0; i < 4; i++) {
            View day = forecast.findViewById(ids[i]);
            days[i] = day.findViewById(R.id.day);
            weather[i] = day.findViewById(R.id.weather);
            temps[i] = day.findViewById(R.id.temp);
        }
        SnapWeatherOperations.updateWeatherForecasts("metric", days, weather, temps);
        await(() -> currentTemp.length() > 0 && details.length() > 0 && temps[3].length() > 0);

        // Open-Meteo's current values are those of the quarter hour.
        // The coordinates are stored as floats.
        double lat = (float) picked.getLat(), lon = (float) picked.getLon();
        WeatherService.Reading now = service.reading(lat, lon, NOW / 900 * 900);
        assertEquals(Math.round(Math.round(now.temperature * 10) / 10f) + "°", currentTemp.getText().toString());
        String summary = now.code == 0 ? "Clear" : now.code == 2 ? "Partly Cloudy" : now.code == 3 ? "Cloudy" : now.code == 71 ? "Snow" : "Rain";
        assertEquals(summary, clock.findViewById(R.id.currentIcon).getContentDescription().toString());
        assertEquals("Humidity " + Math.round(now.humidity) + "%", details.getText().toString());

        List<double[]> daily = service.days(lat, lon, "America/Chicago", 4);
        SimpleDateFormat weekday = new SimpleDateFormat("EEE", Locale.getDefault());
        weekday.setTimeZone(TimeZone.getTimeZone("America/Chicago"));
        assertEquals("Today", days[0].getText().toString());
        for (int i = 0; i < 4; i++) {
            if (i > 0)
                assertEquals(weekday.format(new Date((long) daily.get(i)[0] * 1000)), days[i].getText().toString());
            assertEquals(Math.round(Math.round(daily.get(i)[1] * 10) / 10f) + "° / " + Math.round(Math.round(daily.get(i)[2] * 10) / 10f) + "°",
                    temps[i].getText().toString());
            assertEquals(1, weather[i].length());
        }
    }

    @Test
    public void placeTheSearchDoesNotFindIsSaidSo() throws Exception {
        ListView list = search("Atlantis");
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(activity.getString(R.string.location_not_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pirateWeatherKeyTakesTheForecastFromPirateWeatherInTheUnitsAsked() throws Exception {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("pirate_weather", "any-key"));
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("weatherLocation", "Oslo")
                .putFloat("weatherLat", 59.9127f).putFloat("weatherLon", 10.7461f).apply();
        TextView icon = new TextView(activity), temp = new TextView(activity);
        SnapWeatherOperations.updateCurrentWeather("imperial", icon, temp);
        await(() -> temp.length() > 0);
        double celsius = service.reading(59.9127f, 10.7461f, NOW).temperature;
        assertEquals(Math.round(Math.round((celsius * 9 / 5 + 32) * 10) / 10f) + "°", temp.getText().toString());
    }
}

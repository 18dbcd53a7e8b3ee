package com.bravazo.sharedlibrary.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravazo.flickfolio.Home;
import com.bravazo.flickfolio.Constants;
import com.bravazo.flickfolio.GalleryActivity;
import com.bravazo.flickfolio.GeolocationLookupActivity;
import com.bravazo.flickfolio.data.SnapImage;
import com.bravazo.flickfolio.operations.Bravazo;
import com.bravazo.flickfolio.standin.PhotoService;
import com.bravazo.flickfolio.storage.Account;
import com.bravazo.sharedlibrary.LocalTabHelper;
import com.bravazo.sharedlibrary.OverlayHelper;
import com.bravazo.sharedlibrary.R;
import com.bravazo.sharedlibrary.standin.WeatherService;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The weather location is searched and picked in GeolocationLookupActivity, then a slideshow in
 * GalleryActivity shows that place's weather, the clock and the caption in its overlay
 * (OverlayHelper), against the weather and photo stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    private static final long NOW = 1752573600L; // 15 July 2025, 10:00 UTC

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private WeatherService service;

    @Before
    public void setUp() throws Exception {
        service = new WeatherService().start();
        service.seed();
        service.setTime(NOW);
        System.setProperty("flickfolio.weather", service.url());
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

    /** Types the name in the lookup screen's search field and presses its search button. */
    private GeolocationLookupActivity search(String name) throws InterruptedException {
        GeolocationLookupActivity lookup = Robolectric.buildActivity(GeolocationLookupActivity.class).setup().get();
        ((EditText) lookup.findViewById(com.bravazo.flickfolio.R.id.search)).setText(name);
        lookup.findViewById(com.bravazo.flickfolio.R.id.searchButton).performClick();
        await(() -> lookup.m_progressDialog == null);
        return lookup;
    }

    @Test
    public void pickedPlaceShowsItsWeatherClockAndCaptionInTheSlideshow() throws Exception {
        GeolocationLookupActivity lookup = search("paris, France");
        ListView list = lookup.findViewById(com.bravazo.flickfolio.R.id.listview);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Paris, Texas", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("United States", ((TextView) row.findViewById(R.id.subtitle)).getText().toString());
        list.performItemClick(row, 1, 1);
        assertTrue(lookup.isFinishing());
        assertEquals("Paris, Texas", prefs.getString("weatherLocation", null));

        // A slideshow of an album of the photo service, as the album screen's play key starts it.
        PhotoService photos = new PhotoService(Constants.FLICKR_SECRET).start();
        System.setProperty("flickfolio.service", photos.url());
        try {
            String user = photos.addUser("walker", "Sam Walker");
            photos.addSet(user, "Coast", photos.addPhoto(user, "Harbour", PhotoService.jpeg(64, 48, 0x3366aa)));
            Account account = Home.authorize();
            SnapImage album = null;
            for (SnapImage each : Bravazo.getInstance(context, account).getAlbums(context, 0, true, false, true, LocalTabHelper.TYPE_SERVICE))
                if ("Coast".equals(each.get("title")))
                    album = each;

            // On a network with internet, which the overlay checks before asking for the weather.
            ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
            NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
            shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
            prefs.edit().putBoolean("slideshowClock", true).putBoolean("weatherCurrentConditions", true).putBoolean("weatherForecast", true)
                    .putBoolean("weatherHumidity", true).putBoolean("weatherHighAndLow", true).putBoolean("slideshowCaptions", true).apply();
            Intent intent = new Intent(context, GalleryActivity.class).putExtra("account", account).putExtra("album", album)
                    .putExtra("slideshow", true);
            GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
            TextView clock = gallery.findViewById(R.id.clock), currentTemp = gallery.findViewById(R.id.currentTemp);
            TextView details = gallery.findViewById(R.id.currentConditionsDetails), caption = gallery.findViewById(com.bravazo.flickfolio.R.id.slideshow_subject);
            View lastDay = gallery.findViewById(R.id.day4);
            await(() -> clock != null && clock.length() > 0 && currentTemp.length() > 0 && details.length() > 0
                    && ((TextView) lastDay.findViewById(R.id.temp)).length() > 0 && caption.length() > 0);

            assertEquals(OverlayHelper.timeNoAmPm(gallery, System.currentTimeMillis()), clock.getText().toString());
            assertEquals("Harbour", caption.getText().toString());
            // Open-Meteo's current values are those of the quarter hour; the coordinates are stored as floats.
            double lat = prefs.getFloat("weatherLat", 0), lon = prefs.getFloat("weatherLon", 0);
            WeatherService.Reading now = service.reading(lat, lon, NOW / 900 * 900);
            assertEquals(Math.round(Math.round(now.temperature * 10) / 10f) + "°", currentTemp.getText().toString());
            assertEquals("Humidity " + Math.round(now.humidity) + "%", details.getText().toString());
            List<double[]> daily = service.days(lat, lon, "America/Chicago", 4);
            int[] ids = { R.id.day1, R.id.day2, R.id.day3, R.id.day4 };
            for (int i = 0; i < 4; i++)
                assertEquals(Math.round(Math.round(daily.get(i)[1] * 10) / 10f) + "° / " + Math.round(Math.round(daily.get(i)[2] * 10) / 10f) + "°",
                        ((TextView) gallery.findViewById(ids[i]).findViewById(R.id.temp)).getText().toString());
            assertEquals("Today", ((TextView) gallery.findViewById(R.id.day1).findViewById(R.id.day)).getText().toString());
        } finally {
            System.clearProperty("flickfolio.service");
            photos.stop();
        }
    }

    @Test
    public void placeTheSearchDoesNotFindIsSaidSo() throws Exception {
        GeolocationLookupActivity lookup = search("Atlantis");
        assertEquals(View.GONE, lookup.findViewById(com.bravazo.flickfolio.R.id.listview).getVisibility());
        assertEquals(context.getString(R.string.location_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(lookup.isFinishing());
        assertNull(prefs.getString("weatherLocation", null));
    }

    @Test
    public void pirateWeatherKeyTakesTheForecastFromPirateWeatherInTheUnitsAsked() throws Exception {
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(Collections.singletonMap("pirate_weather", "any-key"));
        prefs.edit().putString("weatherLocation", "Oslo")
                .putFloat("weatherLat", 59.9127f).putFloat("weatherLon", 10.7461f).apply();
        TextView icon = new TextView(context), temp = new TextView(context);
        SnapWeatherOperations.updateCurrentWeather("imperial", icon, temp);
        await(() -> temp.length() > 0);
        double celsius = service.reading(59.9127f, 10.7461f, NOW).temperature;
        assertEquals(Math.round(Math.round((celsius * 9 / 5 + 32) * 10) / 10f) + "°", temp.getText().toString());
    }
}

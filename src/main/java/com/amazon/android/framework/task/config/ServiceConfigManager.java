package com.amazon.android.framework.task.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.android.metrics.MetricManager;
import com.amazon.android.metrics.MetricName;
import com.amazon.android.framework.inject.Inject;
import com.amazon.android.framework.inject.InjectionAware;
import com.amazon.android.framework.inject.Injector;
import com.amazon.android.framework.loader.ConfigLoadEvent;
import com.amazon.android.framework.util.ConfigUtils;
import com.amazon.android.framework.util.Logger;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Manager to load from shared preferences and provide locked config (i.e. read-only) for service config.
 * The class also helps fetch the enablement status for version 3.
 */
public class ServiceConfigManager implements InjectionAware {

    private static final Logger LOGGER = new Logger("ServiceConfigManager");

    private static final String PREFERENCES_NAME = "kiwi_config_preferences";
    private static final String SERVICE_CONFIG_KEY = "serviceConfig";

    @Inject
    Injector configLoader;

    /** The application context. */
    private final Context context;
    /** Internal service config field that is used to serve requests. */
    private ServiceConfig serviceConfig;
    /**
     * Volatile so the unlocked check in ensureLoaded sees a load finished on another thread; load
     * itself is synchronized, so the body runs once.
     */
    private volatile boolean loaded = false;
    private boolean isVersion3;
    private String clientVersion;

    /**
     * Public ctor. The instance of this class will be lazy loaded.
     * The clients will have to call the load() method
     * to set up the service configuration.
     *
     * @param context The application context
     */
    // CHECKSTYLE:OFF HiddenFieldCheck
    public ServiceConfigManager(final Context context) {
        this.context = context;
    }
    // CHECKSTYLE:ON HiddenFieldCheck

    /**
     * Load service config state.
     */
    public synchronized void load() {
        // After the first load this is a no-op, so values written later by storeConfig are not
        // re-read into this instance.
        if (loaded) {
            return;
        }

        final SharedPreferences preferences = getPreferences();
        final String configString = preferences.getString(SERVICE_CONFIG_KEY, null);
        if (configString != null) {
            try {
                // fromJson already returns defaults on bad input; this catch is a second guard so
                // serviceConfig is never left null.
                serviceConfig = ServiceConfig.fromJson(configString);
            } catch (final Exception exception) {
                LOGGER.warn("Exception received while parsing json from shared prefs.");
                serviceConfig = new ServiceConfig();
            }
        } else {
            serviceConfig = new ServiceConfig();
        }

        // reading version 3 enablement from the stored client version

        clientVersion = preferences.getString("clientVersion", "1.0.0");
        // With no stored version, "1.0.0" is used, so version 3 stays off until a version is
        // stored or set.
        isVersion3 = ConfigUtils.meetsVersion(clientVersion, "3.0.0");

        // Set last; the volatile write makes serviceConfig and isVersion3 visible to any thread
        // that then reads loaded as true.
        loaded = true;
    }

    /**
     * Load service config state in background thread.
     */
    public void startLoadingInBackground() {
        LOGGER.debug("ServiceConfigManager: Starting background thread to load service config.");

        // Each call creates its own single-thread executor, and the finally block shuts it down
        // after its one task, so no thread is kept.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    LOGGER.debug("ServiceConfigManager: Starting the executor at "
                            + System.currentTimeMillis());
                    ConfigLoadEvent metricEvent = new ConfigLoadEvent();
                    // configLoader is only set by injection, so this must not run before this
                    // instance is injected.
                    configLoader.inject(metricEvent);
                    metricEvent.execute();
                    LOGGER.debug("ServiceConfigManager: Completing the executor at "
                            + System.currentTimeMillis());
                } catch (final Exception e) {
                    LOGGER.warn("Exception occurred while loading service config: " + e);
                } finally {
                    executor.shutdownNow();
                }
            }
        });
    }

    /**
     * Store task config values into SharedPreferences.
     *
     * @param config
     *            Dictionary of key-value pairs to update the task config
     */
    public void storeConfig(final Map config) {
        // Loading first guarantees serviceConfig is non-null as the base the map is merged onto.
        ensureLoaded();

        // A null map writes nothing.
        if (config == null) {
            return;
        }

        // Overlay the passed map onto the existing config
        final JSONObject updatedConfig = ConfigUtils.mergeConfig(config, serviceConfig);

        // Both keys go in one edit; clientVersion is written only when the map has one. The
        // in-memory serviceConfig and isVersion3 are not updated here.
        final SharedPreferences.Editor editor = getPreferences().edit()
                .putString(SERVICE_CONFIG_KEY, updatedConfig.toString());
        final Object newClientVersion = config.get("clientVersion");
        if (newClientVersion != null) {
            editor.putString("clientVersion", newClientVersion.toString());
        }
        editor.apply();
    }

    @Override
    public void onInjected() {
        // Injection triggers a synchronous load on the injecting thread.
        load();
    }

    /**
     * Sets the client version and updates the version 3 flag.
     * @param version The client version
     */
    public void setClientVersion(final String version) {
        // Not persisted; a fresh load reads the stored clientVersion instead.
        clientVersion = version;
        isVersion3 = ConfigUtils.meetsVersion(version, "3.0.0");

        if (isVersion3) {
            // The metric is recorded on every call whose version meets 3.0.0, not only on the
            // first.
            MetricManager.getInstance()
                    .addMetric(MetricName.KW_PAR_ON.name(), null, System.currentTimeMillis());
        }
    }

    /**
     * Fetches service configuration from shared preferences.
     * @return ServiceConfig
     */
    public ServiceConfig getServiceConfig() {
        ensureLoaded();
        return serviceConfig;
    }

    /**
     * Returns true if the client version supports version 3 of the service.
     * @return whether version 3 is supported
     */
    public boolean isVersion3Supported() {
        return isVersion3;
    }

    /**
     * Returns true if version 3 is enabled.
     * @return whether version 3 is enabled
     */
    public boolean isVersion3Enabled() {
        return isVersion3;
    }

    /***
     * Provides the shared preferences in Kiwi's context.
     *
     * @return The shared preferences.
     */
    private SharedPreferences getPreferences() {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    private void ensureLoaded() {
        // Checked without the lock; load rechecks under the lock, so racing callers still load
        // once.
        if (!loaded) {
            load();
        }
    }

    /**
     * Clears all the preferences from SharedPreferences file.
     */
    public void clearPreferences() {
        try {
            // This does not reset loaded, so the current in-memory values remain until a new
            // instance loads.
            getPreferences().edit().clear().apply();
        } catch (Exception e) {
            LOGGER.error("Error received while clearing data from SharedPreferences. " + e);
        }
    }
}

package com.amazon.android.framework.task.config;

import android.util.Log;

import com.amazon.android.framework.util.ConfigUtils;

import org.json.JSONObject;

/**
 * Controls service level configurations like the thread pool sizes.
 * Default values should be instantiated through the default ctor.
 */
public class ServiceConfig {
    private static final String LOG_TAG = "Kiwi";
    private final int schedulerPoolCore;
    private final int schedulerPoolMax;
    private final int schedulerPoolQueue;

    private final int callbackPoolCore;
    private final int callbackPoolMax;
    private final int callbackPoolQueue;

    private final int commandExecutionTimeout;
    private final int serviceIdleTimeout;

    /**
     * Creates a service config.
     *
     * @param schedulerPoolCore      Scheduler core threads
     * @param schedulerPoolMax       Scheduler max threads
     * @param schedulerPoolQueue     Scheduler queue size
     * @param callbackPoolCore       Callback core threads
     * @param callbackPoolMax        Callback max threads
     * @param callbackPoolQueue      Callback queue size
     * @param commandExecutionTimeout Command execution timeout
     * @param serviceIdleTimeout      Service idle timeout
     */
    public ServiceConfig(final int schedulerPoolCore, final int schedulerPoolMax,
            final int schedulerPoolQueue, final int callbackPoolCore, final int callbackPoolMax,
            final int callbackPoolQueue, final int commandExecutionTimeout, final int serviceIdleTimeout) {
        // Values are stored as given, with no range checks, so zero or negative sizes reach
        // whoever builds the pools.
        this.schedulerPoolCore = schedulerPoolCore;
        this.schedulerPoolMax = schedulerPoolMax;
        this.schedulerPoolQueue = schedulerPoolQueue;

        this.callbackPoolCore = callbackPoolCore;
        this.callbackPoolMax = callbackPoolMax;
        this.callbackPoolQueue = callbackPoolQueue;

        this.commandExecutionTimeout = commandExecutionTimeout;
        this.serviceIdleTimeout = serviceIdleTimeout;
    }

    /** Default values for service config. */
    // CHECKSTYLE:OFF MagicNumberCheck
    public ServiceConfig() {
        // These defaults must stay equal to the fallbacks in fromJson: 1 core and 1 max thread and
        // a queue of 100 for each pool, then 30 and 60 for the two timeouts.
        this(1, 1, 100, 1, 1, 100, 30, 60);
    }
    // CHECKSTYLE:ON MagicNumberCheck

    /**
     * @param jsonString   The json string to parse
     * @return ServiceConfig a new instance based on the json string provided
     */
    // CHECKSTYLE:OFF MagicNumberCheck
    public static ServiceConfig fromJson(final String jsonString) {
        final JSONObject json;

        // A null or empty string skips parsing and silently yields the defaults, with nothing
        // logged.
        if (jsonString != null && !jsonString.isEmpty()) {
            try {
                json = new JSONObject(jsonString);

                // Each key falls back on its own, so {"callbackPoolMax":4} gives a max of 4 with
                // every other field at its default.
                final int callbackPoolCore = ConfigUtils.getInt(json, "callbackPoolCore", 1);
                final int callbackPoolMax = ConfigUtils.getInt(json, "callbackPoolMax", 1);
                final int callbackPoolQueue = ConfigUtils.getInt(json, "callbackPoolQueue", 100);
                final int schedulerPoolCore = ConfigUtils.getInt(json, "schedulerPoolCore", 1);
                final int schedulerPoolMax = ConfigUtils.getInt(json, "schedulerPoolMax", 1);
                final int schedulerPoolQueue = ConfigUtils.getInt(json, "schedulerPoolQueue", 100);
                final int commandExecutionTimeout = ConfigUtils.getInt(json, "commandExecutionTimeout", 30);
                final int serviceIdleTimeout = ConfigUtils.getInt(json, "serviceIdleTimeout", 60);

                // The constructor is positional and takes scheduler values first, unlike the read
                // order above, so swapped arguments would compile silently.
                return new ServiceConfig(schedulerPoolCore, schedulerPoolMax, schedulerPoolQueue, callbackPoolCore,
                        callbackPoolMax, callbackPoolQueue, commandExecutionTimeout, serviceIdleTimeout);
            } catch (final Exception e) {
                // Any exception, including malformed JSON, is logged and falls through to the
                // defaults, so callers never see a parse error.
                Log.e(LOG_TAG, "Error parsing service config: ", e);
            }
        }

        return new ServiceConfig();
    }
    // CHECKSTYLE:ON MagicNumberCheck

    public int getSchedulerPoolCore() {
        return schedulerPoolCore;
    }

    public int getSchedulerPoolMax() {
        return schedulerPoolMax;
    }

    public int getSchedulerPoolQueue() {
        return schedulerPoolQueue;
    }

    public int getCallbackPoolCore() {
        return callbackPoolCore;
    }

    public int getCallbackPoolMax() {
        return callbackPoolMax;
    }

    public int getCallbackPoolQueue() {
        return callbackPoolQueue;
    }

    public int getCommandExecutionTimeout() {
        return commandExecutionTimeout;
    }

    public int getServiceIdleTimeout() {
        return serviceIdleTimeout;
    }
}

/*
 * Keeps one MixpanelAPI in the companion object for the whole process. init stores the token and
 * calls initMixpanel, which creates the instance on the application context the first time and
 * identifies the user whenever an ID is stored. A later initMixpanel call only identifies again.
 * Every log method ends in logEvent(name, params), which turns an optional Bundle into JSON
 * properties.
 */
package com.bravazo.sharedlibrary

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager

import com.mixpanel.android.mpmetrics.MixpanelAPI

import org.json.JSONObject

/**
 * Usage events, handed to Mixpanel under the project token given to init. Events logged before
 * init are dropped.
 */
class Analytics {
    companion object {
        private var token: String? = null
        private var mixpanel: MixpanelAPI? = null

        @JvmStatic
        fun init(context: Context, projectToken: String) {
            token = projectToken
            initMixpanel(context)
        }

        /** Opens the Mixpanel instance, if init gave a token, and names the user by the support ID. */
        @JvmStatic
        @Synchronized
        fun initMixpanel(context: Context) {
            // No token means init was never called, so nothing is created.
            val projectToken = token ?: return
            if (mixpanel == null) {
                try {
                    // On failure mixpanel stays null: later events are dropped, and a later call
                    // tries again.
                    mixpanel = MixpanelAPI.getInstance(context.applicationContext, projectToken, false)
                } catch (t: Throwable) {
                    Logger.log("Mixpanel init", t)
                    return
                }
            }
            val id = PreferenceManager.getDefaultSharedPreferences(context).getString("crashlyticsUserId", null)
            if (id != null)
                mixpanel?.identify(id)
        }

        @JvmStatic
        fun logEvent(name: String) {
            logEvent(name, null)
        }

        @JvmStatic
        fun logEvent(name: String, params: Bundle?) {
            val properties = JSONObject()
            if (params != null) {
                for (key in params.keySet())
                    // JSONObject.wrap turns arrays, collections and maps into JSON values and
                    // gives null for values it can't convert. put with a null value leaves the key
                    // out.
                    properties.put(key, JSONObject.wrap(params.get(key)))
            }
            mixpanel?.track(name, properties)
        }

        /** Counts a call to the photo service's API, such as "api_search". */
        @JvmStatic
        fun logGoogleEvent(name: String) {
            logEvent(name)
        }

        /** An action that the trial lets the user try, such as "upload" or "slideshow". */
        @JvmStatic
        fun logTrialAction(context: Context, action: String) {
            val params = Bundle()
            params.putString("action", action)
            logEvent("trial_action", params)
        }
    }
}

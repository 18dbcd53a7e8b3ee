/*
 * Centralizes the app's access to Firebase Remote Config. A long list of string constants names
 * the backend parameters, and static helpers read those parameters as String, Boolean, Long or
 * Double. Every reader goes through remoteConfig(), which returns the Firebase singleton and, on
 * the first call in the process, applies a six-hour minimum fetch interval guarded by sSetConfig.
 * fetch() asks Firebase to download and activate new values, while the readers return whatever set
 * is active at call time. startupMessage() adds a store-specific key choice and an empty-to-null
 * mapping on top of string().
 */
package com.bravazo.sharedlibrary

import com.google.firebase.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.remoteConfig
import com.google.firebase.remoteconfig.remoteConfigSettings

class RemoteConfig {
    companion object {
        @JvmField
        var sSetConfig: Boolean = false

        /**
         * Parameter names as stored in the Remote Config backend, each passed unchanged to
         * getValue by the readers below. Because these are const val, each string is inlined at
         * compile time into the Kotlin and Java code that uses it. Editing a value therefore takes
         * effect only where callers are recompiled, and it must match the backend key exactly.
         */
        const val PHOTOSTREAM_PAGES = "photostream_pages"
        const val REFRESH_MAX_ITEMS = "refresh_max_items"
        const val LIMIT_REFRESH_INDEX = "limit_refresh_index"
        const val LIMIT_REFRESH_TIME = "limit_refresh_time"

        /**
         * Constant names and key strings do not always match: MINIMUM_STORAGE_ALLOWED maps to
         * min_storage_allowed. The backend is searched for the string, never for the Kotlin name.
         */
        const val MINIMUM_STORAGE_ALLOWED = "min_storage_allowed"
        const val FREE_SPACE_RESERVE = "free_space_reserve"
        const val TV_RESERVE_FREE_SPACE = "tv_reserve_free_space"
        const val VIDEO_CACHE_FREE_RESERVE = "video_cache_free_reserve"
        const val VIDEO_CACHE_FREE_SPACE_RATIO = "video_cache_free_space_ratio"
        const val ESTIMATE_RESERVE = "estimate_reserve"

        /**
         * Two more names that differ from their keys: BUSINESS_BENEFITS_LIGHT reads
         * benefits_light, and HIGHER_REFRESH_RATE_CUSTOMERS reads high_refresh_customers.
         */
        const val BUSINESS_BENEFITS_LIGHT = "benefits_light"
        const val HIGHER_REFRESH_RATE_CUSTOMERS = "high_refresh_customers"
        /**
         * The eight ENABLE_PICKER_UPGRADE constants use keys ending in fix1 through fix8 rather
         * than upgrade. Renaming a constant leaves the backend key unchanged, while editing a
         * string points that flag at a different parameter.
         */
        const val ENABLE_PICKER_UPGRADE1 = "enable_picker_fix1"
        const val ENABLE_PICKER_UPGRADE2 = "enable_picker_fix2"
        const val ENABLE_PICKER_UPGRADE3 = "enable_picker_fix3"
        const val ENABLE_PICKER_UPGRADE4 = "enable_picker_fix4"
        const val ENABLE_PICKER_UPGRADE5 = "enable_picker_fix5"
        const val ENABLE_PICKER_UPGRADE6 = "enable_picker_fix6"
        const val ENABLE_PICKER_UPGRADE7 = "enable_picker_fix7"
        const val ENABLE_PICKER_UPGRADE8 = "enable_picker_fix8"
        /**
         * RETRY_UPLOAD_ON_ERROR looks up retry_upload, so a backend parameter named after the
         * constant would be ignored.
         */
        const val RETRY_UPLOAD_ON_ERROR = "retry_upload"

        const val NEW_WELCOME_TEXT = "new_welcome_text"
        /**
         * The key is spelled out as authenticate_when_tempauth, longer than the constant name.
         */
        const val AUTH_WHEN_TEMPAUTH = "authenticate_when_tempauth"
        const val EXPAND_ALBUM_SHARES = "expand_album_shares"
        const val ENABLE_AUTO_UPLOAD = "enable_auto_upload"
        const val ENABLE_AUTO_UPLOAD_HIGH = "enable_auto_upload_high"
        const val HIDE_SHARED = "hide_shared"


        const val FLICKR_SWITCH_NEW = "flickr_switch_new"
        const val FLICKR_DIRECT = "flickr_direct"
        const val FLICKR_DOWNLOAD_DELAY = "flickr_download_delay"
        const val ENABLE_UPLOAD_GEO = "enable_upload_geo"
        const val NEW_SORT = "new_sort"
        const val NEW_BLUR = "new_blur"
        const val NEW_DLNA_LOAD = "new_dlna_load"
        const val NEW_AUDIO_FOCUS = "new_audio_focus"
        const val KENBURNS_ZOOM = "kenburns_zoom"
        const val GOOGLE_SSO = "google_sso"
        const val EXTEND_CUTOFF = "extend_cutoff"

        /**
         * These keys share the video_preload prefix but are separate parameters; nothing in this
         * file links them, so setting one in the backend does not change what the others return.
         */
        const val VIDEO_PRELOAD = "video_preload"
        const val VIDEO_PRELOAD_CELLULAR = "video_preload_cellular"
        const val VIDEO_PRELOAD_PHOTO_REMAINING = "video_preload_photo_remaining"
        const val VIDEO_PRELOAD_VIDEO_REMAINING = "video_preload_video_remaining"
        const val VIDEO_PRELOAD_ON_SWIPE = "video_preload_on_swipe"
        const val VIDEO_PRELOAD_ON_TAP = "video_preload_on_tap"
        const val VIDEO_FIRST_RENDER_TIMEOUT = "video_first_render_timeout"


        const val ALLOW_FLICKR_LOGINS = "allow_flickr_logins"
        const val HANDLE_LOCAL_THUMBNAILS = "handle_local_thumbnails"
        const val PRELOAD_TIMEOUT = "preload_timeout"
        const val ENABLE_OFFLINE = "enable_offline"
        const val CHECK_RECENTS = "check_recents"
        const val RESTRICT_TO_K_SIZE = "restrict_to_k_size"
        const val USE_HLS = "use_hls"
        const val OPEN_METEO_API_KEY = "open_meteo_api_key"
        const val PIRATE_WEATHER = "pirate_weather"
        const val DROPBOX_TEMP_LINK_TIME = "dropbox_temp_link_time"
        const val DROPBOX_VERIFIER = "dropbox_verifier"
        const val CHECK_DATE_TIME = "check_date_time"
        const val ALLOW_QR_LOGIN = "allow_qr_login"
        const val RC_DIAG_CONNECTION = "rc_diag_connection"
        const val CONFIRM_ACCOUNT = "confirm_account"
        const val FORCE_DECODER = "force_decoder"
        const val CAST_IP_FIX = "cast_ip_fix"
        const val DAYDREAM_RESTART = "daydream_restart"

        const val WAIT_FOR_LOAD_DELAY = "wait_for_load_delay"
        const val WAIT_UNTIL_LOADED = "wait_until_loaded"
        const val GOOGLE_LAST_REFRESH = "google_last_refresh"
        const val ONLY_REFRESH_SINGLE = "only_refresh_single"
        const val DISABLE_REFRESH = "disable_refresh"
        const val SHOW_PIXFOLIO_DISCOUNT = "show_pixfolio_discount"

        const val BLUR_MIN_MEMORY = "blur_min_memory"
        const val BLUR_MIN_VERSION = "blur_min_version"
        const val VIDEO_CACHE_ENABLED = "video_cache_enabled"
        const val VIDEO_CACHE_SIZE = "video_cache_size"
        const val VIDEO_CACHE_MIN_SIZE = "video_cache_min_size"
        const val VIDEO_CACHE_MAX_SIZE = "video_cache_max_size"
        const val VIDEO_CACHE_MAX_COUNT = "video_cache_max_count"
        const val VIDEO_CACHE_ALLOW_SIZE = "video_cache_allow_size"
        const val VIDEO_CACHE_ALLOW_MANUAL = "video_cache_allow_manual"
        const val VIDEO_CACHE_ALLOW_MULTI = "video_cache_allow_multi"
        const val VIDEO_CACHE_ALLOW_SLIDESHOW = "video_cache_allow_slideshow"

        const val ENABLE_LEMON = "enable_lemon"
        const val FORCE_TEXTURE_VIEW = "force_texture_view"
        const val FORCE_VIDEO_ASYNC = "force_video_async"

        /**
         * A constant holds only the key. Whether its value is read with string, bool, number or
         * double_ is decided at the call site, and the backend text must suit that conversion.
         */
        const val FREETRIAL20 = "freetrial20"
        const val IMPORT_TIMEOUT = "import_timeout"
        const val FLICKR_BROWSER_GOOGLE = "flickr_browser_google"
        const val FLICKR_BROWSER_AMAZON = "flickr_browser_amazon"
        const val GOOGLE_URL_DELAY = "google_url_delay"
        const val RESIZE_THUMBNAILS = "resize_thumbnails"
        const val HTTP_TIMEOUT = "http_timeout"
        const val EXIF_READ_SIZE = "exif_read_size"
        const val MAX_YEAR_SIZE = "max_year_size"
        const val TWENTY_MIN_SHOWS = "twenty_min_shows"
        const val THIRD_MIN_SHOWS = "third_min_shows"
        const val DISCOUNT_MIN_SHOWS = "discount_min_shows"
        const val BUY_DELAY = "buy_delay"
        const val BUY_REPEAT = "buy_repeat"
        const val BUY_EXPIRE = "buy_expire"
        const val TRIAL_DAYS = "trial_days"
        const val MAX_ALBUMS = "max_albums"
        const val MAX_ALBUM_SIZE = "max_album_size"
        const val API_SERVER = "api_server"
        const val GOOGLEPLAY_FALLBACK = "googleplay_fallback"
        const val REGISTER_REVENUECAT = "register_revenuecat"
        const val SHOW_YEARLY_IAP = "show_yearly_iap"

        const val MAXMIND_PERCENT = "maxmind_percent"
        const val MAXMIND_FREE_PERCENT = "maxmind_free_percent"
        const val PERSONAL_TRIAL = "personal_trial"

        const val EASY_DISCOUNT_10 = "easy_discount_10"
        const val L_DISCOUNT_10 = "l_discount_10"
        const val L_DISCOUNT_20 = "l_discount_20"
        const val L_DISCOUNT_33 = "l_discount_33"
        const val ASK_READ_ONLY = "ask_read_only"
        const val SIMPLE_PRO_SUBTITLE = "simple_pro_subtitle"

        const val AUTO_EXTEND_TRIAL = "auto_extend_trial"

        const val ACCELERATE_TVS = "accelerate_tvs"
        const val SUBTITLE_LIGHT = "subtitle_light"

        const val ALBUM_PAGES = "album_pages"
        const val OLDEST_YEAR = "oldest_year"

        const val HIDE_TV_PURCHASE_BUTTON = "hide_tv_purchase_button"
        const val TV_LOGIN_DOMAIN = "tv_login_domain"
        const val TV_LOGIN_DELAY = "tv_login_delay"
        const val TV_LOGIN_REPEAT = "tv_login_repeat"
        const val TV_LOGIN_EXPIRE = "tv_login_expire"

        const val REVIEW_MIN_USES = "review_min_uses"
        const val REVIEW_TV_GOOGLEPLAY = "review_tv_googleplay"

        const val MAX_SLIDESHOW_ITEMS = "max_slideshow_items"
        const val MAX_SLIDESHOW_DEPTH = "max_slideshow_depth"
        const val CUTOFF_GOOGLE_PLAY = "cutoff_google_play"
        /**
         * START_MESSAGE and START_MESSAGE_AMAZON are the only keys read inside this file, by
         * startupMessage(), which picks one of them according to the store.
         */
        const val START_MESSAGE = "start_message"
        const val START_MESSAGE_AMAZON = "start_message_amazon"
        const val CUTOFF_AMAZON = "cutoff_amazon"
        /**
         * AUTO_RECENT reads auto_recent_album, a key longer than the constant name.
         */
        const val AUTO_RECENT = "auto_recent_album"
        const val CTA_IS_TITLE = "cta_is_title"
        const val APPS_ON_LOW_STORAGE = "apps_on_low_storage"
        const val FORCE_ALL_DRIVES = "force_all_drives"
        const val PRO_LEMON = "pro_lemon"
        const val LIFETIME_LEMON = "lifetime_lemon"
        const val SUB_LEMON = "sub_lemon"
        const val SUB_LEMON_50 = "sub_lemon_50"
        const val UPGRADE_LEMON = "upgrade_lemon"
        const val DROPBOX_THUMBNAIL_REQUESTS = "dropbox_thumbnail_requests"
        const val FLICKR_THUMBNAIL_REQUESTS = "flickr_thumbnail_requests"

        const val REMOVE_FLICKFOLIO = "remove_flickfolio"
        const val SMB_THUMBNAIL_TIMEOUT = "smb_thumbnail_timeout"
        const val DLNA_THUMBNAIL_TIMEOUT = "dlna_thumbnail_timeout"
        const val DLNA_SEARCH_TIMEOUT = "dlna_search_timeout"
        const val SMB_MAX_THUMBNAIL_SIZE = "smb_max_thumbnail_size"
        const val DLNA_MAX_THUMBNAIL_SIZE = "dlna_max_thumbnail_size"

        const val HIDE_IMPORT_HELP = "hide_import_help"

        const val MAX_MIGRATION_SIZE = "max_migration_size"
        const val MIGRATION_WARNING_SIZE = "migration_warning_size"
        const val FLICKR_REQUESTS = "flickr_requests"
        const val STILL_WATCHING_CHECK = "still_watching_check"
        const val VIDEO_URL_EXPIRE = "video_url_expire"
        const val PHOTO_URL_EXPIRE = "photo_url_expire"

        const val REVIEW_ENABLED = "review_enabled"
        const val REVIEW_INTERVAL = "review_interval"
        const val REVIEW_SCORE = "review_score"
        const val REVIEW_REQUIRE_PURCHASE = "review_require_purchase"
        const val REVIEW_TRIAL_IMMEDIATE = "review_trial_immediate"

        const val IMPORT_LOGIN_DELAY = "import_login_delay"
        const val IMPORT_LOGIN_REPEAT = "import_login_repeat"
        const val IMPORT_QR_CODE = "import_qr_code"

        const val SWIPE_DISMISS = "swipe_dismiss"
        const val RECENT_BY_YEAR = "recent_by_year"

        const val FLICKR_SYNC_WAIT = "flickr_sync_wait"

        const val MIGRATION_EASY_DIVIDER = "migration_easy_divider"

        const val IAP_ONLY_PRO = "iap_only_pro"
        const val IAP_WEEKLY = "iap_weekly"
        const val IAP_SHOW_BUNDLE = "iap_show_bundle"
        const val IAP_FREE = "iap_free"
        const val IAP_BACKGROUND = "iap_background"
        const val IAP_REMINDER = "iap_reminder"
        const val IAP_CONTINUE = "iap_continue"
        const val IAP_BUY_NOW = "iap_buy_now"
        const val IAP_UPGRADE_NOW = "iap_upgrade_now"
        const val IAP_SUBSCRIBE = "iap_subscribe"
        const val IAP_SMALL_PRINT = "iap_small_print"
        const val IAP_LIFETIME_DEFAULT = "iap_lifetime_default"

        const val IAP_ANNUAL_OFFER_1 = "iap_annual_offer_1"
        const val IAP_ANNUAL_OFFER_1_AFTER= "iap_annual_offer_1_after"
        const val IAP_ANNUAL_OFFER_2 = "iap_annual_offer_2"
        const val IAP_ANNUAL_OFFER_3 = "iap_annual_offer_3"
        const val IAP_CLAIM_DISCOUNT = "iap_claim_discount"
        const val IAP_EXPIRED_DISCOUNT = "iap_expired_discount"
        const val IAP_EXPIRED_DISCOUNT_20 = "iap_expired_discount_20"
        const val IAP_EXPIRED_DISCOUNT_33 = "iap_expired_discount_33"

        const val IAP_AB_BUSINESS = "iap_ab_business"
        const val IAP_AB_BUSINESS1= "iap_ab_business1"
        const val IAP_AB_BUSINESS2= "iap_ab_business2"
        const val IAP_AB_PLANS = "iap_ab_plans"
        const val IAP_AB_PLAN1 = "iap_ab_plan1"
        const val IAP_AB_PLAN2 = "iap_ab_plan2"
        const val IAP_SHOW_RESTORE_AMAZON = "iap_show_restore_amazon"
        const val IAP_SHOW_RESTORE_GOOGLE_PLAY = "iap_show_restore_google_play"
        const val IAP_SHOW_BUSINESS = "iap_show_business"
        const val IAP_HIDE_SUB_BENEFITS = "iap_hide_sub_benefits"
        const val IAP_PROMPT_BUSINESS = "iap_prompt_business"
        const val IAP_PROMPT_BUSINESS_AMAZON = "iap_prompt_business_amazon"
        const val IAP_PROMPT_BUSINESS_AFTER_USES = "iap_prompt_business_after_uses"
        const val IAP_EXTEND_TRIAL = "iap_extend_trial"
        const val IAP_LIMITED_BUSINESS_CUTOFF_GOOGLE= "iap_limited_business_cutoff_google"
        const val IAP_LIMITED_BUSINESS_CUTOFF_AMAZON= "iap_limited_business_cutoff_amazon"
        const val IAP_FREE_STORE_TRIAL = "iap_free_store_trial"
        const val IAP_ON_START_SLIDESHOW = "iap_on_start_slideshow"
        const val IAP_ON_START_SLIDESHOW_FREQUENCY = "iap_on_start_slideshow_frequency"
        const val IAP_RESTORE_SUBMISSION = "iap_restore_submission"
        const val IAP_PERCENT_OFF = "iap_percent_off"
        const val IAP_SUB_DISCOUNTS = "iap_sub_discounts"
        const val IAP_FAIL_QRCODES = "iap_fail_qrcodes"
        const val IAP_PRO_IS_LIFETIME = "iap_pro_is_lifetime"
        const val IAP_DISCOUNTS_1 = "iap_discounts_1"

        const val PP_DISCOUNT_10 = "pp_discount_10"
        const val PP_DISCOUNT_20 = "pp_discount_20"
        const val PP_DISCOUNT_33 = "pp_discount_33"
        const val PP_LIFETIME = "pp_lifetime"
        const val PP_PRO = "pp_pro"
        const val PP_LOAD = "pp_load"
        const val PP_SUB = "pp_sub"
        const val PP_UPGRADE = "pp_upgrade"

        const val SHOW_DOWNLOAD_UPLOAD = "show_download_upload"
        const val HANDLE_AUDIO_FOCUS = "handle_audio_focus"

        const val OLDEST_YEAR_LIMIT = "oldest_year_limit"
        const val MAX_RECENTS_PHOTOS = "max_recents_photos"
        const val ESTIMATED_VIDEO_SIZE = "estimated_video_size"
        const val ESTIMATED_VIDEO_SIZE_FOR_LENGTH = "estimated_video_size_for_length"
        const val ESTIMATED_LIGHTBOX_1280 = "estimated_lightbox_1280"
        const val ESTIMATED_LIGHTBOX_1600 = "estimated_lightbox_1600"
        const val ESTIMATED_LIGHTBOX_1800 = "estimated_lightbox_1800"
        const val ESTIMATED_LIGHTBOX_1920 = "estimated_lightbox_1920"
        const val ESTIMATED_LIGHTBOX_2200 = "estimated_lightbox_2200"
        const val ESTIMATED_THUMBNAIL_320 = "estimated_thumbnail_320"
        const val ESTIMATED_THUMBNAIL_200 = "estimated_thumbnail_200"

        const val PREFETCH_ALBUMS = "prefetch_albums"
        const val SELECT_ON_BACK = "select_on_back"

        const val WATERMARK = "watermark"

        const val BUILD_SLIDESHOW_CUTOFF = "build_slideshow_cutoff"
        const val BUILD_SLIDESHOW_TIMEOUT = "build_slideshow_timeout"
        const val SLIDESHOW_EMPTY_DEPTH = "slideshow_empty_depth"
        const val SLIDESHOW_EMPTY_PEERS = "slideshow_empty_peers"
        const val MICROSOFT_BROWSER = "microsoft_browser"
        const val MIGRATION_COMPLETES_ON_LOW_STORAGE = "migration_completes_on_low_storage"
        const val VLC_MODERN_FORMATS = "vlc_modern_formats"
        const val CALCULATE_SIZES = "calculate_sizes"
        const val PROMPT_PRO_UPGRADE = "prompt_pro_upgrade"
        const val PROMPT_BUSINESS_UPGRADE = "prompt_business_upgrade"
        const val TRIAL_REVIEWS = "trial_reviews"
        const val TRIAL_EXTENSIONS = "trial_extensions"
        const val MASTER_REFRESH_BACKGROUND_ALLOW = "master_refresh_background_allow"
        const val REFRESH_BACKGROUND_ALLOW = "refresh_background_allow"

        const val REFRESH_BUSINESS_FASTER = "refresh_business_faster"
        const val REFRESH_BUSINESS_MIDDLE = "refresh_business_middle"
        const val REFRESH_BUSINESS_SLOWER = "refresh_business_slower"
        const val REFRESH_BUSINESS_FASTEST = "refresh_business_fastest"
        const val REFRESH_BUSINESS_SLOWEST = "refresh_business_slowest"

        const val REFRESH_STANDARD_FASTER = "refresh_standard_faster"
        const val REFRESH_STANDARD_MIDDLE = "refresh_standard_middle"
        const val REFRESH_STANDARD_SLOWER = "refresh_standard_slower"
        const val REFRESH_STANDARD_FASTEST = "refresh_standard_fastest"
        const val REFRESH_STANDARD_SLOWEST = "refresh_standard_slowest"

        const val REFRESH_BACKGROUND_DEFAULT = "refresh_background_default"
        const val REFRESH_BACKGROUND_SHORT = "refresh_background_short"
        const val REFRESH_BACKGROUND_LONGER = "refresh_background_longer"
        const val REFRESH_BACKGROUND_SMB = "refresh_background_smb"
        const val REFRESH_BACKGROUND_DLNA = "refresh_background_dlna"

        const val PICKER_CUTOFF = "picker_cutoff"
        const val FORCE_PICKER_CUTOFF = "force_picker_cutoff"
        const val SHOW_BUY_CODE = "show_buy_code"
        const val SHOW_TIP = "show_tip"
        const val STORAGE_TTL = "storage_ttl"
        const val SHOW_WEATHER_PROVIDER = "show_weather_provider"

        const val STARTING_LOCATION_MAX = "starting_location_max"
        /**
         * TV_SUBTITLE_EVERYWHERE reads the shorter key tv_subtitle.
         */
        const val TV_SUBTITLE_EVERYWHERE = "tv_subtitle"

        const val SHOW_LIMIT = "show_limit"

        const val CHECK_VIDEO_URL = "check_video_url"

        const val STORAGE_WEBP_LIGHTBOX = "storage_webp_lightbox"
        const val STORAGE_WEBP_THUMBNAILS = "storage_webp_thumbnails"

        const val METADATA_READ_SIZE = "metadata_read_size"
        const val METADATA_LOCATION_ENABLED = "metadata_location_enabled"
        const val METADATA_SETTINGS_ENABLED = "metadata_settings_enabled"
        const val METADATA_SHOW_TAGS = "metadata_show_tags"
        const val METADATA_LOCATION_DECIMALS = "metadata_location_decimals"

        const val OVERLAY_ALPHA = "overlay_alpha"

        const val WIZARD_SLIDESHOW = "wizard_slideshow"
        const val WIZARD_WIDGETS = "wizard_widgets"
        const val WIZARD_PHOTOS = "wizard_photos"
        const val WIZARD_PREVIEWS = "wizard_previews"
        const val WIZARD_SHOW_APPS = "wizard_show_apps"

        const val SHOW_INDEX_ON_SCROLL = "show_index_on_scroll"

        const val BANNED_CODES = "banned_codes"

        const val LOG_SORT_VIOLATIONS = "log_sort_violations"

        const val OPEN_METEO_AQI = "open_meteo_aqi"

        const val DROPBOX_FORCE_REAUTH = "dropbox_force_reauth"

        const val VIDEO_DYNAMIC_CACHE = "video_dynamic_cache"
        /**
         * The key carries a trailing 2 that the constant name lacks. LAST_RESUME_ON_BACK therefore
         * reads last_resume_on_back2, and a parameter named last_resume_on_back has no effect
         * through this constant.
         */
        const val LAST_RESUME_ON_BACK = "last_resume_on_back2"

        const val NATURAL_SORT = "natural_sort"

        const val VIDEO_FRAME_INDEX = "video_frame_index"

        const val FORCE_DISABLE_ASYNC = "force_disable_async"

        const val PICKER_CACHE = "picker_cache"

        const val VIDEO_RESUME = "video_resume"
        const val VIDEO_RESUME_MIN_DURATION = "video_resume_min_duration"

        const val PREFETCH_GALLERY = "prefetch_gallery"
        const val PREFETCH_GALLERY_COUNT = "prefetch_gallery_count"

        const val PREFETCH_THUMBNAILS = "prefetch_thumbnails"
        const val PREFETCH_THUMBNAILS_COUNT = "prefetch_thumbnails_count"

        const val VIDEO_START_BUFFER = "video_start_buffer"

        /**
         * Returns the process-wide Firebase Remote Config instance, applying fetch settings the
         * first time it runs. Every other helper here calls it, so it is the single entry point to
         * Firebase.
         */
        @JvmStatic
        fun remoteConfig(): FirebaseRemoteConfig {
            val remoteConfig = Firebase.remoteConfig
            // The flag check limits setConfigSettingsAsync to one call per process. Without it,
            // because every getter calls remoteConfig(), the settings would be resubmitted on each
            // read.
            if (!sSetConfig) {
                // The flag is set before the settings call and is never cleared in this file. If
                // that asynchronous call fails, later calls still skip it and do not try again.
                sSetConfig = true
                // The returned Task is not awaited: remoteConfig() returns at once while Firebase
                // applies the settings in the background.
                remoteConfig.setConfigSettingsAsync(
                    remoteConfigSettings {
                        // 6 * 60 * 60 = 21,600 seconds, or six hours. A fetch requested within six
                        // hours of the last successful one is answered from cached values instead
                        // of the network. The L suffix makes the product a Long.
                        minimumFetchIntervalInSeconds = 6 * 60 * 60L
                    })
            }
            return remoteConfig
        }
        /**
         * Starts a background fetch and, on success, activates the fetched values in the same
         * step. The returned Task is dropped, so callers get no signal of completion or failure.
         * The readers see new values only after activation has finished, and the six-hour interval
         * from remoteConfig() limits how often this reaches the network.
         */
        @JvmStatic
        fun fetch() {
            remoteConfig().fetchAndActivate()
        }

        /**
         * Reads the active value for forKey as text and turns each literal <br> into a newline, so
         * multi-line text can be stored in a single-line backend field. A stored value of
         * Hi<br>there comes back as Hi and there on two lines.
         */
        @JvmStatic
        fun string(forKey: String): String {
            // getValue yields the activated fetched value, else an in-app default if one was
            // registered, else a static empty value. It does not return null, so the conversions
            // below always have an object to work on.
            val value = remoteConfig().getValue(forKey)
            value.asString()
            return value.asString().replace("<br>", "\n")
        }
        /**
         * Uses Firebase's own Boolean conversion of the active value. A key with no fetched or
         * default value reads as false, so an unset flag behaves as off.
         */
        @JvmStatic
        fun bool(forKey: String): Boolean {
            return remoteConfig().getValue(forKey).asBoolean()
        }
        /**
         * Returns the value as a whole number. A key with no value reads as 0. Text that does not
         * parse as a long, for example 1.5, makes the Firebase value throw
         * IllegalArgumentException instead of rounding.
         */
        @JvmStatic
        fun number(forKey: String): Long {
            return remoteConfig().getValue(forKey).asLong()
        }
        /**
         * Reads the value as a Double for fractional parameters. A key with no value gives 0.0,
         * and a stored whole number such as 3 comes back as 3.0.
         */
        @JvmStatic
        fun double_(forKey: String): Double {
            return remoteConfig().getValue(forKey).asDouble()
        }
        /**
         * Performs the same lookup and conversion as double_, so both return equal results for the
         * same key.
         */
        @JvmStatic
        fun d(forKey: String): Double {
            return remoteConfig().getValue(forKey).asDouble()
        }
        /**
         * Chooses START_MESSAGE_AMAZON when SharedConstants.AMAZON_STORE is true and START_MESSAGE
         * otherwise, then reads it through string(), so any <br> is already a newline. Callers can
         * treat null as no message, whether the key is unset or set to empty text.
         */
        @JvmStatic
        fun startupMessage(): String? {
            val key: String = if (SharedConstants.AMAZON_STORE) START_MESSAGE_AMAZON else START_MESSAGE
            val message: String = string(key)
            // Only a zero-length string maps to null. A value of spaces, or a lone <br> that
            // string() turned into a newline, is returned as a message.
            return if (message.isEmpty()) null else message
        }
    }
}

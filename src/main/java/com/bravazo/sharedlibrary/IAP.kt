package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.telephony.TelephonyManager
import com.afollestad.materialdialogs.MaterialDialog
import com.revenuecat.purchases.CacheFetchPolicy
import com.revenuecat.purchases.CustomerInfo
import com.revenuecat.purchases.Offerings
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.Store
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback
import com.revenuecat.purchases.interfaces.SyncPurchasesCallback
import java.util.Locale
import java.util.concurrent.TimeUnit

/** The discount a paywall shows, from none to a third off. */
enum class Discount { NONE, TEN, TWENTY, THIRD }

/**
 * Purchase state of the app. The store's answer (RevenueCat's customer info) is cached in the
 * preferences under the entitlement keys, so the gates can be read without a round trip; the free
 * trial runs for `trial_days` from the first login. Without a store answer the user is unpaid.
 */
class IAP {
    companion object {
        const val ENTITLEMENT_STANDARD = "entitlement_standard"
        const val ENTITLEMENT_BUSINESS = "entitlement_business"
        const val ENTITLEMENT_TRIAL = "entitlement_trial"
        const val IAP_ACTIVE_SUBSCRIPTION = "iap_active_subscription"
        const val IAP_LAST_SYNC = "iap_last_sync"
        const val IAP_REGISTERED_USER = "iap_registered_user"
        const val IAP_REGISTERED_EMAIL = "iap_registered_email"
        const val IAP_BUNDLE = "iap_bundle"
        // When the trial began if no login was recorded yet, and how many slideshows were started.
        private const val TRIAL_START = "iap_trial_start"
        private const val SLIDESHOW_COUNT = "iap_slideshows"
        // The suffix of the key that holds when a cached entitlement ends (0 for never).
        private const val UNTIL = "_until"
        private val SYNC_INTERVAL = TimeUnit.HOURS.toMillis(1)

        @JvmField var sConfigured = false
        @JvmField var sPackages: List<Package>? = null
        @JvmField var sBusinessPackages: List<Package>? = null
        @JvmField var sDiscountFirstPackages: List<Package>? = null
        @JvmField var sDiscountSecondPackages: List<Package>? = null
        @JvmField var sDiscountThirdPackages: List<Package>? = null
        @JvmField var sBundlePackages: List<Package>? = null
        @JvmField var sYearlyPackage: List<Package>? = null
        @JvmField var sWeeklyPackage: List<Package>? = null
        /** The web price list; only the maker's checkout server gives one. */
        @JvmField var sPrices: PriceList? = null
        @JvmField var pricesDiscount = Discount.NONE
        @JvmField var ppTEST = false
        @JvmField var ppCountry: String? = null

        private fun prefs(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)

        @JvmStatic
        fun init(context: Context, apiKey: String, amazon: Boolean) {
            val prefs = prefs(context)
            if (prefs.getLong(TRIAL_START, 0) == 0L) prefs.edit().putLong(TRIAL_START, System.currentTimeMillis()).apply()
            try {
                val builder = PurchasesConfiguration.Builder(context, apiKey)
                if (amazon) builder.store(Store.AMAZON)
                val user = prefs.getString(IAP_REGISTERED_USER, null)
                if (user != null) builder.appUserID(user)
                Purchases.configure(builder.build())
                sConfigured = true
            } catch (t: Throwable) {
                // Without the store the cached entitlements and the trial stay the only answer.
                sConfigured = false
                return
            }
            loadOfferings(context)
            refreshPurchases(context)
        }

        /** Keeps the store's user id as the registered user, so later starts use the same one. */
        @JvmStatic
        fun registerExisting(context: Context) {
            if (!sConfigured) return
            val prefs = prefs(context)
            if (prefs.getString(IAP_REGISTERED_USER, null) == null)
                prefs.edit().putString(IAP_REGISTERED_USER, Purchases.sharedInstance.appUserID).apply()
        }

        @JvmStatic
        fun registered(context: Context): String = prefs(context).getString(IAP_REGISTERED_USER, null) ?: ""

        @JvmStatic
        fun isRegistered(context: Context): Boolean = registered(context).isNotEmpty()

        /** The registered id as groups of four, e.g. "ABCD-1234-…", for the support screen. */
        @JvmStatic
        fun getFormattedLicenseCode(context: Context): String {
            val id = registered(context).substringAfter(':').filter { it.isLetterOrDigit() }.uppercase(Locale.ROOT)
            return id.chunked(4).joinToString("-")
        }

        // ------------------------------------------------------------------ store answers

        @JvmStatic
        fun refreshPurchases(context: Context) {
            val last = prefs(context).getLong(IAP_LAST_SYNC, 0)
            val now = System.currentTimeMillis()
            if (now - last in 0 until SYNC_INTERVAL) return
            forceRefreshPurchases(context)
        }

        @JvmStatic
        @JvmOverloads
        fun forceRefreshPurchases(context: Context, callback: ((CustomerInfo?, PurchasesError?) -> Unit)? = null) {
            if (!sConfigured) {
                callback?.invoke(null, notConfigured())
                return
            }
            Purchases.sharedInstance.getCustomerInfo(CacheFetchPolicy.FETCH_CURRENT, customerInfoCallback(context, callback))
        }

        @JvmStatic
        fun restorePurchases(context: Context, callback: (CustomerInfo?, PurchasesError?) -> Unit) {
            if (!sConfigured) {
                callback(null, notConfigured())
                return
            }
            Purchases.sharedInstance.restorePurchases(customerInfoCallback(context, callback))
        }

        @JvmStatic
        fun syncPurchases(context: Context, callback: (CustomerInfo?, PurchasesError?) -> Unit) {
            if (!sConfigured) {
                callback(null, notConfigured())
                return
            }
            Purchases.sharedInstance.syncPurchases(object : SyncPurchasesCallback {
                override fun onSuccess(customerInfo: CustomerInfo) {
                    inspectPurchases(context, customerInfo)
                    callback(customerInfo, null)
                }

                override fun onError(error: PurchasesError) = callback(null, error)
            })
        }

        private fun notConfigured() = PurchasesError(PurchasesErrorCode.ConfigurationError, "store not configured")

        private fun customerInfoCallback(context: Context, callback: ((CustomerInfo?, PurchasesError?) -> Unit)?) =
            object : ReceiveCustomerInfoCallback {
                override fun onReceived(customerInfo: CustomerInfo) {
                    inspectPurchases(context, customerInfo)
                    callback?.invoke(customerInfo, null)
                }

                // The cache stays as it was: an unreachable store neither grants nor takes away.
                override fun onError(error: PurchasesError) {
                    callback?.invoke(null, error)
                }
            }

        /** Caches the store's active entitlements, the active subscription and the bundle kind. */
        @JvmStatic
        fun inspectPurchases(context: Context, customerInfo: CustomerInfo) {
            val editor = prefs(context).edit()
            val active = customerInfo.entitlements.active
            for (key in arrayOf(ENTITLEMENT_STANDARD, ENTITLEMENT_BUSINESS, ENTITLEMENT_TRIAL)) {
                val entitlement = active[key]
                if (entitlement == null) {
                    editor.remove(key).remove(key + UNTIL)
                } else {
                    editor.putString(key, entitlement.productIdentifier)
                    editor.putLong(key + UNTIL, entitlement.expirationDate?.time ?: 0L)
                }
            }
            val subscription = active.values.firstOrNull { it.identifier != ENTITLEMENT_TRIAL && it.expirationDate != null }
            if (subscription != null) editor.putString(IAP_ACTIVE_SUBSCRIPTION, subscription.productIdentifier)
            else editor.remove(IAP_ACTIVE_SUBSCRIPTION)
            if (customerInfo.allExpirationDatesByProduct.isNotEmpty()) editor.putBoolean("has_been_subscriber", true)
            val bundle = when {
                active[ENTITLEMENT_BUSINESS]?.productIdentifier?.contains("bundle") == true -> "business"
                active[ENTITLEMENT_STANDARD]?.productIdentifier?.contains("bundle") == true -> "standard"
                else -> null
            }
            if (bundle != null) editor.putString(IAP_BUNDLE, bundle) else editor.remove(IAP_BUNDLE)
            editor.putLong(IAP_LAST_SYNC, System.currentTimeMillis())
            editor.apply()
        }

        /** The product of a cached entitlement that has not ended, or null. */
        private fun entitlement(context: Context, key: String): String? {
            val prefs = prefs(context)
            val product = prefs.getString(key, null) ?: return null
            val until = prefs.getLong(key + UNTIL, 0)
            return if (until == 0L || until > System.currentTimeMillis()) product else null
        }

        private fun isPaid(context: Context) =
            entitlement(context, ENTITLEMENT_STANDARD) != null || entitlement(context, ENTITLEMENT_BUSINESS) != null

        // ------------------------------------------------------------------ gates

        @JvmStatic
        fun isFree(): Boolean = RemoteConfig.bool("iap_free")

        @JvmStatic
        fun isEntitled(context: Context): Boolean = isPaid(context) || isTrial(context)

        @JvmStatic
        fun isTrial(context: Context): Boolean = !isPaid(context) && trialRemaining(context) > 0

        /**
         * Milliseconds of trial left, 0 when it is over. The free trial of a free build runs
         * `trial_days` (as stored at the first start, never more than remote config says) from the
         * first login; a store trial entitlement runs to its end. A clock set before the start ends it.
         */
        @JvmStatic
        fun trialRemaining(context: Context): Long {
            val prefs = prefs(context)
            val now = System.currentTimeMillis()
            var remaining = 0L
            if (isFree()) {
                var start = prefs.getLong("app_first_login", 0)
                if (start <= 0) start = prefs.getLong(TRIAL_START, now)
                val days = minOf(prefs.getLong("trialdays", RemoteConfig.number("trial_days")), RemoteConfig.number("trial_days"))
                if (now >= start) remaining = maxOf(0L, start + TimeUnit.DAYS.toMillis(days) - now)
            }
            if (entitlement(context, ENTITLEMENT_TRIAL) != null) {
                val until = prefs.getLong(ENTITLEMENT_TRIAL + UNTIL, 0)
                if (until > now) remaining = maxOf(remaining, until - now)
            }
            return remaining
        }

        @JvmStatic
        fun isBusiness(context: Context): Boolean = entitlement(context, ENTITLEMENT_BUSINESS)?.contains("limited") == false

        @JvmStatic
        fun isLimitedBusiness(context: Context): Boolean = entitlement(context, ENTITLEMENT_BUSINESS)?.contains("limited") == true

        @JvmStatic
        fun isSubscription(context: Context): Boolean =
            isPaid(context) && prefs(context).getString(IAP_ACTIVE_SUBSCRIPTION, null) != null

        /** A paid entitlement that never ends. */
        @JvmStatic
        fun isLifetime(context: Context): Boolean {
            val prefs = prefs(context)
            return arrayOf(ENTITLEMENT_STANDARD, ENTITLEMENT_BUSINESS).any {
                entitlement(context, it) != null && prefs.getLong(it + UNTIL, 0) == 0L
            }
        }

        /** A purchase from before the free-with-trial plans. */
        @JvmStatic
        fun isLegacy(context: Context): Boolean = entitlement(context, ENTITLEMENT_STANDARD)?.contains("legacy") == true

        @JvmStatic
        fun isBundle(context: Context): Boolean = queryBundlePurchase(context) != null

        @JvmStatic
        fun queryBundlePurchase(context: Context): String? = if (isPaid(context)) prefs(context).getString(IAP_BUNDLE, null) else null

        /** Whether the price list came from the web checkout that estimates prices. */
        @JvmStatic
        fun isLemon(context: Context): Boolean = sPrices?.monthly?.estimated != null

        @JvmStatic
        fun getCurrentLicense(context: Context): String = context.getString(
            when {
                isBusiness(context) || isLimitedBusiness(context) -> R.string.iap_business
                isSubscription(context) -> R.string.iap_subscription
                isPaid(context) -> R.string.iap_lifetime
                else -> R.string.iap_free_trial
            })

        /** A limited business licence is asked to upgrade once it was used often enough. */
        @JvmStatic
        fun promptBusinessUpgrade(context: Context): Boolean =
            RemoteConfig.bool("iap_prompt_business") && isLimitedBusiness(context) &&
                prefs(context).getInt("usecount", 0) >= RemoteConfig.number("iap_prompt_business_after_uses")

        @JvmStatic
        fun showWeekly(context: Context): Boolean = RemoteConfig.bool("iap_weekly") && sWeeklyPackage != null && !isPaid(context)

        @JvmStatic
        fun isOnboardingPaywall(context: Context, onboarding: Boolean): Boolean = onboarding && !isPaid(context)

        // ------------------------------------------------------------------ paywall

        @JvmStatic
        fun canShow(): Boolean = sConfigured

        @JvmStatic
        @JvmOverloads
        fun show(activity: Activity, business: Boolean = false, onboarding: Boolean = false) {
            val intent = Intent(activity, IAPActivity::class.java)
            intent.putExtra("business", business)
            intent.putExtra("onboarding", onboarding)
            activity.startActivity(intent)
        }

        /** The paywall in place of a slideshow, with a button that starts the slideshow anyway. */
        @JvmStatic
        fun showOnSlideshow(activity: Activity) {
            val intent = Intent(activity, IAPActivity::class.java)
            intent.putExtra("slideshow", true)
            activity.startActivity(intent)
            incrementSlideshow(activity)
        }

        @JvmStatic
        fun incrementSlideshow(context: Context) {
            val prefs = prefs(context)
            prefs.edit().putInt(SLIDESHOW_COUNT, prefs.getInt(SLIDESHOW_COUNT, 0) + 1).apply()
        }

        /** Every `iap_on_start_slideshow_frequency`-th slideshow of a trial opens the paywall first. */
        @JvmStatic
        fun canShowOnSlideshow(context: Context): Boolean {
            if (!canShow() || !RemoteConfig.bool("iap_on_start_slideshow")) return false
            val frequency = RemoteConfig.number("iap_on_start_slideshow_frequency")
            val count = prefs(context).getInt(SLIDESHOW_COUNT, 0) + 1
            return frequency > 0 && count % frequency == 0L
        }

        @JvmStatic
        fun getDiscount(context: Context): Discount = when {
            isPaid(context) -> Discount.NONE
            RemoteConfig.bool("l_discount_33") -> Discount.THIRD
            RemoteConfig.bool("l_discount_20") -> Discount.TWENTY
            RemoteConfig.bool("l_discount_10") -> Discount.TEN
            else -> Discount.NONE
        }

        @JvmStatic
        fun recordDiscountShown(context: Context, discount: Discount) {
            prefs(context).edit().putString("iap_discount_shown", discount.name).apply()
            if (sConfigured) Purchases.sharedInstance.setAttributes(mapOf("discount_shown" to discount.name))
        }

        /** Reads the store's offerings into the package lists the paywall shows. */
        @JvmStatic
        fun loadOfferings(context: Context) {
            if (!sConfigured) return
            Purchases.sharedInstance.getOfferings(object : ReceiveOfferingsCallback {
                override fun onReceived(offerings: Offerings) {
                    sPackages = offerings.current?.availablePackages
                    sBusinessPackages = offerings["business"]?.availablePackages
                    sDiscountFirstPackages = offerings["discount_10"]?.availablePackages
                    sDiscountSecondPackages = offerings["discount_20"]?.availablePackages
                    sDiscountThirdPackages = offerings["discount_33"]?.availablePackages
                    sBundlePackages = offerings["bundle"]?.availablePackages
                    sYearlyPackage = offerings["yearly"]?.availablePackages
                    sWeeklyPackage = offerings["weekly"]?.availablePackages
                }

                override fun onError(error: PurchasesError) {}
            })
        }

        /** Asks the maker's checkout server for its web prices; true when it gave a list. */
        @JvmStatic
        fun loadPrices(context: Context, business: Boolean, onboarding: Boolean): Boolean {
            sPrices = VendorServer.prices(loadCountry(context) ?: "", business, onboarding)
            return sPrices != null
        }

        @JvmStatic
        fun loadCountry(context: Context): String? {
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
            val sim = tm?.simCountryIso
            if (!sim.isNullOrEmpty()) return sim.lowercase(Locale.ROOT)
            val country = Locale.getDefault().country
            return if (country.isEmpty()) null else country.lowercase(Locale.ROOT)
        }

        /** Checks a licence code with the maker's licence server; the callback gets (accepted, message). */
        @JvmStatic
        fun verifyNFolioLicense(context: Context, code: String, callback: (Boolean, String?) -> Unit) {
            Thread {
                val answer = VendorServer.verifyLicense(code, registered(context))
                if (answer.accepted) forceRefreshPurchases(context) { _, e -> callback(e == null, answer.message) }
                else callback(false, answer.message)
            }.start()
        }

        /** Asks for a support code and checks it as a licence code. */
        @JvmStatic
        fun addSupportCode(activity: Activity) {
            MaterialDialog.Builder(activity)
                .title(R.string.support_code)
                .input("", "", false) { _, input ->
                    val code = input.toString().trim().uppercase(Locale.ROOT)
                    verifyNFolioLicense(activity, code) { accepted, _ ->
                        activity.runOnUiThread {
                            if (!accepted) MaterialDialog.Builder(activity).title(R.string.error_title)
                                .content(R.string.code_invalid).positiveText(R.string.ok).show()
                        }
                    }
                }
                .show()
        }
    }
}

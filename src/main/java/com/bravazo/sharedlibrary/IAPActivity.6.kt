package com.bravazo.sharedlibrary

import android.content.Context
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.models.SubscriptionOption
import com.revenuecat.purchases.purchaseWith
import com.bravazo.sharedlibrary.databinding.IapBinding
import java.util.Locale

class IAPActivity : AppCompatActivity() {

    private lateinit var binding : IapBinding
    private var mPackages : List<Package>? = null
    private var mOffer : SubscriptionOption? = null
    private var mPrices = false
    private var mPricesLaunched = false
    /**
     * This starts at 0, which is not a valid 1-based offer index.
     */
    private var _selectedOffer = 0

    /**
     * These names are lateinit, so reading any of them in onSuccess before it has been assigned
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var WEEKLY : String
    private lateinit var MONTHLY : String
    private lateinit var YEARLY : String
    private lateinit var LIFETIME : String
    private lateinit var BUSINESS : String
    private lateinit var BUSINESS_UPGRADE : String


fun purchaseMainOfferInternal() {
    Analytics.logEvent("iap_purchase_button")
    // mPricesLaunched is reset on every attempt, whichever path follows.
    mPricesLaunched = false
    var context : Context = this@IAPActivity
    var preferences = PreferenceManager.getDefaultSharedPreferences(context)
    val editor = preferences.edit()
    // Removing IAP_LAST_SYNC before the attempt means no sync time stored before this purchase
    // remains afterwards.
    editor.remove(IAP.IAP_LAST_SYNC)
    // pp_purchase keeps the value of mPrices only on the prices path, which returns below. The
    // store path removes it again before buying.
    editor.putBoolean("pp_purchase", mPrices)
    editor.putLong("purchase_attempt_time", System.currentTimeMillis())
    editor.apply()


    // The prices path returns before the controls are disabled and before iap_attempts is counted.
    if (mPrices) {
        purchasePricesOffer()
        return;
    }

    // These controls are re-enabled only in onError. The success path leaves them disabled and
    // hands off to completePurchase.
    binding.offer1.isEnabled = false
    binding.offer2.isEnabled = false
    binding.offer3.isEnabled = false
    binding.poffer1.isEnabled = false
    binding.poffer2.isEnabled = false
    binding.poffer3.isEnabled = false
    // onError restores this label through getButtonLabel for the product being bought.
    binding.purchaseButton.text = resources.getString(R.string.wait_for_appstore)
    binding.purchaseButton.isEnabled = false

    // iap_attempts counts only store-path attempts and is incremented before the package list is
    // checked.
    val iap_attempts = preferences.getInt("iap_attempts", 0) + 1;
    val editor1 = preferences.edit()
    editor1.putInt("iap_attempts", iap_attempts)
    editor1.remove("pp_purchase")
    editor1.remove("lemon_sub")
    editor1.apply()

    // When mPackages is null no purchase starts, and the controls disabled above stay disabled.
    if (mPackages != null) {

        // _selectedOffer is 1-based, so offer 2 buys mPackages[1]. It starts at 0, and 0 here
        // gives index -1, which throws IndexOutOfBoundsException.
        val mPackageDetails = mPackages!!.get(_selectedOffer - 1)


        // Amazon builds never count as sideloaded, so the sideload branch in onError can only fire
        // on other stores.
        var sideloaded : Boolean = (if(SharedConstants.AMAZON_STORE) false else GooglePlay.isSlideload(context));

        Logger.log("Purchasing: " + mPackageDetails);
        Logger.log("Packages: " + mPackages);
        Logger.log("Rooted: " + SharedConstants.ROOTED);
        Logger.log("Sideload: " + sideloaded);
        Logger.log("Update available: " + GooglePlay.UPDATE_AVAILABLE);

            // mOffer takes precedence over productDiscount. When either is non-null, the purchase
            // is built from that SubscriptionOption, not from the package.
            val discount = mOffer ?: productDiscount(mPackageDetails!!.product)
            Logger.log("Dana - purchasing " + mPackageDetails + " with discount: " + discount)
            val purchaseParams : PurchaseParams = if (discount != null) {
                PurchaseParams.Builder(this, discount).build()
            } else {
                PurchaseParams.Builder(this, mPackageDetails).build()
            }
            // Both callbacks capture mPackageDetails, preferences and sideloaded as they were when
            // this call started.
            Purchases.sharedInstance.purchaseWith(
                purchaseParams
                , onError = { error, userCancelled ->
                    var country = IAP.loadCountry(this)


                    binding.purchaseButton.text = getButtonLabel(mPackageDetails.product.id)
                    binding.purchaseButton.isEnabled = true
                    binding.offer1.isEnabled = true
                    binding.offer2.isEnabled = true
                    binding.offer3.isEnabled = true
                    binding.poffer1.isEnabled = true
                    binding.poffer2.isEnabled = true
                    binding.poffer3.isEnabled = true
                    if (!SharedConstants.AMAZON_STORE) {
                        Logger.log("IAP onError, Google Play status " + GooglePlay.storeStatus(this))
                    }
                    if (userCancelled) {
                        Logger.log("IAP purchase cancelled by user")
                        Analytics.logEvent("iap_purchase_cancelled")
                        // iap_cancelled is stored as a Long, while iap_attempts and iap_errors are
                        // Ints.
                        val cancelled = preferences.getLong("iap_cancelled", 0)
                        val editor = preferences.edit()
                        editor.putLong("iap_cancelled", cancelled + 1)
                        editor.apply()
                        preferences.getString("crashlyticsUserId", null)
                        try {
                            val msg: String = resources.getString(R.string.trouble_purchasing_cancelled)
                            // showExtendedCancel decides between the website route and a plain OK
                            // dialog for a cancelled purchase.
                            if (showExtendedCancel()) {
                                useWebsite(msg)
                            } else {
                                SharedConstants.okDialog(this, "", msg)
                            }
                        } catch (throwable: Throwable) {
                            Logger.log(throwable)
                        }
                    }
                    else {
                        var errorMessage: String = getString(R.string.error_on_purchase)
                        // The message starts with a blank line, then "Code: <n>", then the SDK
                        // message on its own line. For example, code 2 with message "X" gives
                        // "\n\nCode: 2\nX". All text matching below runs on this string.
                        errorMessage =
                            """

Code: ${error.code.code}
${error.message}"""

                        // The store's underlying message is appended after a blank line. Substring
                        // checks therefore see both the SDK text and the store text.
                        if (error.underlyingErrorMessage != null) {
                            errorMessage += "\n\n" + error.underlyingErrorMessage
                        }

                        Analytics.logEvent("iap_purchase_failed")
                        val editor1 = preferences.edit()
                        editor1.putInt("iap_errors", preferences.getInt("iap_errors", 0) + 1)
                        editor1.apply()
                        Logger.log("IAP purchase failed: $errorMessage", Throwable("Purchase failed $errorMessage"))
                        // This else-if chain takes the first match, so order decides the message.
                        // Connectivity, network text, client version, UPDATE_AVAILABLE, pending
                        // payment, Russian locale and sideloading are all tested before any
                        // store-specific text.
                        if (!SystemUtils.isConnected(this)) {
                            try {
                                Analytics.logEvent("iap_purchase_failed_nointernet")
                                // The no-internet dialog leaves the activity open. Any failure
                                // while showing it is dropped without logging.
                                val dialog = MaterialDialog.Builder(this)
                                    .content(R.string.error_no_internet_available)
                                    .positiveText(R.string.ok)
                                    .positiveFocus(true)
                                    .autoDismiss(true)
                                    .dismissListener { }
                                    .build()
                                SharedConstants.roundCorners(dialog)
                                dialog.show()
                            } catch (throwable: Throwable) {
                            }
                        }
                        else if  (error.code == PurchasesErrorCode.NetworkError ||
                            error.toString().contains("Failed to connect to api.revenuecat.com") ||
                            error.toString().contains("Unable to resolve host") ||
                            error.toString().contains("Host unreachable") ||
                            error.toString().contains("NETWORK_ERROR") ||
                            error.toString().contains("Connection closed by peer") ) {
                            try {

                                // TV devices get a separate variant of the blocked-service
                                // message.
                                var message : String =  resources.getString(R.string.revenuecat_blocked)
                                if (SharedConstants.isTV(this))
                                    message =  resources.getString(R.string.revenuecat_blocked_tv)

                                SharedConstants.okDialog(this, "", message)

                            }
                            catch (throwable: Throwable) {
                                Logger.log(throwable)
                            }
                        }
                        else if (!SharedConstants.AMAZON_STORE  && (errorMessage.lowercase(Locale.ROOT)
                                .contains("client does not support") || errorMessage.lowercase(Locale.ROOT)
                                .contains("billing api version is less than"))
                        ) {
                            // This test runs on lowercase text with Locale.ROOT, so letter case in
                            // the store message does not matter. It is skipped on Amazon builds.
                            // It logs the same event name as the invalid-product branch.
                            Analytics.logEvent("iap_trouble_expired")
                            // A missing crashlyticsUserId becomes "unknown". The values are copied
                            // into vals so the thread lambda captures non-null Strings.
                            var crashlyticsUserId: String? = preferences.getString("crashlyticsUserId", null)
                            if (crashlyticsUserId == null) crashlyticsUserId = "unknown"

                            val finalCrashlyticsUserId1 : String = crashlyticsUserId
                            val finalErrorMessage1 : String = errorMessage
                            // sendRestore runs on a plain new thread, so the report does not block
                            // the UI thread and is not tied to this activity's lifecycle.
                            Thread{sendRestore(this, finalCrashlyticsUserId1 + " " + finalErrorMessage1)}.start()
                            try {
                                val msg: String = resources.getString(R.string.trouble_purchasing_update_needed)
                                useWebsite((msg))
                            } catch (throwable: Throwable) {
                                Logger.log(throwable)
                            }
                        } else if ( GooglePlay.UPDATE_AVAILABLE) {
                            // The positive button opens the app store, and any dismissal finishes
                            // this activity.
                            try {
                                Analytics.logEvent("iap_purchase_failed_update")
                                val dialog = MaterialDialog.Builder(this)
                                    .title(R.string.error_title)
                                    .content(R.string.update_needed)
                                    .positiveText(R.string.ok)
                                    .positiveFocus(true)
                                    .onPositive { dialog, which -> ReviewUtils.openAppStore(this, false) }
                                    .autoDismiss(true)
                                    .dismissListener { finish() }
                                    .build()
                                dialog.show()
                            } catch (throwable: Throwable) {
                                Logger.log(throwable)
                            }
                        }
                        else if (error.code == PurchasesErrorCode.PaymentPendingError) {
                            Analytics.logEvent("iap_purchase_pending")
                            try {
                                val editor = preferences.edit()
                                // The time of the pending payment is stored in milliseconds.
                                editor.putLong("iap_payment_pending", System.currentTimeMillis())
                                editor.apply()
                                val msg: String = resources.getString(R.string.payment_pending_desc)
                                val dialog = MaterialDialog.Builder(this)
                                    .title(R.string.payment_pending)
                                    .content(msg)
                                    .positiveText(R.string.ok)
                                    .positiveFocus(true)
                                    .autoDismiss(true)
                                    .dismissListener { finish() }
                                    .build()
                                dialog.show()
                            } catch (throwable: Throwable) {
                                Logger.log(throwable)
                            }
                        }
                        else if (Locale.getDefault().country == "RU") {
                            Analytics.logEvent("iap_trouble_russia")
                            var crashlyticsUserId: String? = preferences.getString("crashlyticsUserId", null)
                            if (crashlyticsUserId == null) crashlyticsUserId = "unknown"

                            val finalCrashlyticsUserId : String = crashlyticsUserId
                            Thread{sendRestore(this, finalCrashlyticsUserId + " Russia")}.start()
                            try {
                                // The Russia message appears only when the stored country is "ru"
                                // in any case. A null country, or any other country, gets the
                                // no-billing website message instead.
                                if (Locale.getDefault().country == "RU" && country != null && country?.lowercase(Locale.ROOT)  == "ru")
                                {
                                    val message = resources.getString(R.string.trouble_purchasing_russia)
                                    SharedConstants.okDialog(this, "", message)
                                }
                                else {
                                    val msg: String = resources.getString(R.string.nobilling)
                                    useWebsite(msg)
                                }
                            } catch (throwable: Throwable) {
                                Logger.log(throwable)
                            }
                        }
                        else if (sideloaded) {
                            try {
                                var crashlyticsUserId: String? = preferences.getString("crashlyticsUserId", null)
                                if (crashlyticsUserId == null) crashlyticsUserId = "unknown"

                                val finalCrashlyticsUserId : String = crashlyticsUserId
                                Thread{sendRestore(this, finalCrashlyticsUserId + "sideloaded " + errorMessage)}.start()
                                val msg: String = resources.getString(R.string.sideloaded)
                                useWebsite((msg))
                            } catch (throwable: Throwable) {
                                Logger.log(throwable)
                            }
                        }
                        else if (errorMessage.lowercase(Locale.ROOT).contains("expired product details") ||
                            errorMessage.lowercase(Locale.ROOT).contains("the arguments provided are invalid") ||
                            errorMessage.lowercase(Locale.ROOT).contains("product is not available for purchase")) {
                            // Clear cache and refresh
                            IAP.sPackages = null
                            // Every cached package list is nulled before loadOfferings runs, so no
                            // list keeps product details the store has just rejected.
                            IAP.sBusinessPackages = null
                            IAP.sDiscountFirstPackages = null
                            IAP.sDiscountSecondPackages = null
                            IAP.sDiscountThirdPackages = null
                            IAP.sBundlePackages = null
                            IAP.loadOfferings(this)

                            Analytics.logEvent("iap_trouble_expired")
                            var crashlyticsUserId: String? = preferences.getString("crashlyticsUserId", null)
                            if (crashlyticsUserId == null) crashlyticsUserId = "unknown"

                            val finalCrashlyticsUserId : String = crashlyticsUserId
                            val finalErrorMessage : String = errorMessage
                            Thread{sendRestore(this, finalCrashlyticsUserId + " " + finalErrorMessage)}.start()
                            try {
                                val msg: String = resources.getString(R.string.trouble_purchasing_invalid_product)
                                useWebsite((msg))
                            } catch (throwable: Throwable) {
                                Logger.log(throwable)
                            }
                        }
                        else if (error.code == PurchasesErrorCode.OperationAlreadyInProgressError) {
                            Analytics.logEvent("iap_trouble_inprogress")
                            var crashlyticsUserId: String? = preferences.getString("crashlyticsUserId", null)
                            if (crashlyticsUserId == null) crashlyticsUserId = "unknown"

                            val finalCrashlyticsUserId : String = crashlyticsUserId
                            val finalErrorMessage : String = errorMessage
                            Thread{sendRestore(this, finalCrashlyticsUserId + " " + finalErrorMessage)}.start()
                            try {
                                // inprogress is formatted with the user id, which is never null
                                // here because of the "unknown" fallback.
                                val message: String = resources.getString(R.string.inprogress, crashlyticsUserId)
                                val dialog = MaterialDialog.Builder(this)
                                    .title(R.string.error_title)
                                    .content(message)
                                    .positiveText(R.string.ok)
                                    .positiveFocus(true)
                                    .autoDismiss(true)
                                    .dismissListener { finish() }
                                    .build()
                                dialog.show()
                            } catch (throwable: Throwable) {
                                Logger.log(throwable)
                            }
                        }
                        else if (errorMessage.contains("ayment declined due to insufficient funds")) {
                            // "ayment" leaves out the first letter, so both "Payment" and
                            // "payment" match.
                            Analytics.logEvent("iap_trouble_insufficient")
                            var crashlyticsUserId: String? = preferences.getString("crashlyticsUserId", null)
                            if (crashlyticsUserId == null) crashlyticsUserId = "unknown"

                            val finalCrashlyticsUserId : String = crashlyticsUserId
                            Thread{sendRestore(this, finalCrashlyticsUserId + " insufficient funds")}.start()
                            try {
                                val msg: String = resources.getString(R.string.trouble_purchasing_insufficient)
                                useWebsite((msg))
                            } catch (throwable: Throwable) {
                                Logger.log(throwable)
                            }
                        }
                        else if (errorMessage.contains("There is already a pending purchase for the requested item") ||
                            errorMessage.contains("The payment is pending")){
                            // These two texts are matched case-sensitively, unlike the
                            // expired-product test above.
                            Analytics.logEvent("iap_trouble_pending")
                            var crashlyticsUserId: String? = preferences.getString("crashlyticsUserId", null)
                            if (crashlyticsUserId == null) crashlyticsUserId = "unknown"

                            val finalCrashlyticsUserId : String = crashlyticsUserId
                            val finalErrorMessage : String = errorMessage
                            Thread{sendRestore(this, finalCrashlyticsUserId + " " + finalErrorMessage)}.start()
                            try {
                                val message: String = resources.getString(R.string.trouble_purchasing_pending, crashlyticsUserId)
                                val dialog = MaterialDialog.Builder(this)
                                    .title(R.string.error_title)
                                    .content(message)
                                    .positiveText(R.string.ok)
                                    .positiveFocus(true)
                                    .autoDismiss(true)
                                    .dismissListener { finish() }
                                    .build()
                                SharedConstants.roundCorners(dialog)
                                dialog.show()
                            } catch (throwable: Throwable) {
                                Logger.log(throwable)
                            }
                        }
                        else if (errorMessage.contains("Problem communicating with the Store when trying to validate the receipt")) {
                            // This branch must stay above the generic "Problem communicating with
                            // the Store" branch, because that shorter text also matches here.
                            // After 250 ms a background thread restores purchases and ignores the
                            // result. The catch rethrows, so an interrupted sleep ends the thread
                            // before the restore runs.
                            Thread{
                                try {Thread.sleep(250)} catch (e: Throwable) { throw e }
                                IAP.restorePurchases(this) { info, e -> }
                            }.start()
                            Analytics.logEvent("iap_trouble_receipt")
                            var crashlyticsUserId: String? = preferences.getString("crashlyticsUserId", null)
                            if (crashlyticsUserId == null) crashlyticsUserId = "unknown"

                            val finalCrashlyticsUserId : String = crashlyticsUserId
                            val finalErrorMessage : String = errorMessage
                            Thread{sendRestore(this, finalCrashlyticsUserId + " " + finalErrorMessage)}.start()
                            try {
                                val message: String = resources.getString(R.string.trouble_purchasing_receipt, crashlyticsUserId)
                                val dialog = MaterialDialog.Builder(this)
                                    .title(R.string.error_title)
                                    .content(message)
                                    .positiveText(R.string.ok)
                                    .positiveFocus(true)
                                    .autoDismiss(true)
                                    .dismissListener { finish() }
                                    .build()
                                SharedConstants.roundCorners(dialog)
                                dialog.show()
                            } catch (throwable: Throwable) {
                                Logger.log(throwable)
                            }
                        }
                        else if (errorMessage.contains("Problem communicating with the Store") ||
                            errorMessage.contains("Failed to get user data") ||
                            errorMessage.contains("trying to get Amazon product data")) {
                            Analytics.logEvent("iap_trouble_store")
                            var crashlyticsUserId: String? = preferences.getString("crashlyticsUserId", null)
                            if (crashlyticsUserId == null) crashlyticsUserId = "unknown"
                            val finalCrashlyticsUserId : String = crashlyticsUserId
                            val finalErrorMessage : String = errorMessage
                            Thread{sendRestore(this, finalCrashlyticsUserId + " " + finalErrorMessage)}.start()
                             try {
                                 val message: String = resources.getString(R.string.trouble_purchasing_store)
                                 useWebsite((message))
                             } catch (throwable: Throwable) {
                                 Logger.log(throwable)
                             }
                        }
                        else if (errorMessage.contains("SERVICE_UNAVAILABLE") &&
                            errorMessage.contains( "There was a problem with the store")){
                            // This AND test must come before the OR test on the same two strings
                            // below; otherwise that broader branch would always take these errors
                            // first.
                            Analytics.logEvent("iap_trouble_storeproblem")
                            var crashlyticsUserId: String? = preferences.getString("crashlyticsUserId", null)
                            if (crashlyticsUserId == null) crashlyticsUserId = "unknown"

                            val finalCrashlyticsUserId : String = crashlyticsUserId
                            val finalErrorMessage : String = errorMessage
                            Thread{sendRestore(this, finalCrashlyticsUserId + " " + finalErrorMessage)}.start()
                            try {
                                val msg: String = resources.getString(R.string.service_unavailable)
                                useWebsite((msg))
                            } catch (throwable: Throwable) {
                                Logger.log(throwable)
                            }
                        }
                        else if (errorMessage.contains("BILLING_UNAVAILABLE") ||
                            errorMessage.contains("SERVICE_UNAVAILABLE") ||
                            errorMessage.contains("There was a problem with the store")) {
                            Analytics.logEvent("iap_trouble_unavailable")
                            var crashlyticsUserId: String? = preferences.getString("crashlyticsUserId", null)
                            if (crashlyticsUserId == null) crashlyticsUserId = "unknown"

                            val finalCrashlyticsUserId : String = crashlyticsUserId
                            val finalErrorMessage : String = errorMessage
                            Thread{sendRestore(this, finalCrashlyticsUserId + " " + finalErrorMessage)}.start()
                            try {
                                val msg: String = resources.getString(R.string.nobilling)
                                useWebsite(msg)
                            } catch (throwable: Throwable) {
                                Logger.log(throwable)
                            }
                        }
                        else if (errorMessage.contains("same receipt") ||
                            errorMessage.contains("product is already active") ||
                            errorMessage.contains("ITEM_ALREADY_OWNED")){
                            // Already-owned purchases clear the locally stored entitlement and
                            // subscription keys and set showedKenBurns. The dialog then closes the
                            // activity when dismissed.
                            Analytics.logEvent("iap_trouble_owned")


                            val editor1 = preferences.edit()
                            editor1.putBoolean("showedKenBurns", true)
                            editor1.remove(IAP.ENTITLEMENT_STANDARD)
                            editor1.remove(IAP.ENTITLEMENT_BUSINESS)
                            editor1.remove(IAP.ENTITLEMENT_TRIAL)
                            editor1.remove(IAP.IAP_ACTIVE_SUBSCRIPTION)
                            editor1.apply()

                            try {
                                val dialog = MaterialDialog.Builder(this)
                                    .title(R.string.error_title)
                                    .content(R.string.trouble_purchasing_owned)
                                    .positiveText(R.string.ok)
                                    .positiveFocus(true)
                                    .autoDismiss(true)
                                    .dismissListener { finish() }
                                    .build()
                                SharedConstants.roundCorners(dialog)
                                dialog.show()
                            } catch (throwable: Throwable) {
                                Logger.log(throwable)
                            }
                        }
                        else if (SharedConstants.ROOTED) {
                            // Rooted devices reach this branch only when no specific error text
                            // matched above.
                            Analytics.logEvent("iap_trouble_rooted")
                            try {
                                var crashlyticsUserId: String? = preferences.getString("crashlyticsUserId", null)
                                if (crashlyticsUserId == null) crashlyticsUserId = "unknown"
                                val finalCrashlyticsUserId : String = crashlyticsUserId
                                Thread{sendRestore(this, finalCrashlyticsUserId + " rooted")}.start()
                                val msg: String = resources.getString(R.string.trouble_store_cancelled)
                                useWebsite((msg))
                            } catch (throwable: Throwable) {
                                Logger.log(throwable)
                            }
                        }
                        else {
                            // This fallback and the rooted branch show the same message. Only this
                            // one sends the full error text.
                            Analytics.logEvent("iap_trouble_error")
                            var crashlyticsUserId = preferences.getString("crashlyticsUserId", null)
                            if (crashlyticsUserId == null) crashlyticsUserId = "unknown"
                            val finalCrashlyticsUserId : String = crashlyticsUserId
                            val finalErrorMessage : String = errorMessage
                            Thread{sendRestore(this, finalCrashlyticsUserId + " " + finalErrorMessage)}.start()
                            try {
                                val msg: String = resources.getString(R.string.trouble_store_cancelled)
                                useWebsite((msg))
                            } catch (throwable: Throwable) {
                                Logger.log(throwable)
                            }
                        }
                    }
                },
                onSuccess = { transaction, customerInfo ->

                    Analytics.logEvent("iap_purchase_success")
                    if (preferences.getBoolean("pure_picker", false)) Analytics.logEvent("iap_picker_purchase")

                    if (mOffer != null) {
                        Analytics.logEvent("iap_purchased_offer")
                    }

                    if (mPackageDetails.product.id.contains(BUSINESS_UPGRADE)) {
                        // BUSINESS_UPGRADE is tested before BUSINESS, so an id containing both is
                        // counted only as an upgrade. Only the first matching product type is
                        // logged, and ids matching none still reach inspectPurchases and
                        // completePurchase.
                        Analytics.logEvent("iap_purchased_business_upgrade")
                            // The free/subscription split uses the IAP state at the time of
                            // success.
                            if (IAP.isFree()) {
                                if (IAP.isSubscription(this)) {
                                    Analytics.logEvent("iap_purchased_subscription_business_upgrade")
                                } else {
                                    Analytics.logEvent("iap_purchased_lifetime_business_upgrade")
                                }
                            }
                            else if ( mPackageDetails.product.id.contains("business_upgrade2")) {
                                Analytics.logEvent("iap_purchased_legacy_business_upgrade2")
                            }
                            else
                                Analytics.logEvent("iap_purchased_legacy_business_upgrade")
                    }
                    else if (mPackageDetails.product.id.contains(BUSINESS))
                    {
                        Analytics.logEvent("iap_purchased_business")

                        if (mPackageDetails.product.id.contains("bundle")) {
                            Analytics.logEvent("iap_purchased_business_bundle")
                        }
                    }
                    else if (mPackageDetails.product.id.contains(LIFETIME)) {
                        Analytics.logEvent("iap_purchased_lifetime")
                        if (mPackageDetails.product.id.contains("bundle")) {
                            Analytics.logEvent("iap_purchased_lifetime_bundle")
                        }
                    }
                    else if (mPackageDetails.product.id.contains(WEEKLY)) {
                        Analytics.logEvent("iap_purchased_weekly")
                    }
                    else if (mPackageDetails.product.id.contains(MONTHLY)) {
                        Analytics.logEvent("iap_purchased_monthly")
                        if (mPackageDetails.product.id.contains("bundle")) {
                            Analytics.logEvent("iap_purchased_monthly_bundle")
                        }
                    }
                    else if (mPackageDetails.product.id.contains(YEARLY)) {
                        Analytics.logEvent("iap_purchased_yearly")
                        if (mPackageDetails.product.id.contains("bundle")) {
                            Analytics.logEvent("iap_purchased_yearly_bundle")
                        }
                    }

                    IAP.inspectPurchases(applicationContext, customerInfo)

                    completePurchase()
                }
            )
    }
}

}

/*
 * Runs the paywall screen. It fills up to four offer cards, either from RevenueCat packages held
 * in mPackages or, when mPrices is set, from the web-checkout prices in IAP.sPrices, and keeps the
 * chosen card in _selectedOffer. onCreate picks one of three modes from the intent: the special
 * offer (offer extra above 0), the business upgrade, or the main paywall. It then fills the cards
 * and selects a default; selectOffer indexes mPackages, so mPackages must be set before it runs.
 * Store purchases go through Purchases.purchaseWith and end in completePurchase and showThankYou;
 * a browser checkout is confirmed in onResume through mPricesLaunched, and a TV code checkout
 * through onActivityResult. Failed store purchases are sorted by their error text, and most of
 * them end by offering the website route through useWebsite, while postFinish may relaunch this
 * activity with a follow-up discount offer when the paywall is left.
 */
package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.icu.math.BigDecimal
import android.icu.text.NumberFormat
import android.icu.util.Currency
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.bravazo.sharedlibrary.databinding.IapBinding
import com.google.android.gms.common.util.Base64Utils
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.PurchaseParams
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesErrorCode
import com.revenuecat.purchases.models.Price
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.SubscriptionOption
import com.revenuecat.purchases.purchaseWith
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.text.Charsets
import okhttp3.Request
import org.json.JSONObject

/**
 * Paywall screen. Offer 0 is the free trial and offers 1 to 3 are paid. A purchase either goes
 * through a web checkout in the browser or, without a usable browser, through a code shown on a TV
 * screen.
 *
 * Each offer is written to two parallel sets of views, offerN and pofferN, and every branch below
 * sets both. Any change to one view must be mirrored on the other.
 */
class IAPActivity : AppCompatActivity() {
    /**
     * Always 0 to 3. The analytics events log 0 as free days, 1 as month, 2 as lifetime and 3 as
     * pro.
     * This starts at 0, which is not a valid 1-based offer index.
     */
    var _selectedOffer = 0
    private lateinit var binding: IapBinding
    /**
     * True when the screen was opened with the "prices" extra. Offers then come from IAP.sPrices
     * and are bought through a server-created checkout instead of the store, and several helpers
     * switch behaviour on it: discountSubscriptions, getSmallprint, refreshAfterPurchase and
     * postFinish.
     */
    var mPrices = false
    /**
     * Discount flags, set only by applyDiscounts and at most one of them per run. They pick the
     * option tag in discountTag, the "discount today" line prepended to benefits, and the
     * claim-discount button label.
     */
    var mDiscountFirstActive = false
    var mDiscountSecondActive = false
    var mDiscountThirdActive = false
    /**
     * Set only for the onboarding paywall outside Amazon store builds and outside prices mode. It
     * makes monthly products use the "freetrial" option tag, the trial button label and the trial
     * benefits text, and it suppresses subscription discount pricing in price().
     */
    var mOnboardingMonthlyTrial = false
    var mOnboarding = false
    /**
     * Set when the intent carries a "reminder" text, which replaces the subtitle and moves the
     * initial focus to the back button.
     */
    var mReminder = false

    /**
     * Guards showThankYou so the dialog appears once, even if both the onResume check and
     * completePurchase report success.
     */
    var mThankYouShown = false
    /**
     * Discount option chosen by showMonthlyOffer for the special-offer mode. When non-null it
     * takes precedence over productDiscount in purchaseMainOfferInternal and marks the purchase as
     * an offer purchase in analytics.
     */
    var mOffer: SubscriptionOption? = null
    // set when a purchase was launched, so the purchase is checked when the user returns
    var mPricesLaunched = false
    /**
     * Packages behind cards 1 to 3: card N maps to element N-1. It is set per mode in onCreate and
     * may be replaced by applyDiscounts or by the weekly and pro-is-lifetime adjustments before
     * the cards are filled.
     */
    var mPackages: List<Package>? = null

    /**
     * Product ids are classified by substring, not equality, so the order of the contains checks
     * matters wherever these are tested: any id containing "business_upgrade" also contains
     * "business".
     */
    val WEEKLY = "weekly"
    val MONTHLY = "monthly"
    val YEARLY = "annual"
    val LIFETIME = "lifetime"
    val BUSINESS = "business"
    // Underscore: product ids like "business_upgrade2" must contain it (purchaseMainOfferInternal).
    val BUSINESS_UPGRADE = "business_upgrade"

    // ==================================================================
    // onCreate
    // ==================================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Analytics.initMixpanel(this)

        binding = IapBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemUtils.enableEdgeToEdge(this)

        // Stops before any listener or view state is set up, so an unconfigured IAP layer never
        // reaches the purchase code below.
        if (!IAP.sConfigured) {
            Logger.log("Exiting IAP activity since not configured")
            finish()
            return
        }

        mPrices = intent.getBooleanExtra("prices", false)
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        // IAP.isOnboardingPaywall decides the final onboarding flag from the "onboarding" extra,
        // so the extra alone does not force onboarding mode.
        mOnboarding = IAP.isOnboardingPaywall(this, intent.getBooleanExtra("onboarding", false))
        if (mOnboarding) {
            // Example: a Google Play build opened without "prices" gets the monthly trial wording
            // and the "freetrial" tag; opened with "prices", it keeps the regular monthly pricing.
            mOnboardingMonthlyTrial = !SharedConstants.AMAZON_STORE && !mPrices
            // The onboarding paywall is not shown on Amazon builds
            if (SharedConstants.AMAZON_STORE) { finish(); return }
        }

        // Starts a purchase refresh before the entitlement checks further down call IAP.isEntitled
        // and IAP.isTrial.
        IAP.refreshPurchases(this)

        // Lets the layout draw under a transparent status bar, matching the edge-to-edge setup
        // done right after inflating the binding.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        @Suppress("DEPRECATION")
        window.statusBarColor = resources.getColor(android.R.color.transparent)
        binding.root.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        // Check for app updates, except on Amazon
        if (!SharedConstants.AMAZON_STORE) {
            GooglePlay.checkUpdate(this)
        }

        // Subtitle choices are applied in sequence and the last one wins: TV or Amazon first, then
        // the picfolio/photos2, NFolio and subtitle_light variants, then a reminder text. The mode
        // branches, discounts and onboarding code below can overwrite it again.
        if (SharedConstants.isTV(this) || RemoteConfig.bool("tv_subtitle")) {
            binding.subtitle.text = resources.getString(R.string.iap_subtitle_tv)
        } else if (SharedConstants.AMAZON_STORE) {
            binding.subtitle.text = resources.getString(R.string.iap_subtitle_amazon)
        }

        binding.backButton.visibility = View.VISIBLE
        binding.restoreButton.visibility = View.GONE

        // On TV the top restore button gets the explicit restore-purchase label.
        if (SharedConstants.isTV(this)) binding.restoreButtonTop.text = resources.getString(R.string.iap_restore_purchase_action)

        // In slideshow mode an extra button closes the paywall with RESULT_OK, so the caller can
        // start the slideshow without a purchase.
        if (intent.getBooleanExtra("slideshow", false)) {
            binding.startSlideshowButton.visibility = View.VISIBLE
            binding.startSlideshowButton.setOnClickListener {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }

        if (RemoteConfig.bool("iap_background")) {
            binding.iapBackground.setImageResource(R.drawable.eiger1)
            binding.iapBackground.visibility = View.VISIBLE
            binding.iapBackgroundFilter.visibility = View.VISIBLE
        }

        // The picfolio/photos2 subtitle only applies on non-TV devices with tv_subtitle off, so it
        // never overrides the TV wording chosen above.
        if ((SharedConstants.PACKAGE.contains("picfolio") || SharedConstants.PACKAGE.contains("photos2")) && !SharedConstants.isTV(this) && !RemoteConfig.bool("tv_subtitle")) {
            if (SharedConstants.AMAZON_STORE) binding.subtitle.text = resources.getString(R.string.pixfolio_iap_subtitle_amazon)
            else binding.subtitle.text = resources.getString(R.string.pixfolio_iap_subtitle)
        }
        if (SharedConstants.isNFolio() && !SharedConstants.isTV(this)) binding.subtitle.text = resources.getString(R.string.nfolio_iap_subtitle)

        if (RemoteConfig.bool("subtitle_light")) binding.subtitle.text = resources.getString(R.string.iap_subtitle_light)

        // The reminder text is taken verbatim from the caller and also switches the focus rule to
        // the back button.
        if (intent.hasExtra("reminder")) {
            binding.subtitle.text = intent.getStringExtra("reminder")
            mReminder = true
        }

        // Both card sets get the same handlers. On TV a click selects the card and buys it at
        // once, since there the purchase button is hidden.
        binding.offerFreetrial.setOnClickListener { selectOffer(0); if (SharedConstants.isTV(this)) purchaseMainOffer() }
        binding.offer1.setOnClickListener { selectOffer(1); if (SharedConstants.isTV(this)) purchaseMainOffer() }
        binding.offer2.setOnClickListener { selectOffer(2); if (SharedConstants.isTV(this)) purchaseMainOffer() }
        binding.offer3.setOnClickListener { selectOffer(3); if (SharedConstants.isTV(this)) purchaseMainOffer() }
        binding.ptrialOffer.setOnClickListener { selectOffer(0); if (SharedConstants.isTV(this)) purchaseMainOffer() }
        binding.poffer1.setOnClickListener { selectOffer(1); if (SharedConstants.isTV(this)) purchaseMainOffer() }
        binding.poffer2.setOnClickListener { selectOffer(2); if (SharedConstants.isTV(this)) purchaseMainOffer() }
        binding.poffer3.setOnClickListener { selectOffer(3); if (SharedConstants.isTV(this)) purchaseMainOffer() }

        // On TV, moving focus onto a card already selects it, so the small print and button label
        // follow the D-pad.
        if (SharedConstants.isTV(this)) {
            binding.offerFreetrial.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) selectOffer(0) }
            binding.offer1.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) selectOffer(1) }
            binding.offer2.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) selectOffer(2) }
            binding.offer3.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) selectOffer(3) }
            val isBusinessTV = intent.getBooleanExtra("business", false)
            // Business upgrade screens on TV keep the purchase button even when the remote flag
            // would hide it.
            if (!isBusinessTV && RemoteConfig.bool("hide_tv_purchase_button")) {
                binding.purchaseButton.visibility = View.GONE
            }
        }

        binding.businessButton.setOnClickListener { showBusinessOffer() }

        // Shared by both restore buttons. If the restore panel is showing, it goes back to the
        // main offer and only refreshes purchases; otherwise it refreshes and then also asks the
        // store to restore, before finishRestoreCheck decides the outcome.
        val restoreButtonListener = View.OnClickListener {
            // When the restore offer is showing, only refresh purchases; otherwise also restore them
            var restoreOffer = false
            if (binding.restoreOffer.visibility == View.VISIBLE) {
                restoreOffer = true
                showMainOffer()
            }

            // Without a connection, only an info dialog is shown and no store call is made.
            if (!SystemUtils.isConnected(this)) {
                val dialog = MaterialDialog.Builder(this)
                    .content(R.string.error_no_internet_available)
                    .positiveText(R.string.ok)
                    .positiveFocus(true)
                    .autoDismiss(true)
                    .dismissListener( { })
                    .build()
                SharedConstants.roundCorners(dialog)
                dialog.show()
                return@OnClickListener
            }

            Analytics.logEvent("iap_restore")
            val dialog = MaterialDialog.Builder(this)
                .content(R.string.checking_store)
                .autoDismiss(false)
                .cancelable(false)
                .build()
            SharedConstants.roundCorners(dialog)
            dialog.show()
            // A refresh error is only logged. The entitlement check in finishRestoreCheck still
            // runs, so a failed refresh leads to the restore panel instead of an error.
            IAP.forceRefreshPurchases(this) { purchases, error ->
                if (error != null) {
                    Logger.log("IAP restore refresh failed: $error")
                }
                if (restoreOffer) {
                    finishRestoreCheck(this, dialog)
                } else {
                    IAP.restorePurchases(this) { purchaseResponseInfo, restoreError ->
                        if (restoreError != null) Logger.log("IAP restorePurchases failed from restore button: $restoreError")
                        finishRestoreCheck(this, dialog)
                    }
                }
            }
        }

        binding.restoreButton.setOnClickListener(restoreButtonListener)
        binding.restoreButtonTop.setOnClickListener(restoreButtonListener)

        // Opens the FAQ screen by explicit package and class name from SharedConstants.
        binding.faqButtonTop.setOnClickListener {
            val intent = Intent()
            intent.setClassName(SharedConstants.FAQ_PACKAGE_NAME, SharedConstants.FAQ_CLASS_NAME)
            startActivity(intent)
        }

        binding.purchaseButton.setOnClickListener { purchaseMainOffer() }

        binding.purchaseBusiness.setOnClickListener { purchaseBusiness() }
        binding.restoreVerifyButton.setOnClickListener {
            purchaseRestore()
        }

        // postFinish runs after finish() so it can still launch a follow-up offer activity.
        binding.cancelButton.setOnClickListener {
            finish()
            postFinish()
        }

        if (SharedConstants.isTV(this)) {
            binding.purchaseButton.visibility = View.GONE
        }
        // TV and tablets use the offerN card set, phones the pofferN set; both are always filled,
        // only their visibility differs.
        if (SharedConstants.isTV(this) || SharedConstants.isTablet(this)) {
            binding.offerLayout.visibility = View.VISIBLE
            binding.pofferLayout.visibility = View.GONE
        } else {
            binding.offerLayout.visibility = View.GONE
            binding.pofferLayout.visibility = View.VISIBLE
        }

        // An offer extra above 0 selects the special-offer mode, which uses the yearly package and
        // shows only card 1. showMonthlyOffer fills that card later, picking the tier from the
        // value.
        val offerType = intent.getIntExtra("offer", 0)
        if (offerType > 0) {
            // iap_shows counts every special-offer and main-paywall opening and is mirrored to
            // RevenueCat as a subscriber attribute. postFinish compares it against the remote
            // offer thresholds.
            mPackages = IAP.sYearlyPackage
            val editor = sp.edit()
            val iapShows = sp.getLong("iap_shows", 0) + 1L
            editor.putLong("iap_shows", iapShows)
            editor.apply()
            Purchases.sharedInstance.setAttributes(mapOf("iap_shows" to iapShows.toString()))
            binding.offerLayout.visibility = View.VISIBLE
            binding.pofferLayout.visibility = View.GONE
            binding.restoreButton.visibility = View.GONE
            binding.restoreButtonTop.visibility = View.GONE
            binding.faqButtonTop.visibility = View.GONE
            Analytics.logEvent("iap_show_offer_$offerType")
            binding.offer1Badge.visibility = View.GONE
            binding.offer1header.visibility = View.VISIBLE
            binding.offer2header.visibility = View.GONE
            binding.offer3header.visibility = View.GONE
            binding.offer1.visibility = View.VISIBLE
            binding.poffer1.visibility = View.GONE
            binding.offer2.visibility = View.GONE
            binding.poffer2.visibility = View.GONE
            binding.offer3.visibility = View.GONE
            binding.poffer3.visibility = View.GONE
            binding.title.text = resources.getString(R.string.special_discount)
            binding.subtitle.text = resources.getString(R.string.this_time_only)
            binding.cancelButton.visibility = View.VISIBLE
            binding.cancelButton.text = resources.getString(R.string.no_deal)
            binding.purchaseButton.requestFocus()
        } else if (intent.getBooleanExtra("business", false)) {
            mPackages = IAP.sBusinessPackages
            binding.restoreButton.visibility = View.GONE
            binding.restoreButtonTop.visibility = View.GONE
            PreferenceManager.getDefaultSharedPreferences(this)
            Analytics.logEvent("iap_show_business_upgrade")
            binding.title.text = resources.getString(R.string.iap_business_upgrade_question)
            if (IAP.isLimitedBusiness(this)) binding.subtitle.text = resources.getString(R.string.iap_business_upgrade_subtitle_limited)
            else binding.subtitle.text = resources.getString(R.string.iap_business_upgrade_subtitle)
            binding.cancelButton.visibility = View.VISIBLE
            binding.purchaseButton.requestFocus()
            if (IAP.isSubscription(this)) binding.subtitle.text = resources.getString(R.string.iap_business_subscription_subtitle)
        } else {
            // Main paywall mode starts from IAP.sPackages and may then swap in discount, weekly or
            // trimmed lists before the cards are filled.
            mPackages = IAP.sPackages
            val sp2 = PreferenceManager.getDefaultSharedPreferences(this)
            var iapShows: Long = 0
            if (true) {
                val editor = sp2.edit()
                iapShows = sp2.getLong("iap_shows", 0) + 1L
                editor.putLong("iap_shows", iapShows)
                editor.apply()
                Purchases.sharedInstance.setAttributes(mapOf("iap_shows" to iapShows.toString()))
            }

            val iapEnter = System.currentTimeMillis()

            // Not entitled means the trial has expired. expired_trials is counted each time, while
            // expired_trial_date keeps only the first time, because it is written only while still
            // 0.
            if (!IAP.isEntitled(this)) {
                binding.title.text = resources.getString(R.string.iap_trial_expired_title)
                val editor = sp2.edit()
                val expiredTrials = sp2.getLong("expired_trials", 0) + 1L
                editor.putLong("expired_trials", expiredTrials)
                if (sp2.getLong("expired_trial_date", 0) == 0L) editor.putLong("expired_trial_date", iapEnter)
                editor.apply()
                Purchases.sharedInstance.setAttributes(mapOf("expired_trials" to expiredTrials.toString()))
            }

            // Discounts need the remote flag plus either the first discount package list or prices
            // mode. applyDiscounts then checks which discount level is actually available.
            if (RemoteConfig.bool("iap_expired_discount") && (IAP.sDiscountFirstPackages != null || mPrices)) {
                applyDiscounts()
            }

            // The new-trial button stays visible only for entitled users who have not already used
            // extend_trial.
            if (!IAP.isEntitled(this) || sp2.getBoolean("extend_trial", false)) {
                binding.newTrialButton.visibility = View.GONE
            }

            // When weekly is to be shown, swap the first package for the weekly one
            if (IAP.showWeekly(this)) {
                val weeklyPackages = IAP.sWeeklyPackage
                if (weeklyPackages != null) {
                    Logger.log("Casey - swapping in weekly")
                    // The copy keeps the shared IAP list unchanged. The weekly package replaces
                    // the first card only, so a list of monthly, lifetime and business becomes
                    // weekly, lifetime and business.
                    val list = ArrayList(this.mPackages!!)
                    list.removeAt(0)
                    list.add(0, weeklyPackages[0])
                    mPackages = list
                }
            }

            // With exactly three packages the middle one is dropped; for example monthly, lifetime
            // and business become monthly and business, and getTitle then labels business as
            // lifetime under the same flag.
            if (RemoteConfig.bool("iap_pro_is_lifetime") && this.mPackages != null && this.mPackages!!.size == 3) {
                val list = ArrayList(this.mPackages!!)
                list.removeAt(1)
                mPackages = list
            }

            // Initial focus for D-pad users: the slideshow button, then the back button for
            // reminders, then the trial card in onboarding or card 1, in the card set that is
            // visible.
            var focused = false
            if (intent.getBooleanExtra("slideshow", false)) {
                focused = binding.startSlideshowButton.requestFocus()
            } else if (mReminder) {
                focused = binding.backButton.requestFocus()
            } else if (SharedConstants.isTV(this) || SharedConstants.isTablet(this)) {
                if (mOnboarding) {
                    focused = binding.offerFreetrial.requestFocus()
                } else {
                    focused = binding.offer1.requestFocus()
                }
            } else {
                if (mOnboarding) {
                    focused = binding.ptrialOffer.requestFocus()
                } else {
                    focused = binding.poffer1.requestFocus()
                }
            }
        }
        // Cards are filled only after mPackages has reached its final value for this mode.
        if (offerType > 0) {
            showMonthlyOffer(offerType)
        } else {
            processPackages()
        }

        // The onboarding trial card is shown only while the user is still in trial; it becomes the
        // default selection and sets the onboarding title and subtitle.
        if (mOnboarding && IAP.isTrial(this)) {
            if (SharedConstants.isTV(this) || SharedConstants.isTablet(this)) binding.offerFreetrialHeader.visibility = View.VISIBLE
            else binding.ptrialOffer.visibility = View.VISIBLE
            if (SharedConstants.isNFolio()) {
                binding.offerFreetrialBenefits.text = resources.getString(R.string.iap_free_trial_benefits_nfolio)
                binding.ptrialOfferBenefits.text = resources.getString(R.string.iap_free_trial_benefits_nfolio)
            }
            binding.title.text = UserJobs.iapTitleOnboarding(this)
            if (mOnboardingMonthlyTrial) {
                binding.subtitle.text = resources.getString(R.string.iap_onboarding_subtitle)
            } else {
                binding.subtitle.text = resources.getString(R.string.iap_onboarding_subtitle2)
            }
            selectOffer(0)
        } else if (intent.getBooleanExtra("business", false) || offerType > 0) {
            selectOffer(1)
        } else {
            // Entitled (trial) users get a personalised title and subtitle from UserJobs; expired
            // onboarding users get the expired subtitle. The default card is 1, or 2 when
            // iap_lifetime_default is on.
            if (IAP.isEntitled(this)) {
                binding.title.text = UserJobs.iapTitle(this)
                binding.subtitle.text = UserJobs.iapSubtitle(this)
            } else if (mOnboarding) {
                binding.subtitle.text = resources.getString(R.string.iap_onboarding_expired)
            }
            if (RemoteConfig.bool("iap_lifetime_default")) {
                selectOffer(2)
            } else {
                selectOffer(1)
            }
        }

        // Always ends on the main panel, which also installs the back button handler.
        showMainOffer()
    }

    // Ends a restore check started by the restore buttons: closes the progress dialog, then either
    // confirms the restored purchase and closes the paywall, or opens the restore offer so the
    // user can restore by email or code.
    private fun finishRestoreCheck(activity: Activity, dialog: MaterialDialog) {
        // Runs on the UI thread because the store callbacks may arrive on another thread. The
        // finishing/destroyed guard avoids showing a dialog on a dead window.
        activity.runOnUiThread {
            if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
            dialog.dismiss()
            // Only a paid entitlement counts as restored; a user still in trial is sent to the
            // restore panel.
            if (IAP.isEntitled(activity) && !IAP.isTrial(activity)) {
                val success = MaterialDialog.Builder(activity)
                    .title(R.string.restore_success_title)
                    .content(R.string.restore_success)
                    .positiveText(R.string.ok)
                    .positiveFocus(true)
                    .autoDismiss(true)
                    .dismissListener { _ -> activity.finish() }
                    .build()
                SharedConstants.roundCorners(success)
                success.show()
            } else {
                showRestoreOffer()
            }
        }
    }

    // checks for purchases when the user returns after a purchase was launched
    override fun onResume() {
        super.onResume()
        // mPricesLaunched is set when a browser checkout is opened, so this runs when the user
        // comes back from the browser. The flag is cleared only on a confirmed paid entitlement,
        // so each later resume checks again until then.
        if (mPricesLaunched) {
            val dialog = MaterialDialog.Builder(this).content(R.string.checking_store).autoDismiss(false).cancelable(false).build()
            SharedConstants.roundCorners(dialog)
            dialog.show()
            val activity = this
            // The one-second pause on a background thread gives the checkout time to reach the
            // store before the forced refresh.
            thread {
                Thread.sleep(1000)
                IAP.forceRefreshPurchases(activity) { info, error ->
                    runOnUiThread {
                        runCatching {
                            dialog.dismiss()
                            if (error != null) {
                                Logger.log("IAP purchase restore check failed after PP return: $error")
                                SharedConstants.okDialog(activity, "", resources.getString(R.string.unable_check_purchase))
                            } else if (IAP.isEntitled(activity) && !IAP.isTrial(activity)) {
                                Analytics.logEvent("iap_purchase_success")
                                Analytics.logEvent("iap_purchased_pp")
                                PreferenceManager.getDefaultSharedPreferences(activity).edit {
                                    putBoolean("pp_purchase", true)
                                }
                                // Cleared before showThankYou, so the dialog closing does not
                                // trigger another check on the next resume.
                                mPricesLaunched = false
                                showThankYou()
                            } else {
                                Logger.log("IAP PP return checked, but user is not entitled yet")
                                SharedConstants.okDialog(activity, "", resources.getString(R.string.check_purchase_none))
                            }
                        }.onFailure {
                            Logger.log("IAP onResume purchase check failed", it)
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the subscription option tag for a product id from the active discount. Example: a
     * monthly id with mDiscountSecondActive gives "monthly-20", but the onboarding trial wins and
     * gives "freetrial". Weekly is tested before monthly and yearly, and lifetime and business ids
     * share the short tags, so a "business_upgrade" id with the first discount gives "ten".
     */
    fun discountTag(id: String): String {
        return if (id.contains(WEEKLY)) {
            if (mDiscountFirstActive) {
                "weekly-10"
            } else if (mDiscountSecondActive) {
                "weekly-20"
            } else if (mDiscountThirdActive) {
                "weekly-33"
            } else ""
        } else if (id.contains(MONTHLY)) {
            if (mOnboardingMonthlyTrial) {
                "freetrial"
            } else if (mDiscountFirstActive) {
                "monthly-10"
            } else if (mDiscountSecondActive) {
                "monthly-20"
            } else if (mDiscountThirdActive) {
                "monthly-33"
            } else ""
        } else if (id.contains(YEARLY)) {
            if (mDiscountFirstActive) {
                "annual-10"
            } else if (mDiscountSecondActive) {
                "annual-20"
            } else if (mDiscountThirdActive) {
                "annual-33"
            } else ""
        } else if (id.contains(LIFETIME) || id.contains(BUSINESS)) {
            if (mDiscountFirstActive) {
                "ten"
            } else if (mDiscountSecondActive) {
                "twenty"
            } else if (mDiscountThirdActive) {
                "third"
            } else ""
        } else ""
    }

    // helper method to allow disabling of subscription discounts (for Amazon)
    fun discountSubscriptions() : Boolean {
        // True only when iap_sub_discounts is on and the build is either not Amazon or running in
        // prices mode.
        return (!SharedConstants.AMAZON_STORE || mPrices) && RemoteConfig.bool("iap_sub_discounts")
    }

    /**
     * Returns the display price: the first pricing phase of the matching discount option when
     * subscription discounts apply, else the product's regular price. Both go through formatPrice.
     * With discountProducts returning false, the lifetime/business branch is not taken.
     */
    fun price(product: StoreProduct) : String {
        var price = ""
        if (discountProducts() && (product.id.contains(LIFETIME) || product.id.contains(BUSINESS))) {
            val discount = productDiscount(product)
            val phase = discount?.pricingPhases?.elementAtOrNull(0)
            if (phase != null) {
                price = formatPrice(phase.price.formatted, phase.price.currencyCode)
            }
            else {
                price = formatPrice(product.price.formatted, product.price.currencyCode)
            }
        }
        else if (!mOnboardingMonthlyTrial && discountSubscriptions()) {
            val discount = productDiscount(product)
            val phase = discount?.pricingPhases?.elementAtOrNull(0)
            if (phase != null) {
                price = formatPrice(phase.price.formatted, phase.price.currencyCode)
            }
            else {
                price = formatPrice(product.price.formatted, product.price.currencyCode)
            }
        }
        else {
            price = formatPrice(product.price.formatted, product.price.currencyCode)
        }
        return price
    }

    /**
     * Appends the currency code to a price starting with '$' if the currency is not 'USD'
     *
     * @param price the formatted price
     * @param currencyCode the currencyCode of the price
     * @return the price with currency code appended
     */
    fun formatPrice(price: String, currencyCode: String): String {
        // Example: "$4.99" with "CAD" becomes "$4.99 CAD"; with "usd" it stays "$4.99" because the
        // compare ignores case; "€4,99" is returned as is because it does not start with '$'.
        return if (price.startsWith("$") && !currencyCode.equals("USD", true)) "$price $currencyCode" else price
    }

    /**
     * Derives the tag from the product id and the active discount flags, so the result depends on
     * applyDiscounts having run.
     */
    fun productDiscount(product: StoreProduct): SubscriptionOption? {
        return productDiscount(product, discountTag(product.id))
    }

    /**
     * Returns the first subscription option whose tags include the tag, or null when discounts do
     * not apply, the product has no options, or none matches.
     */
    fun productDiscount(product: StoreProduct, tag: String) : SubscriptionOption? {
        if (discountProducts() && (product.id.contains(LIFETIME) || product.id.contains(BUSINESS))) {
            val options = product.subscriptionOptions
            return options?.firstOrNull { it.tags.contains(tag) }
        }
        if (discountSubscriptions()) {
            val options = product.subscriptionOptions
            return options?.firstOrNull { it.tags.contains(tag) }
        }
        return null
    }

    // makes the subtitle and package list match the discount if a discount is active
    fun applyDiscounts() {
        // Prices mode takes the discount level from IAP.pricesDiscount, otherwise from
        // IAP.getDiscount. The onboarding paywall never shows discounts.
        var discount = if (mPrices) IAP.pricesDiscount else IAP.getDiscount(this)
        if (!mOnboarding && discount != Discount.NONE) {
            if (discount == Discount.THIRD && (IAP.sDiscountThirdPackages != null || mPrices)) {
                mPackages = IAP.sDiscountThirdPackages
                binding.subtitle.text = resources.getString(R.string.discount_today_third_subtitle)
                mDiscountThirdActive = true
                discount = Discount.THIRD
            }
            else if (discount == Discount.TWENTY && (IAP.sDiscountSecondPackages != null || mPrices)) {
                mPackages = IAP.sDiscountSecondPackages
                binding.subtitle.text = resources.getString(R.string.discount_today_subtitle)
                mDiscountSecondActive = true
                discount = Discount.TWENTY
            }
            else if (discount == Discount.TEN && (IAP.sDiscountFirstPackages != null || mPrices)) {
                mPackages = IAP.sDiscountFirstPackages
                binding.subtitle.text = resources.getString(R.string.discount_today_ten_subtitle)
                mDiscountFirstActive = true
                discount = Discount.TEN
            }
            else {
                // The requested level has no package list, so the regular packages stay, and NONE
                // is recorded instead.
                Logger.log("IAP discount $discount is unavailable; keeping regular packages")
                discount = Discount.NONE
            }
            // Records the level actually applied, which may be NONE even when a discount was
            // requested.
            IAP.recordDiscountShown(this, discount)
            discountProducts()
        }
    }

    // shows the discounted monthly offer for the given offer level
    fun showMonthlyOffer(offer: Int) {
        // Maps the offer level to a monthly discount tag: 3 gives "monthly-50" plus the
        // lowest-price title, 2 gives "monthly-33", and anything else "monthly-20".
        val discount = when (offer) {
            3 -> {
                binding.title.text = resources.getString(R.string.lowest_price)
                "monthly-50"
            }
            2 -> "monthly-33"
            else -> "monthly-20"
        }
        mPackages = IAP.sPackages
        // Requires IAP.sPackages with a first product that has an option for the tag; otherwise
        // the non-null assertions throw.
        mOffer = productDiscount(IAP.sPackages!!.first().product, discount)
        val phase = mOffer!!.pricingPhases.first()
        val isTV = SharedConstants.isTV(this)
        val price = phase.price
        val ctx = this
        binding.offer1Title.text = formatPrice(price.formatted, price.currencyCode)
        binding.offer1Title.textSize = SystemUtils.scaleToDPI(ctx, 28).toFloat()
        binding.offer1Title.setTypeface(binding.offer1Title.typeface, Typeface.NORMAL)
        binding.offer1Price.text = getString(R.string.monthly_price, "")
        binding.offer1Benefits.text = ""
        if (!isTV) {
            binding.offer1Price.setLineSpacing(0f, 1.33f)
        }
        // The android.icu formatting classes need API 24, so older devices get no percent badge.
        if (IAP.sPackages != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val first = IAP.sPackages!!.first()
            // Saving as a share of the regular price. Example: regular 10,000,000 micros and offer
            // 8,000,000 give 0.2, shown as "20" percent. ROUND_UP with no fraction digits turns
            // 0.333 into 34.
            val saved = (first.product.price.amountMicros - price.amountMicros).toDouble()/first.product.price.amountMicros
            if (saved > 0.0) {
                val format = NumberFormat.getInstance()
                format.roundingMode = BigDecimal.ROUND_UP
                format.maximumFractionDigits = 0
                binding.offer1Benefits.text = resources.getString(R.string.percent_off, format.format(saved*100).toLong())
                binding.offer1Benefits.visibility = View.VISIBLE
                binding.offer1Benefits.textSize = SystemUtils.scaleToDPI(ctx, 10).toFloat()
            }
        }
    }

    // Fills the offer views either from the fixed prices or from the RevenueCat packages.
    fun processPackages() {
        // Prices mode fills both card sets from IAP.sPrices, which must be loaded. An estimate
        // line is shown only when the price carries an estimate.
        if (mPrices) {
            Analytics.logEvent("iap_show_pp")
            Logger.log("Sam - using prices")
            val prices = IAP.sPrices!!
            // Business upgrade in prices mode has one card; cards 2 and 3 and the badges are
            // hidden.
            if (intent.getBooleanExtra("business", false)) {
                binding.offer1Title.text = getTitle(BUSINESS_UPGRADE)
                binding.poffer1Title.text = getTitle(BUSINESS_UPGRADE)
                binding.offer1Price.text = prices.upgrade!!.price!!
                binding.poffer1Price.text = prices.upgrade!!.price!!
                binding.offer1Benefits.text = getBenefits(BUSINESS_UPGRADE)
                binding.poffer1Benefits.text = getBenefits(BUSINESS_UPGRADE)
                if (prices.upgrade!!.estimated != null) {
                    binding.offer1Estimate.text = prices.upgrade!!.estimated!!
                    binding.poffer1Estimate.text = prices.upgrade!!.estimated!!
                    binding.offer1Estimate.visibility = View.VISIBLE
                    binding.poffer1Estimate.visibility = View.VISIBLE
                }
                binding.onetimeBadge.visibility = View.GONE
                binding.offer1Badge.visibility = View.GONE
                binding.offer2header.visibility = View.GONE
                binding.poffer2.visibility = View.GONE
                binding.offer3header.visibility = View.GONE
                binding.poffer3.visibility = View.GONE
            } else {
                // Main prices mode: card 1 is monthly, card 2 lifetime and card 3 pro, with a
                // discount line on cards 2 and 3 when a discount flag is set.
                binding.offer1Title.text = getTitle(MONTHLY)
                binding.poffer1Title.text = getTitle(MONTHLY)
                binding.offer1Price.text = getString(R.string.monthly_price, prices.monthly!!.price!!)
                binding.poffer1Price.text = getString(R.string.monthly_price, prices.monthly!!.price!!)
                binding.offer1Benefits.text = getBenefits(MONTHLY)
                binding.poffer1Benefits.text = getBenefits(MONTHLY)
                if (prices.monthly!!.estimated != null) {
                    binding.offer1Estimate.text = prices.monthly!!.estimated!!
                    binding.poffer1Estimate.text = prices.monthly!!.estimated!!
                    binding.offer1Estimate.visibility = View.VISIBLE
                    binding.poffer1Estimate.visibility = View.VISIBLE
                }
                binding.offer2Title.text = getTitle(LIFETIME)
                binding.poffer2Title.text = getTitle(LIFETIME)
                binding.offer2Price.text = prices.lifetime!!.price!!
                binding.poffer2Price.text = prices.lifetime!!.price!!
                if (prices.lifetime!!.estimated != null) {
                    binding.offer2Estimate.text = prices.lifetime!!.estimated!!
                    binding.poffer2Estimate.text = prices.lifetime!!.estimated!!
                    binding.offer2Estimate.visibility = View.VISIBLE
                    binding.poffer2Estimate.visibility = View.VISIBLE
                }
                if (mDiscountFirstActive) {
                    binding.offer2Benefits.text = getString(R.string.discount_today_ten) + "\n" + getBenefits(LIFETIME)
                    binding.poffer2Benefits.text = getString(R.string.discount_today_ten) + "\n" + getBenefits(LIFETIME)
                } else if (mDiscountSecondActive) {
                    binding.offer2Benefits.text = getString(R.string.discount_today) + "\n" + getBenefits(LIFETIME)
                    binding.poffer2Benefits.text = getString(R.string.discount_today) + "\n" + getBenefits(LIFETIME)
                } else if (mDiscountThirdActive) {
                    binding.offer2Benefits.text = getString(R.string.discount_today_third) + "\n" + getBenefits(LIFETIME)
                    binding.poffer2Benefits.text = getString(R.string.discount_today_third) + "\n" + getBenefits(LIFETIME)
                } else {
                    binding.offer2Benefits.text = getBenefits(LIFETIME)
                    binding.poffer2Benefits.text = getBenefits(LIFETIME)
                }
                // NFolio builds hide the pro card, leaving monthly and lifetime.
                if (SharedConstants.isNFolio()) {
                    binding.offer3header.visibility = View.GONE
                    binding.poffer3.visibility = View.GONE
                } else {
                    binding.offer3Title.text = getTitle(BUSINESS)
                    binding.poffer3Title.text = getTitle(BUSINESS)
                    binding.offer3Price.text = prices.pro!!.price!!
                    binding.poffer3Price.text = prices.pro!!.price!!
                    if (prices.pro!!.estimated != null) {
                        binding.offer3Estimate.text = prices.pro!!.estimated!!
                        binding.poffer3Estimate.text = prices.pro!!.estimated!!
                        binding.offer3Estimate.visibility = View.VISIBLE
                        binding.poffer3Estimate.visibility = View.VISIBLE
                    }
                    if (mDiscountFirstActive) {
                        binding.offer3Benefits.text = getString(R.string.discount_today_ten) + "\n" + getBenefits(BUSINESS)
                        binding.poffer3Benefits.text = getString(R.string.discount_today_ten) + "\n" + getBenefits(BUSINESS)
                    } else if (mDiscountSecondActive) {
                        binding.offer3Benefits.text = getString(R.string.discount_today) + "\n" + getBenefits(BUSINESS)
                        binding.poffer3Benefits.text = getString(R.string.discount_today) + "\n" + getBenefits(BUSINESS)
                    } else if (mDiscountThirdActive) {
                        binding.offer3Benefits.text = getString(R.string.discount_today_third) + "\n" + getBenefits(BUSINESS)
                        binding.poffer3Benefits.text = getString(R.string.discount_today_third) + "\n" + getBenefits(BUSINESS)
                    } else {
                        binding.offer3Benefits.text = getBenefits(BUSINESS)
                        binding.poffer3Benefits.text = getBenefits(BUSINESS)
                    }
                }
            }
        } else if (mPackages != null) {
            // Package mode: up to three cards from the list. Cards beyond the list size are
            // hidden, so a one-package list leaves only card 1.
            var packages = mPackages
            // With iap_only_pro and three packages, cards show the first and third; mPackages
            // itself keeps all three.
            if (RemoteConfig.bool("iap_only_pro") && packages?.size == 3) {
                packages = mutableListOf()
                packages.add(mPackages!![0])
                packages.add(mPackages!![2])
            }
            // Requires at least one package; first() throws on an empty list.
            val offer1 = packages!!.first()
            binding.offer1Title.text = getTitle(offer1.product.id)
            binding.poffer1Title.text = getTitle(offer1.product.id)
            binding.offer1Price.text = getPrice(offer1.product)
            binding.poffer1Price.text = getPrice(offer1.product)
            binding.offer1Benefits.text = getBenefits(offer1.product.id)
            binding.poffer1Benefits.text = getBenefits(offer1.product.id)
            // The one-time badge belongs to card 2, so it is hidden together with that card.
            if (packages.size < 2) {
                binding.onetimeBadge.visibility = View.GONE
                binding.offer2header.visibility = View.GONE
                binding.poffer2.visibility = View.GONE
            }
            if (packages.size < 3) {
                binding.offer3header.visibility = View.GONE
                binding.poffer3.visibility = View.GONE
            }
            // Cards 2 and 3 get the "discount today" line before their benefits when a discount
            // flag is set; card 1 gets discount text only through getBenefits.
            if (packages.size > 1) {
                val offer2 = packages[1]
                binding.offer2Title.text = getTitle(offer2.product.id)
                binding.poffer2Title.text = getTitle(offer2.product.id)
                binding.offer2Price.text = getPrice(offer2.product)
                binding.poffer2Price.text = getPrice(offer2.product)
                if (mDiscountFirstActive) {
                    binding.offer2Benefits.text = getString(R.string.discount_today_ten) + "\n" + getBenefits(offer2.product.id)
                    binding.poffer2Benefits.text = getString(R.string.discount_today_ten) + "\n" + getBenefits(offer2.product.id)
                } else if (mDiscountSecondActive) {
                    binding.offer2Benefits.text = getString(R.string.discount_today) + "\n" + getBenefits(offer2.product.id)
                    binding.poffer2Benefits.text = getString(R.string.discount_today) + "\n" + getBenefits(offer2.product.id)
                } else if (mDiscountThirdActive) {
                    binding.offer2Benefits.text = getString(R.string.discount_today_third) + "\n" + getBenefits(offer2.product.id)
                    binding.poffer2Benefits.text = getString(R.string.discount_today_third) + "\n" + getBenefits(offer2.product.id)
                } else {
                    binding.offer2Benefits.text = getBenefits(offer2.product.id)
                    binding.poffer2Benefits.text = getBenefits(offer2.product.id)
                }
            }
            if (packages.size > 2) {
                val offer3 = packages[2]
                binding.offer3Title.text = getTitle(offer3.product.id)
                binding.poffer3Title.text = getTitle(offer3.product.id)
                binding.offer3Price.text = getPrice(offer3.product)
                binding.poffer3Price.text = getPrice(offer3.product)
                if (mDiscountFirstActive) {
                    binding.offer3Benefits.text = getString(R.string.discount_today_ten) + "\n" + getBenefits(offer3.product.id)
                    binding.poffer3Benefits.text = getString(R.string.discount_today_ten) + "\n" + getBenefits(offer3.product.id)
                } else if (mDiscountSecondActive) {
                    binding.offer3Benefits.text = getString(R.string.discount_today) + "\n" + getBenefits(offer3.product.id)
                    binding.poffer3Benefits.text = getString(R.string.discount_today) + "\n" + getBenefits(offer3.product.id)
                } else if (mDiscountThirdActive) {
                    binding.offer3Benefits.text = getString(R.string.discount_today_third) + "\n" + getBenefits(offer3.product.id)
                    binding.poffer3Benefits.text = getString(R.string.discount_today_third) + "\n" + getBenefits(offer3.product.id)
                } else {
                    binding.offer3Benefits.text = getBenefits(offer3.product.id)
                    binding.poffer3Benefits.text = getBenefits(offer3.product.id)
                }
            }
        }
    }

    /**
     * Highlights card offer in both card sets, points the purchase button's up-focus at it, and
     * sets the small print and button label. Offer 0 is the free trial; offer N from 1 uses
     * mPackages[N-1], so N must not exceed the list size.
     */
    fun selectOffer(offer: Int) {
        _selectedOffer = offer
        binding.offerFreetrial.setBackground(resources.getDrawable(if (offer == 0) R.drawable.iap_plan_selected else R.drawable.iap_plan_unselected))
        binding.offer1.setBackground(resources.getDrawable(if (offer == 1) R.drawable.iap_plan_selected else R.drawable.iap_plan_unselected))
        binding.offer2.setBackground(resources.getDrawable(if (offer == 2) R.drawable.iap_plan_selected else R.drawable.iap_plan_unselected))
        binding.offer3.setBackground(resources.getDrawable(if (offer == 3) R.drawable.iap_plan_selected else R.drawable.iap_plan_unselected))

        binding.ptrialOffer.setBackground(resources.getDrawable(if (offer == 0) R.drawable.iap_plan_selected else R.drawable.iap_plan_unselected))
        binding.poffer1.setBackground(resources.getDrawable(if (offer == 1) R.drawable.iap_plan_selected else R.drawable.iap_plan_unselected))
        binding.poffer2.setBackground(resources.getDrawable(if (offer == 2) R.drawable.iap_plan_selected else R.drawable.iap_plan_unselected))
        binding.poffer3.setBackground(resources.getDrawable(if (offer == 3) R.drawable.iap_plan_selected else R.drawable.iap_plan_unselected))

        // The up-focus target must be in the visible card set: poffer views on phones, offer views
        // on TV and tablets.
        if (!SharedConstants.isTV(this) && !SharedConstants.isTablet(this)) {
            if (offer == 0) binding.purchaseButton.setNextFocusUpId(R.id.ptrial_offer)
            else if (offer == 1) binding.purchaseButton.setNextFocusUpId(R.id.poffer1)
            else if (offer == 2) binding.purchaseButton.setNextFocusUpId(R.id.poffer2)
            else if (offer == 3) binding.purchaseButton.setNextFocusUpId(R.id.poffer3)
        } else {
            if (offer == 0) binding.purchaseButton.setNextFocusUpId(R.id.offer_freetrial)
            else if (offer == 1) binding.purchaseButton.setNextFocusUpId(R.id.offer1)
            else if (offer == 2) binding.purchaseButton.setNextFocusUpId(R.id.offer2)
            else if (offer == 3) binding.purchaseButton.setNextFocusUpId(R.id.offer3)
        }

        // The free trial card has no small print, and its button just continues.
        if (offer == 0) {
            binding.smallPrint.setText("")
            binding.purchaseButton.setText(resources.getString(R.string.iap_continue_free))
        } else {
            mPackages?.let {
                // Example: selectOffer(2) reads mPackages[1]. When mPackages is null, as it may be
                // in prices mode after applyDiscounts, the small print and label are left
                // unchanged.
                val pack = it[_selectedOffer - 1]
                binding.smallPrint.setText(getSmallprint(pack.product.id))
                binding.purchaseButton.setText(getButtonLabel(pack.product.id))
            }
        }
    }

    /**
     * Offers the web checkout after a failed store purchase. Yes runs loadPricesAndPurchase;
     * errors building or showing the dialog are only logged.
     */
    fun useWebsite(message: String) {
        try {
            Analytics.logEvent("iap_website_ask")
            val alert = MaterialDialog.Builder(this)
                .content(message + "\n\n" + resources.getString(R.string.use_website))
                .onPositive { _: MaterialDialog, _: DialogAction ->
                    Analytics.logEvent("iap_website_visit")
                    loadPricesAndPurchase()
                }
                .positiveText(R.string.answer_yes)
                .negativeText(R.string.answer_no)
                .positiveFocus(true)
                .autoDismiss(true)
                .build()
            SharedConstants.roundCorners(alert)
            alert.show()
        } catch (e: Throwable) {
            Logger.log(e)
        }
    }

    /**
     * Onboarding screens log which card was bought first. Card 0 just closes the paywall, and card
     * 2 outside NFolio first confirms with the pro settings list.
     */
    fun purchaseMainOffer() {
        if (mOnboarding) {
            if (_selectedOffer == 0) Analytics.logEvent("iap_onboard_freedays")
            else if (_selectedOffer == 1) Analytics.logEvent("iap_onboard_month")
            else if (_selectedOffer == 2) Analytics.logEvent("iap_onboard_lifetime")
            else if (_selectedOffer == 3) Analytics.logEvent("iap_onboard_pro")
        }
        if (_selectedOffer == 0) finish()
        else {
            // An empty settings list, or any failure building the warning dialog, goes straight to
            // the purchase.
            if (!SharedConstants.isNFolio() && _selectedOffer == 2) {
                PreferenceManager.getDefaultSharedPreferences(this)
                val settings = UserJobs.proSettingsList(this, false)
                if (!settings.isEmpty()) {
                    try {
                        val txt = resources.getString(R.string.pro_warning, settings)
                        val alert = MaterialDialog.Builder(this)
                            .title(R.string.iap_lifetime)
                            .content(txt)
                            .positiveText(R.string.trial_reminder_continue)
                            .positiveFocus(true)
                            .negativeText(R.string.cancel)
                            .onPositive { _: MaterialDialog, _: DialogAction -> purchaseMainOfferInternal() }
                            .autoDismiss(true)
                            .build()
                        alert.show()
                    } catch (e: Throwable) {
                        purchaseMainOfferInternal()
                    }
                } else {
                    purchaseMainOfferInternal()
                }
            } else {
                purchaseMainOfferInternal()
            }
        }
    }

    /**
     * Loads the web prices on a background thread with a blocking spinner, then starts
     * purchasePricesOffer on the UI thread. A failed load or exception only closes the spinner.
     */
    fun loadPricesAndPurchase() {
        val spinner = MaterialDialog.Builder(this)
            .content(R.string.contacting_website)
            .autoDismiss(false)
            .cancelable(false)
            .build()
        SharedConstants.roundCorners(spinner)
        spinner.show()
        thread {
            try {
                val success = IAP.loadPrices(
                    this,
                    intent.getBooleanExtra("business", false),
                    mOnboarding
                )
                runOnUiThread {
                    try {
                        spinner.dismiss()
                    } catch (t: Throwable) {
                    }
                    // The purchase starts only if loading reported success and the prices object
                    // is present.
                    if (success && IAP.sPrices != null) purchasePricesOffer()
                }
            } catch (t: Throwable) {
                Logger.log(t)
                runOnUiThread {
                    try {
                        spinner.dismiss()
                    } catch (t: Throwable) {
                    }
                }
            }
        }
    }

    /**
     * Business mode uses the upgrade price, card 1 monthly, card 3 pro, and any other card (0 or
     * 2) lifetime. Upgrade and pro are asserted non-null.
     */
    fun purchasePricesOffer() {
        val prices = IAP.sPrices!!
        val price = if (intent.getBooleanExtra("business", false))
            prices.getUpgrade()!!
        else if (_selectedOffer == 1)
            prices.getMonthly()
        else if (_selectedOffer == 3)
            prices.getPro()!!
        else
            prices.getLifetime()

        // The selected price's id is sent as the variant or price id, depending on which checkout
        // is used below.
        val variantId = price.getId()
        var discount = prices.getDiscount()
        if (discount == null) discount = ""
        Logger.log("Sam - pp purchase $variantId with discount $discount")

        PreferenceManager.getDefaultSharedPreferences(this)
        // The country code is required below; a null here throws inside the thread, and that catch
        // closes the screen.
        var country: String? = IAP.loadCountry(this)
        if (IAP.ppTEST) country = IAP.ppCountry

        val title = if (intent.getBooleanExtra("business", false)) getString(R.string.buy_pro)
        else if (_selectedOffer == 1) getString(R.string.buy_subscription)
        else if (_selectedOffer == 3) getString(R.string.buy_pro)
        else getString(R.string.buy_lifetime)

        // The registered RevenueCat user, app letter and support code travel with the checkout, so
        // the server can link the payment to this install.
        val rcUserId = IAP.registered(this)
        val appLetter = SharedConstants.appLetter()
        val exchange = CrashlyticUtils.supportCode(this)
        val spinner = MaterialDialog.Builder(this)
            .content(R.string.wait_for_appstore)
            .autoDismiss(false)
            .cancelable(false)
            .build()
        SharedConstants.roundCorners(spinner)
        spinner.show()
        var url: String? = null
        thread {
            try {

                val payload = JSONObject()

                // Estimated prices go through the Lemon checkout, the rest through a checkout session
                if (prices.getMonthly().getEstimated() != null) {
                    // The choice of checkout depends only on whether the monthly price has an
                    // estimate, whatever card is selected. The cents come from the same price
                    // selection as above.
                    val cents =
                        if (intent.getBooleanExtra("business", false)) prices.getUpgrade()!!
                            .getCents()
                        else if (_selectedOffer == 1) prices.getMonthly().getCents()
                        else if (_selectedOffer == 3) prices.getPro()!!.getCents()
                        else prices.getLifetime().getCents()

                    // Only card 2 maps to the standard entitlement; every other selection, monthly
                    // included, sends the business entitlement.
                    val b = _selectedOffer == 2
                    val subscription =
                        intent.getBooleanExtra(
                            "business",
                            false
                        ) == false && _selectedOffer == 1

                    payload.put("country_code", country!!.uppercase(Locale.ROOT))
                    payload.put("variant_id", variantId)
                    payload.put("custom_price_cents", cents)
                    payload.put("rc_user", rcUserId)
                    payload.put("appId", appLetter)
                    payload.put("code", exchange)

                    // lemon_sub records whether this checkout is a subscription;
                    // purchaseMainOfferInternal clears it on a store purchase.
                    val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
                    editor.putBoolean("lemon_sub", subscription)
                    editor.apply()

                    if (subscription) payload.put("subscription", "true")
                    else payload.put("subscription", "false")

                    payload.put("entitlement", if (b) "entitlement_standard" else "entitlement_business")

                    val headers = mutableMapOf<String, String>()
                    headers["Content-Type"] = "application/json"
                    val response =
                        HttpUtils.postJSON(
                            "https://www.vendor.example/lemon/create-checkout",
                            headers,
                            payload.toString()
                        )

                    // The checkout URL is taken from the response's "checkout_url" field; a
                    // missing field throws into the outer catch.
                    url = JSONObject(response).getString("checkout_url")
                } else {
                    // The session checkout uses "subscription" mode only for monthly outside
                    // business mode; everything else is a one-time "payment".
                    payload.put(
                        "mode", if (intent.getBooleanExtra(
                                "business",
                                false
                            ) == false && _selectedOffer == 1
                        ) "subscription" else "payment"
                    )
                    payload.put("country_code", country!!.uppercase(Locale.ROOT))
                    payload.put("price_id", variantId)
                    payload.put("discount_id", discount)
                    payload.put("rc_user", rcUserId)
                    payload.put("appId", appLetter)
                    payload.put("code", exchange)

                    val headers = mutableMapOf<String, String>()
                    headers["Content-Type"] = "application/json"
                    val response =
                        HttpUtils.postJSON(
                            "https://www.vendor.example/pricing/create-checkout-session",
                            headers,
                            payload.toString()
                        )

                    // This endpoint returns its URL under "url".
                    url = JSONObject(response).getString("url")
                }

                runOnUiThread {
                    // Phones and tablets with a browser open the checkout directly. TV or no
                    // browser switches to the code exchange below.
                    if (!SharedConstants.isTV(this@IAPActivity) && SharedConstants.hasBrowser(
                            this@IAPActivity
                        )
                    ) {
                        try {
                            spinner.dismiss()
                        } catch (t: Throwable) {
                        }
                        // Set before opening the browser, so the return to this activity runs the
                        // purchase check in onResume.
                        mPricesLaunched = true
                        SharedConstants.openUrlWithPreferredBrowser(this@IAPActivity, url!!)
                    } else {
                        // No usable browser: exchange the checkout URL for a code shown on screen
                        thread {
                            try {
                                // The form body carries the encoded checkout URL and the support
                                // code, posted to the buy-codes path of the remote
                                // tv_login_domain.
                                var data = "url=" + Uri.encode(url) + "&exchange=" + exchange
                                val serviceURL = RemoteConfig.string("tv_login_domain")

                                val headers: MutableMap<String, String> = mutableMapOf()
                                val resultFromWeb = HttpUtils.postForm(
                                    "$serviceURL/buy-codes",
                                    headers,
                                    data
                                )
                                runOnUiThread {
                                    try {
                                        spinner.dismiss()
                                    } catch (t: Throwable) {
                                    }
                                    // An empty reply closes the paywall. Otherwise the code and
                                    // title go to TVIAPActivity, whose OK result completes the
                                    // purchase in onActivityResult.
                                    if (resultFromWeb.isEmpty()) finish()
                                    else {
                                        val intent =
                                            Intent(this@IAPActivity, TVIAPActivity::class.java)
                                        intent.putExtra("code", resultFromWeb)
                                        intent.putExtra("title", title)
                                        startActivityForResult(
                                            intent,
                                            TVIAPActivity.REQUEST_CODE
                                        )
                                    }
                                }
                            } catch (t: Throwable) {
                                Logger.log(t)
                                try {
                                    spinner.dismiss()
                                } catch (t: Throwable) {
                                }
                                finish()
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                // Any failure creating the checkout closes the paywall after dismissing the
                // spinner.
                Logger.log("Sam - pp", t)
                runOnUiThread {
                    try {
                        spinner.dismiss()
                    } catch (t: Throwable) {
                    }
                    finish()
                }
            }
        }
    }

    /**
     * Main purchase path. It clears the last sync time and records the attempt time, then either
     * hands off to the web checkout in prices mode or disables the cards and starts a RevenueCat
     * purchase for card _selectedOffer.
     */
    fun purchaseMainOfferInternal() {
        Analytics.logEvent("iap_purchase_button")
        mPricesLaunched = false
        var context : Context = this@IAPActivity
        var preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        // Removing IAP_LAST_SYNC makes the next purchase query go to the store instead of using a
        // recent sync.
        editor.remove(IAP.IAP_LAST_SYNC)
        editor.putBoolean("pp_purchase", mPrices)
        editor.putLong("purchase_attempt_time", System.currentTimeMillis())
        editor.apply()


        // Prices mode never reaches the store purchase below.
        if (mPrices) {
            purchasePricesOffer()
            return;
        }

        // Cards and the purchase button stay disabled until onError re-enables them; onSuccess
        // leaves them disabled because the screen closes after the thank-you.
        binding.offer1.isEnabled = false
        binding.offer2.isEnabled = false
        binding.offer3.isEnabled = false
        binding.poffer1.isEnabled = false
        binding.poffer2.isEnabled = false
        binding.poffer3.isEnabled = false
        binding.purchaseButton.text = resources.getString(R.string.wait_for_appstore)
        binding.purchaseButton.isEnabled = false

        // Example: the second store attempt stores iap_attempts = 2, so showExtendedCancel counts
        // 3 and offers the website after a cancel.
        val iap_attempts = preferences.getInt("iap_attempts", 0) + 1;
        val editor1 = preferences.edit()
        editor1.putInt("iap_attempts", iap_attempts)
        editor1.remove("pp_purchase")
        editor1.remove("lemon_sub")
        editor1.apply()

        if (mPackages != null) {

            // _selectedOffer must be 1 or more here; card 0 finishes in purchaseMainOffer before
            // this is reached.
            val mPackageDetails = mPackages!!.get(_selectedOffer - 1)


            // The sideload check only runs outside Amazon store builds; its result picks an error
            // branch below.
            var sideloaded : Boolean = (if(SharedConstants.AMAZON_STORE) false else GooglePlay.isSlideload(context));

            Logger.log("Purchasing: " + mPackageDetails);
            Logger.log("Packages: " + mPackages);
            Logger.log("Rooted: " + SharedConstants.ROOTED);
            Logger.log("Sideload: " + sideloaded);
            Logger.log("Update available: " + GooglePlay.UPDATE_AVAILABLE);

                // A subscription option (the special offer's or the discount's) is bought
                // directly; without one the whole package is bought.
                val discount = mOffer ?: productDiscount(mPackageDetails!!.product)
                Logger.log("Dana - purchasing " + mPackageDetails + " with discount: " + discount)
                val purchaseParams : PurchaseParams = if (discount != null) {
                    PurchaseParams.Builder(this, discount).build()
                } else {
                    PurchaseParams.Builder(this, mPackageDetails).build()
                }
                // onError and onSuccess are callbacks from the RevenueCat SDK. They use activity
                // dialogs and views, so the screen is assumed still attached.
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
                            // A user cancel is counted in iap_cancelled and only offers the
                            // website once showExtendedCancel allows it; earlier cancels get a
                            // plain message.
                            Logger.log("IAP purchase cancelled by user")
                            Analytics.logEvent("iap_purchase_cancelled")
                            val cancelled = preferences.getLong("iap_cancelled", 0)
                            val editor = preferences.edit()
                            editor.putLong("iap_cancelled", cancelled + 1)
                            editor.apply()
                            preferences.getString("crashlyticsUserId", null)
                            try {
                                val msg: String = resources.getString(R.string.trouble_purchasing_cancelled)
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
                            // The text matched below is the RevenueCat code number and message,
                            // plus the underlying store message when present, and the same text is
                            // logged and reported.
                            var errorMessage: String = getString(R.string.error_on_purchase)
                            errorMessage =
                                """

Code: ${error.code.code}
${error.message}"""

                            if (error.underlyingErrorMessage != null) {
                                errorMessage += "\n\n" + error.underlyingErrorMessage
                            }

                            Analytics.logEvent("iap_purchase_failed")
                            val editor1 = preferences.edit()
                            editor1.putInt("iap_errors", preferences.getInt("iap_errors", 0) + 1)
                            editor1.apply()
                            Logger.log("IAP purchase failed: $errorMessage", Throwable("Purchase failed $errorMessage"))
                            // Branches are tested in order and the first match wins, so no
                            // connection beats every code or text match, and the specific store
                            // texts come before the broader ones.
                            if (!SystemUtils.isConnected(this)) {
                                try {
                                    Analytics.logEvent("iap_purchase_failed_nointernet")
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

                                    // Network-level failures reaching RevenueCat get a blocked
                                    // message, with a TV wording.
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
                                // An outdated billing client reports the support id plus message
                                // in the background and offers the website with an update-needed
                                // text.
                                Analytics.logEvent("iap_trouble_expired")
                                var crashlyticsUserId: String? = preferences.getString("crashlyticsUserId", null)
                                if (crashlyticsUserId == null) crashlyticsUserId = "unknown"

                                val finalCrashlyticsUserId1 : String = crashlyticsUserId
                                val finalErrorMessage1 : String = errorMessage
                                Thread{sendRestore(this, finalCrashlyticsUserId1 + " " + finalErrorMessage1)}.start()
                                try {
                                    val msg: String = resources.getString(R.string.trouble_purchasing_update_needed)
                                    useWebsite((msg))
                                } catch (throwable: Throwable) {
                                    Logger.log(throwable)
                                }
                            } else if ( GooglePlay.UPDATE_AVAILABLE) {
                                // With a store app update available, the user is pointed to the
                                // store page and the paywall closes with the dialog.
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
                                // A pending payment stores the time in iap_payment_pending and
                                // closes the paywall.
                                Analytics.logEvent("iap_purchase_pending")
                                try {
                                    val editor = preferences.edit()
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
                                // Russian locale: when the stored country is also "ru" a plain
                                // message is shown, otherwise the no-billing text with the website
                                // offer.
                                Analytics.logEvent("iap_trouble_russia")
                                var crashlyticsUserId: String? = preferences.getString("crashlyticsUserId", null)
                                if (crashlyticsUserId == null) crashlyticsUserId = "unknown"

                                val finalCrashlyticsUserId : String = crashlyticsUserId
                                Thread{sendRestore(this, finalCrashlyticsUserId + " Russia")}.start()
                                try {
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
                                // Sideloaded installs report the error and get the website offer.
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
                                // Invalid or expired product errors clear every cached package
                                // list and reload offerings, so the next opening of the paywall
                                // uses fresh products.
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
                                // A purchase already in progress shows the support id and closes
                                // the paywall.
                                Analytics.logEvent("iap_trouble_inprogress")
                                var crashlyticsUserId: String? = preferences.getString("crashlyticsUserId", null)
                                if (crashlyticsUserId == null) crashlyticsUserId = "unknown"

                                val finalCrashlyticsUserId : String = crashlyticsUserId
                                val finalErrorMessage : String = errorMessage
                                Thread{sendRestore(this, finalCrashlyticsUserId + " " + finalErrorMessage)}.start()
                                try {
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
                                // The match leaves out the first letter, so it finds both
                                // "Payment" and "payment".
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
                                // Pending store purchases show the support id and close the
                                // paywall.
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
                                // Receipt validation problems trigger a restore after 250 ms in
                                // the background. This text must stay before the general "Problem
                                // communicating with the Store" branch, which it would otherwise
                                // fall into.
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
                                // General store communication or Amazon product data failures
                                // offer the website.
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
                                // Needs both texts; either one alone falls through to the broader
                                // no-billing branch that follows.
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
                                // An already owned product clears the stored entitlement flags, so
                                // they are recomputed from the store, and closes the paywall.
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
                                // Rooted devices and every other unmatched error report and offer
                                // the website with the store-cancelled text.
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
                            // Product ids are classified in the same order as getTitle: upgrade
                            // before business, since "business_upgrade" also contains "business".
                            // A "business_upgrade2" id outside the free case gets the legacy
                            // upgrade2 event.
                            Analytics.logEvent("iap_purchased_business_upgrade")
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
                            // Bundle variants log an extra event in addition to their product type
                            // event.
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

    /**
     * Shared by the store success path and the TV code checkout. It marks a fresh purchase, blocks
     * the UI during refreshAfterPurchase, then shows the thank-you only if a paid entitlement is
     * confirmed, else an unable-to-check message.
     */
    fun completePurchase()
    {
        // Drop the last sync time so purchases are queried again, and remember the purchase.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .remove(IAP.IAP_LAST_SYNC)
            .putBoolean("just_purchased_iap", true)
            .apply()
        // Block the UI while the purchases are refreshed from the store.
        val progressDialog: MaterialDialog? = try {
            // A failure to show the dialog is logged and the refresh still runs; the null dialog
            // is skipped when dismissing.
            MaterialDialog.Builder(this@IAPActivity)
                .content(R.string.wait_for_appstore)
                .autoDismiss(false)
                .cancelable(false)
                .build().apply {
                    SharedConstants.roundCorners(this)
                    show()
                }
        } catch (t: Throwable) {
            Logger.log("IAP unable to show purchase progress dialog", t)
            null
        }
        refreshAfterPurchase { success ->
            runOnUiThread {
                try {
                    progressDialog?.dismiss()
                } catch (t: Throwable) {
                    Logger.log("IAP unable to dismiss purchase progress dialog", t)
                }
                // A successful refresh alone is not enough: the user must be entitled and out of
                // trial, matching the restore checks.
                if (success && IAP.isEntitled(this@IAPActivity) && !IAP.isTrial(this@IAPActivity))
                    showThankYou()
                else
                {
                    Logger.log("IAP purchase completed but entitlement was not confirmed")
                    SharedConstants.okDialog(this@IAPActivity, "", this@IAPActivity.resources.getString(R.string.unable_check_purchase))
                }
            }
        }
    }

    /**
     * Closes the paywall when the dialog is dismissed, and only if the activity is still alive.
     */
    fun showThankYou()
    {
        if (!mThankYouShown && !isFinishing && !isDestroyed)
        {
            mThankYouShown = true
            if (SharedConstants.isNFolio())
            {
                // NFolio thanks show the registered licence code; off TV the code is also copied
                // to the clipboard and the text says so.
                var nfolio_thank_you = resources.getString(R.string.nfolio_thank_you_tv, IAP.registered(this@IAPActivity))
                if (!SharedConstants.isTV(this@IAPActivity))
                {
                    copyToClipboard(this@IAPActivity, IAP.registered(this@IAPActivity))
                    nfolio_thank_you = resources.getString(R.string.nfolio_thank_you, IAP.registered(this@IAPActivity))
                }
                val builder = MaterialDialog.Builder(this@IAPActivity)
                        .title(R.string.thank_you)
                        .content(nfolio_thank_you)
                        .positiveText(R.string.ok)
                        .positiveFocus(true)
                        .autoDismiss(true)
                        .dismissListener { _ ->
                            finish()
                        }
                val dialog = builder.build()
                SharedConstants.roundCorners(dialog)
                dialog.show()
            }
            else
            {
                val builder = MaterialDialog.Builder(this@IAPActivity)
                        .title(R.string.thank_you)
                        .content(R.string.purchase_thank_you)
                        .positiveText(R.string.ok)
                        .positiveFocus(true)
                        .autoDismiss(true)
                        .dismissListener { _ -> finish() }
                val dialog = builder.build()
                SharedConstants.roundCorners(dialog)
                dialog.show()
            }
        }
    }

    /**
     * Checks a typed NFolio code before verifying it: nine characters, each from
     * CrashlyticUtils.letters or a dash, with a dash at index 4. The character check also accepts
     * dashes elsewhere, so "AB-D-EFGH" passes shape checks if its letters are allowed.
     */
    fun nfolioRestore()
    {
        // abcd-dcba format
        val eCode = binding.restoreEmail.getText().toString().trim().uppercase(Locale.ROOT)
        if (eCode.length != 9)
        {
            SharedConstants.okDialog(this@IAPActivity, resources.getString(R.string.error_title), resources.getString(R.string.code_invalid))
            return
        }
        var good = CrashlyticUtils.letters + "-"
        for (letter in eCode)
        {
            if (!good.contains(letter))
            {
                SharedConstants.okDialog(this@IAPActivity, resources.getString(R.string.error_title), resources.getString(R.string.code_invalid))
                return
            }
        }
        if (eCode[4] != '-')
        {
            SharedConstants.okDialog(this@IAPActivity, resources.getString(R.string.error_title), resources.getString(R.string.code_invalid))
            return
        }
        // banned_codes is matched by substring, so a code is rejected whenever it appears anywhere
        // in that remote string.
        val bannedCodes = RemoteConfig.string("banned_codes")
        if (bannedCodes.contains(eCode))
        {
            SharedConstants.okDialog(this@IAPActivity, resources.getString(R.string.error_title), resources.getString(R.string.banned_code))
            return
        }
        // The code is reported in the background before verification, whatever the result.
        Thread {
            sendNFolioRestore(applicationContext, eCode)
        }.start()

        // Special code: keep KenBurns shown and skip the license check
        if (eCode == "FFFF-DDDD")
        {
            PreferenceManager.getDefaultSharedPreferences(this@IAPActivity).edit().putBoolean("showedKenBurns", true).apply()
            IAP.refreshPurchases(this@IAPActivity)
            finish()
            return
        }

        val checkDlg = MaterialDialog.Builder(this@IAPActivity)
            .content(R.string.checking_store)
            .autoDismiss(false)
            .cancelable(false)
            .build()
        SharedConstants.roundCorners(checkDlg)
        checkDlg.show()

        // The success callback alone is not trusted; the user must also be entitled and out of
        // trial, else restore_failed is shown and logged.
        IAP.verifyNFolioLicense(this, eCode) { success, _ ->
            runOnUiThread {
                try {
                    checkDlg.dismiss()
                    if (success && IAP.isEntitled(this) && !IAP.isTrial(this))
                    {
                        val builder = MaterialDialog.Builder(this@IAPActivity)
                            .title(R.string.restore_success_title)
                            .content(R.string.restore_success)
                            .positiveText(R.string.ok)
                            .positiveFocus(true)
                            .autoDismiss(true)
                            .dismissListener { _ -> finish() }
                        val dialog = builder.build()
                        SharedConstants.roundCorners(dialog)
                        dialog.show()
                    }
                    else
                    {
                        Analytics.logEvent("iap_restore_failed")
                        SharedConstants.okDialog(this, resources.getString(R.string.error_title), resources.getString(R.string.restore_failed_message))
                    }
                } catch (t: Throwable) {
                    Logger.log("NFolio restore verification failed", t)
                }
            }
        }
    }


    fun purchaseRestore()
    {
        if (SharedConstants.isNFolio())
        {
            nfolioRestore()
            return
        }
        val ownerId = binding.restoreEmail.getText()!!
        if (ownerId.contains("@") && ownerId.contains(".") && ownerId.length > 6)
        {
            // With restore submission enabled outside Amazon, the email is sent for manual
            // checking and the user is told it was submitted.
            if (!SharedConstants.AMAZON_STORE && RemoteConfig.bool("iap_restore_submission")) {
                if (!SystemUtils.isConnected(this)) {
                    SharedConstants.okDialog(this, resources.getString(R.string.googleplay_restore_title), resources.getString(R.string.error_no_internet_available))
                    return
                }
                Thread {
                    sendRestore(applicationContext, ownerId.toString())
                }.start()
                val builder = MaterialDialog.Builder(this@IAPActivity)
                    .title(R.string.googleplay_restore_title)
                    .content(R.string.restore_submitted)
                    .positiveText(R.string.ok)
                    .positiveFocus(true)
                    .autoDismiss(true)
                    .dismissListener { _ -> finish() }
                val dialog = builder.build()
                SharedConstants.roundCorners(dialog)
                dialog.show()
            }
            else {
                // Without submission, the email is accepted locally: showedKenBurns is set and the
                // Base64 of the email is logged to analytics.
                PreferenceManager.getDefaultSharedPreferences(this@IAPActivity).edit()
                    .putBoolean("showedKenBurns", true)
                    .apply()
                val analyticsBundle = Bundle()
                analyticsBundle.putString("user", Base64Utils.encode(ownerId.toString().toByteArray(Charsets.UTF_8)))
                Analytics.logEvent("iap_purchased_restored", analyticsBundle)
                Logger.log("IAP restored " + Base64Utils.encode(ownerId.toString().toByteArray(Charsets.UTF_8)), Exception("IAP Restored"))
                val builder = MaterialDialog.Builder(this@IAPActivity)
                    .title(R.string.restore_success_title)
                    .content(R.string.restore_success)
                    .positiveText(R.string.ok)
                    .positiveFocus(true)
                    .autoDismiss(true)
                    .dismissListener { _ -> finish() }
                val dialog = builder.build()
                SharedConstants.roundCorners(dialog)
                dialog.show()
            }
        }
    }

    /**
     * Each panel switch rebinds the back button: the main panel closes the screen, the other
     * panels return here.
     */
    fun showMainOffer()
    {
        binding.businessOffer.visibility = View.GONE
        binding.restoreOffer.visibility = View.GONE
        binding.mainOffer.visibility = View.VISIBLE
        binding.backButton.setOnClickListener {
            finish()
            postFinish()
        }
    }

    fun showBusinessOffer()
    {
        binding.mainOffer.visibility = View.GONE
        binding.restoreOffer.visibility = View.GONE
        binding.businessOffer.visibility = View.VISIBLE
        binding.backButton.setOnClickListener { // return
            showMainOffer()
        }
    }

    fun showRestoreOffer()
    {
        Analytics.logEvent("iap_show_restore")
        binding.mainOffer.visibility = View.GONE
        binding.businessOffer.visibility = View.GONE
        binding.restoreOffer.visibility = View.VISIBLE
        binding.backButton.setOnClickListener { // return
            // The keyboard is hidden before leaving the restore panel, since its email field had
            // focus.
            val imm = applicationContext.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(binding.mainLayout.windowToken, 0)
            showMainOffer()
        }
        // NFolio uses the email field for an uppercase licence code; submission mode only changes
        // the texts.
        if (SharedConstants.isNFolio())
        {
            binding.restoreEmail.inputType = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
            binding.restoreEmail.hint = resources.getString(R.string.nfolio_restore_hint)
            binding.restoreSubtitle.text = resources.getString(R.string.nfolio_unlock_subtitle)
        }
        else if (!SharedConstants.AMAZON_STORE && RemoteConfig.bool("iap_restore_submission")) {
            // Restore by submission: change title and subtitle to match
            binding.restoreTitle.text = resources.getString(R.string.googleplay_restore_title)
            binding.restoreSubtitle.text = resources.getString(R.string.googleplay_restore_subtitle)
        }
        binding.restoreEmail.requestFocus()
    }


    /**
     * Picks the purchase button text for a product id. The first matching rule wins: onboarding
     * monthly trial, then cta_is_title, then the claim-discount label for lifetime or business
     * during a discount, then iap_subscribe, iap_continue, iap_buy_now and iap_upgrade_now, with
     * the plain purchase label last.
     */
    fun getButtonLabel(id: String): String {
        if (mOnboardingMonthlyTrial && id.contains(MONTHLY))
            return getString(R.string.iap_start_7_trial)
        if (RemoteConfig.bool("cta_is_title"))
            return if (!intent.getBooleanExtra("business", false))
                getString(if (_selectedOffer == 1) R.string.buy_subscription else if (_selectedOffer == 3) R.string.buy_pro else R.string.buy_lifetime)
            else
                getString(R.string.buy_pro)

        // Only lifetime and business ids get the claim label; subscriptions fall through to the
        // generic rules.
        if (RemoteConfig.bool("iap_claim_discount") && (mDiscountFirstActive ||
                        mDiscountSecondActive || mDiscountThirdActive)
        )
        {
            if (id.contains(LIFETIME) || id.contains(BUSINESS))
                return getString(R.string.claim_discount)
        }

        return if (RemoteConfig.bool("iap_subscribe"))
        {
            if (id.contains(MONTHLY) || id.contains(YEARLY) || id.contains(WEEKLY))
                getString(R.string.iap_subscribe)
            else
                getString(R.string.iap_unlock_forever)
        }
        else if (RemoteConfig.bool("iap_continue"))
            getString(R.string.trial_reminder_continue)
        else if (RemoteConfig.bool("iap_buy_now"))
            getString(R.string.iap_buy_now_action)
        else if (RemoteConfig.bool("iap_upgrade_now"))
            getString(R.string.upgrade_now)
        else
            getString(R.string.iap_purchase)
    }

    /**
     * True on the third counted attempt or once 20 minutes (1,200,000 ms) have passed since
     * app_first_login. A missing first login defaults to now, giving a delta of 0.
     */
    fun showExtendedCancel(): Boolean
    {
        with(PreferenceManager.getDefaultSharedPreferences(this@IAPActivity)) {
            val firstLogin = getLong("app_first_login", System.currentTimeMillis())
            val now = System.currentTimeMillis()
            val delta = now - firstLogin
            val count = getInt("iap_attempts", 0) + 1
            return count >= 3 || delta >= 20 * 60 * 1000
        }
    }

    /**
     * Refreshes the purchases from the store after a purchase so entitlement
     * reflects it. Invokes [callback] with `true` on success and `false` on failure.
     */
    private fun refreshAfterPurchase(callback: (Boolean) -> Unit)
    {
        // Prices mode forces a full refresh and Amazon builds sync purchases; other store
        // purchases report success at once, because purchaseWith already returned the customer
        // info that onSuccess inspected.
        if (mPrices)
        {
            IAP.forceRefreshPurchases(applicationContext) { _, e ->
                callback(e == null)
            }
            return
        }
        if (SharedConstants.AMAZON_STORE)
        {
            IAP.syncPurchases(applicationContext) { _, e ->
                callback(e == null)
            }
            return
        }
        callback(true)
    }

    /**
     * Wraps the price in a per-month, per-week or per-year template according to the id; lifetime
     * and business prices are shown bare.
     */
    fun getPrice(product: StoreProduct): String {
        if (product.id.contains(MONTHLY)) {
            return getString(R.string.monthly_price, price(product))
        } else if (product.id.contains(WEEKLY)) {
            return getString(R.string.weekly_price, price(product))
        } else if (product.id.contains(YEARLY)) {
            return getString(R.string.yearly_price, price(product))
        }
        return price(product)
    }

    fun getTitle(id: String): String {
        // The upgrade id is tested before the plain business id, because "business_upgrade" also
        // contains "business" and would otherwise get the business title.
        if (id.contains(BUSINESS_UPGRADE)) {
            return getString(R.string.iap_business_upgrade)
        } else if (id.contains(BUSINESS)) {
            if (RemoteConfig.bool("iap_pro_is_lifetime")) {
                return getString(R.string.iap_lifetime)
            } else {
                return getString(R.string.iap_business)
            }
        } else if (id.contains(LIFETIME)) {
            return getString(R.string.iap_lifetime)
        } else if (id.contains(YEARLY)) {
            return getString(R.string.iap_subscription)
        } else if (id.contains(MONTHLY) || id.contains(WEEKLY)) {
            return getString(R.string.iap_subscription)
        }
        return ""
    }

    fun getBenefits(id: String): String {
        // Any id containing "business", including "business_upgrade", gets the pro benefits.
        if (id.contains(BUSINESS) || id.contains(BUSINESS_UPGRADE)) {
            return UserJobs.proBenefits(this)
        } else if (id.contains(LIFETIME)) {
            if (SharedConstants.isNFolio()) {
                return getString(R.string.iap_business_benefits_simple)
            } else {
                return getString(R.string.iap_lifetime_benefits)
            }
        } else if (id.contains(MONTHLY) || id.contains(WEEKLY) || id.contains(YEARLY)) {
            var benefits = ""
            if (mOnboardingMonthlyTrial) {
                benefits = UserJobs.monthlyBenefits(this, true)
            } else {
                if (RemoteConfig.bool("iap_hide_sub_benefits"))
                    return ""
                if (discountSubscriptions()) {
                    if (mDiscountFirstActive)
                        benefits =
                            "${resources.getString(R.string.discount_today_ten)}\n"
                    else if (mDiscountSecondActive)
                        benefits = "${resources.getString(R.string.discount_today)}\n"
                    else if (mDiscountThirdActive)
                        benefits =
                            "${resources.getString(R.string.discount_today_third)}\n"
                }
                benefits += UserJobs.monthlyBenefits(this, false)
            }
            return benefits
        }
        return ""
    }

    /**
     * Divides a yearly price by 12 and formats it in its own currency. Example: 59,990,000 micros
     * give 4.999, shown as "$5.00" for USD with two fraction digits. Below API 24 it returns null.
     */
    fun getPerMonthPrice(price: Price): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val perMonthPrice: Double = (price.amountMicros / 12.0) / 1e6
            val nf: NumberFormat = NumberFormat.getCurrencyInstance()
            val currency = Currency.getInstance(price.currencyCode)
            nf.currency = currency
            nf.maximumFractionDigits = currency.defaultFractionDigits
            return nf.format(perMonthPrice)
        }
        return null
    }

    /**
     * Same as getPerMonthPrice but with no fraction digits, so 4.999 becomes "$5".
     */
    fun getWholePerMonthPrice(price: Price): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val perMonthPrice: Double = (price.amountMicros / 12.0) / 1e6
            val nf: NumberFormat = NumberFormat.getCurrencyInstance()
            val currency = Currency.getInstance(price.currencyCode)
            nf.currency = currency
            nf.maximumFractionDigits = 0
            return nf.format(perMonthPrice)
        }
        return null
    }

    /**
     * Prices mode shows the currency-exchange note only when IAP.isLemon holds. Otherwise phones
     * and tablets outside Amazon get subscription terms for monthly, weekly and yearly ids.
     */
    fun getSmallprint(id: String): String {
        if (mPrices) {
            if (IAP.isLemon(this))
                return getString(R.string.currency_exchange)
            return ""
        }
        if (!SharedConstants.isTV(this) && !SharedConstants.AMAZON_STORE &&
            (id.contains(MONTHLY) || id.contains(WEEKLY))
        ) {
            return getString(R.string.pixfolio_sub_terms)
        } else if (!SharedConstants.isTV(this) && !SharedConstants.AMAZON_STORE
            && id.contains(YEARLY)
        ) {
            return getString(R.string.yearly_sub_terms)
        } else {
            // Only Amazon store builds with iap_small_print reach the store-specific texts; a TV
            // outside Amazon gets an empty small print.
            if (RemoteConfig.bool("iap_small_print") && SharedConstants.AMAZON_STORE) {
                if (id.contains(BUSINESS_UPGRADE)) {
                    if (IAP.isSubscription(this)) {
                        return getString(R.string.iap_smallprint_purchase_business_on_subscription)
                    } else if (SharedConstants.AMAZON_STORE) {
                        return getString(R.string.iap_smallprint_amazon)
                    } else {
                        return getString(R.string.iap_smallprint_googleplay)
                    }
                }
                if (id.contains(BUSINESS)) {
                    if (SharedConstants.AMAZON_STORE) {
                        return getString(R.string.iap_smallprint_amazon)
                    } else {
                        return getString(R.string.iap_smallprint_googleplay)
                    }
                } else if (id.contains(LIFETIME)) {
                    if (SharedConstants.AMAZON_STORE) {
                        return getString(R.string.iap_smallprint_amazon)
                    } else {
                        return getString(R.string.iap_smallprint_googleplay)
                    }
                } else if (id.contains(YEARLY)) {
                    if (SharedConstants.AMAZON_STORE) {
                        return getString(R.string.iap_smallprint_subscription_amazon)
                    } else {
                        return getString(R.string.iap_smallprint_googleplay)
                    }
                } else if (id.contains(MONTHLY) || id.contains(WEEKLY)) {
                    if (SharedConstants.AMAZON_STORE) {
                        return getString(R.string.iap_smallprint_subscription_amazon)
                    } else {
                        return getString(R.string.iap_smallprint_googleplay)
                    }
                }
            }
        }
        return ""
    }

    @Deprecated("Deprecated in Java")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // With the business or restore panel open, back returns to the main offer instead of
        // closing.
        if (binding.businessOffer.visibility == View.VISIBLE) {
            showMainOffer()
        } else if (binding.restoreOffer.visibility == View.VISIBLE) {
            showMainOffer()
        } else {
            if (mOnboarding) {
                Analytics.logEvent("iap_onboard_back")
            }
            super.onBackPressed()
            postFinish()
        }
    }

    /**
     * After the paywall is left, may open this activity again with a special offer. It requires a
     * non-Amazon build, a trial or unentitled user, the main panel, no prices mode and no earlier
     * subscription. Each offer is shown at most once through its shownOfferN flag.
     */
    fun postFinish() {
        if (!SharedConstants.AMAZON_STORE &&
            (IAP.isTrial(this) || !IAP.isEntitled(this))
        ) {
            if (binding.mainOffer.visibility == View.VISIBLE && !mPrices) {
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
                if (!sharedPref.getBoolean("has_been_subscriber", false)) {
                    val shows: Long = sharedPref.getLong("iap_shows", 0L)
                    // Offer 1 fires on exactly the configured show count; for example with the
                    // threshold 5 it appears when iap_shows is 5 and never on later shows.
                    if (RemoteConfig.bool("iap_annual_offer_1") &&
                        (shows == RemoteConfig.number("iap_annual_offer_1_after"))
                    ) {
                        sharedPref.edit { putBoolean("shownOffer1", true) }
                        val motm = IAP.sYearlyPackage?.firstOrNull()
                        if (motm != null) {
                            val price =
                                productDiscount(motm.product, "annual-20")?.pricingPhases?.first()?.price
                            if (price != null) {
                                // Example: a discounted price of 23,980,000 micros gives exactly
                                // 2.0, so "whole" is true; 24,000,000 micros gives a fraction and
                                // false.
                                val machine = (price.amountMicros / 11.99 / 1e6)
                                val intent = Intent()
                                intent.setClass(this, IAPActivity::class.java)
                                intent.putExtra("business", false)
                                intent.putExtra("offer", 1)
                                intent.putExtra(
                                    "whole",
                                    machine % 1.0 == 0.0
                                )
                                startActivity(intent)
                                return
                            }
                        }
                    }
                    // Offer 2 needs under two whole days of trial left, where toDays truncates so
                    // 47 hours counts as 1. It also needs at least three more shows than the offer
                    // 1 threshold (8 with a threshold of 5) and offer 1 already shown.
                    if (RemoteConfig.bool("iap_annual_offer_2") &&
                        TimeUnit.MILLISECONDS.toDays(
                            IAP.trialRemaining(
                                this
                            )
                        ) < 2 &&
                        shows > RemoteConfig.number("iap_annual_offer_1_after") + 2 &&
                        sharedPref.getBoolean("shownOffer1", false) &&
                        !sharedPref.getBoolean("shownOffer2", false)
                    ) {
                        sharedPref.edit { putBoolean("shownOffer2", true) }
                        val intent = Intent()
                        intent.setClass(this, IAPActivity::class.java)
                        intent.putExtra("business", false)
                        intent.putExtra("offer", 2)
                        startActivity(intent)
                        return
                    }
                    // Offer 3 follows offer 2 once, and only for users who are not entitled at
                    // all.
                    if (RemoteConfig.bool("iap_annual_offer_3")) {
                        if (!IAP.isEntitled(this)) {
                            if (sharedPref.getBoolean("shownOffer2", false) &&
                                !sharedPref.getBoolean("shownOffer3", false)
                            ) {
                                sharedPref.edit { putBoolean("shownOffer3", true) }
                                val intent = Intent()
                                intent.setClass(this, IAPActivity::class.java)
                                intent.putExtra("business", false)
                                intent.putExtra("offer", 3)
                                startActivity(intent)
                                return
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * An OK result from the TV code screen counts as a web checkout purchase and goes through the
     * same completion as a store purchase.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == TVIAPActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Analytics.logEvent("iap_purchase_success")
            Analytics.logEvent("iap_purchased_pp")
            PreferenceManager.getDefaultSharedPreferences(this).edit {
                remove(IAP.IAP_LAST_SYNC)
                putBoolean("pp_purchase", true)
            }
            completePurchase()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Returns false, so the lifetime and business discount branches in price and productDiscount
     * are not taken.
     */
    fun discountProducts(): Boolean {
        return false
    }

    fun purchaseBusiness() {

    }

    companion object {
        @JvmStatic
        fun sendRestore(context: Context, email: String) {
        }

        @JvmStatic
        fun sendRestore(context: Context, email: String, ipAddress: String?) {
        }

        @JvmStatic
        fun sendNFolioRestore(context: Context) {
        }

        @JvmStatic
        fun sendNFolioRestore(context: Context, ipAddress: String?) {

        }

        @JvmStatic
        fun sendLicenseData(context: Context) {
            if (SystemUtils.isConnected(context)) {
                try {
                    val request: Request =
                        Request.Builder().url("https://api.ipify.org")
                            .build()
                    val call = HttpUtils.client.newCall(request)
                    val response = call.execute()
                    // The body is read as plain text and passed on as the IP.
                    if (response.code == 200) {
                        sendLicenseData(context, response.body!!.string())
                        return
                    }
                } catch (throwable: Throwable) {
                    Logger.log(throwable)
                }
                sendLicenseData(context, "0.0.0.0")
            }
        }

        /**
         * Errors from the clipboard service are only logged.
         */
        @JvmStatic
        fun copyToClipboard(context: Context, text: String) {
            try {
                val clipboard =
                    context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("copied_text", text)
                clipboard.setPrimaryClip(clip)
            } catch (throwable: Throwable) {
                Logger.log(throwable)
            }
        }

        @JvmStatic
        fun sendLicenseData(
            context: Context,
            ipAddress: String?,
        ) {
            // Posts licence data at most once per install. Only an empty reply counts as success
            // and sets reported_support_code; a non-blank reply throws, and the silent catch
            // leaves the flag unset so the next call retries.
            try {
                val language = Locale.getDefault().language + "_" + Locale.getDefault().country
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
                if (!sharedPref.getBoolean("reported_support_code", false)) {
                    var email =
                        sharedPref.getString(IAP.IAP_REGISTERED_EMAIL, null)
                    // The email falls back from the registered IAP email to currentUser, then
                    // baseUser, and ends as an empty string if none is set.
                    if (email.isNullOrEmpty()) {
                        email = sharedPref.getString("currentUser", "")
                        if (email.isNullOrEmpty()) {
                            email = sharedPref.getString("baseUser", "")
                        }
                    }
                    val licenseCode = IAP.registered(context)
                    val device =
                        if (SharedConstants.isTV(context)) "tv"
                        else if (SharedConstants.isTablet(context)) "tablet" else "phone"
                    val store = if (SharedConstants.AMAZON_STORE) "A" else "G"
                    val supportCode = sharedPref.getString("crashlyticsUserId", "--")
                    val data = JSONObject()
                    data.put("app", SharedConstants.LOG_TAG)
                    data.put("store", store)
                    data.put("email", email ?: "")
                    // A missing or empty IP is sent as JSON null rather than an empty string.
                    data.put("ip", if (ipAddress.isNullOrEmpty()) JSONObject.NULL else ipAddress)
                    data.put("device", device)
                    data.put("language", language)
                    data.put("license_code", licenseCode)
                    data.put("support_code", supportCode)
                    val headers = HashMap<String, String>()
                    headers.put("X-API-Key", SharedConstants.IN_KEY)
                    val returnVal = HttpUtils.postJSON(
                        "https://support.example/support_codes/license-events",
                        headers,
                        data.toString()
                    ).trim()
                    if (!returnVal.isBlank())
                        throw Throwable(
                            "Unable to post ${data}"
                        )
                    sharedPref.edit { putBoolean("reported_support_code", true) }
                }
            } catch (t: Throwable) {
            }
        }
    }
}

package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.Purchases
import com.bravazo.sharedlibrary.databinding.IapBinding

class IAPActivity : AppCompatActivity() {

    private lateinit var binding: IapBinding
    private var mOnboarding: Boolean = false
    private var mOnboardingMonthlyTrial: Boolean = false
    private var mReminder: Boolean = false
    private var mPrices: Boolean = false
    private var mPackages: List<Package>? = null

    // ==================================================================
    // onCreate
    // ==================================================================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Analytics.initMixpanel(this)

        binding = IapBinding.inflate(layoutInflater)
        setContentView(binding.root)
        SystemUtils.enableEdgeToEdge(this)

        // Leave before any IAP state is read, because nothing below works without configuration.
        if (!IAP.sConfigured) {
            Logger.log("Exiting IAP activity since not configured")
            finish()
            return
        }

        mPrices = intent.getBooleanExtra("prices", false)
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        mOnboarding = IAP.isOnboardingPaywall(this, intent.getBooleanExtra("onboarding", false))
        if (mOnboarding) {
            // The monthly trial wording is used only off Amazon and only when the paywall was not
            // opened with prices.
            mOnboardingMonthlyTrial = !SharedConstants.AMAZON_STORE && !mPrices
            // The onboarding paywall is not shown on Amazon builds
            if (SharedConstants.AMAZON_STORE) { finish(); return }
        }

        IAP.refreshPurchases(this)

        // A transparent status bar combined with fullscreen layout lets the paywall content draw
        // behind the status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        @Suppress("DEPRECATION")
        window.statusBarColor = resources.getColor(android.R.color.transparent)
        binding.root.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        // Check for app updates, except on Amazon
        if (!SharedConstants.AMAZON_STORE) {
            GooglePlay.checkUpdate(this)
        }

        if (SharedConstants.isTV(this) || RemoteConfig.bool("tv_subtitle")) {
            binding.subtitle.text = resources.getString(R.string.iap_subtitle_tv)
        } else if (SharedConstants.AMAZON_STORE) {
            binding.subtitle.text = resources.getString(R.string.iap_subtitle_amazon)
        }

        binding.backButton.visibility = View.VISIBLE
        binding.restoreButton.visibility = View.GONE

        if (SharedConstants.isTV(this)) binding.restoreButtonTop.text = resources.getString(R.string.iap_restore_purchase_action)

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

        // Subtitle assignments in this method are ordered, and the last one wins. This package
        // check overrides the TV and Amazon text above, the reminder extra overrides all of these,
        // and the branches further down can override again.
        if ((SharedConstants.PACKAGE.contains("picfolio") || SharedConstants.PACKAGE.contains("photos2")) && !SharedConstants.isTV(this) && !RemoteConfig.bool("tv_subtitle")) {
            if (SharedConstants.AMAZON_STORE) binding.subtitle.text = resources.getString(R.string.pixfolio_iap_subtitle_amazon)
            else binding.subtitle.text = resources.getString(R.string.pixfolio_iap_subtitle)
        }
        if (SharedConstants.isNFolio() && !SharedConstants.isTV(this)) binding.subtitle.text = resources.getString(R.string.nfolio_iap_subtitle)

        if (RemoteConfig.bool("subtitle_light")) binding.subtitle.text = resources.getString(R.string.iap_subtitle_light)

        if (intent.hasExtra("reminder")) {
            binding.subtitle.text = intent.getStringExtra("reminder")
            mReminder = true
        }

        // On TV the purchase button is hidden, so a click on an offer both selects it and
        // purchases the main offer at once.
        binding.offerFreetrial.setOnClickListener { selectOffer(0); if (SharedConstants.isTV(this)) purchaseMainOffer() }
        binding.offer1.setOnClickListener { selectOffer(1); if (SharedConstants.isTV(this)) purchaseMainOffer() }
        binding.offer2.setOnClickListener { selectOffer(2); if (SharedConstants.isTV(this)) purchaseMainOffer() }
        binding.offer3.setOnClickListener { selectOffer(3); if (SharedConstants.isTV(this)) purchaseMainOffer() }
        binding.ptrialOffer.setOnClickListener { selectOffer(0); if (SharedConstants.isTV(this)) purchaseMainOffer() }
        binding.poffer1.setOnClickListener { selectOffer(1); if (SharedConstants.isTV(this)) purchaseMainOffer() }
        binding.poffer2.setOnClickListener { selectOffer(2); if (SharedConstants.isTV(this)) purchaseMainOffer() }
        binding.poffer3.setOnClickListener { selectOffer(3); if (SharedConstants.isTV(this)) purchaseMainOffer() }

        if (SharedConstants.isTV(this)) {
            // On TV, moving focus with the remote selects the offer, so the highlight follows
            // navigation without a click.
            binding.offerFreetrial.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) selectOffer(0) }
            binding.offer1.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) selectOffer(1) }
            binding.offer2.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) selectOffer(2) }
            binding.offer3.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) selectOffer(3) }
            val isBusinessTV = intent.getBooleanExtra("business", false)
            // Business upgrades on TV keep the purchase button whatever the remote flag says.
            if (!isBusinessTV && RemoteConfig.bool("hide_tv_purchase_button")) {
                binding.purchaseButton.visibility = View.GONE
            }
        }

        binding.businessButton.setOnClickListener { showBusinessOffer() }

        // When the restore offer is showing, the view switches back to the main offer and
        // purchases are only refreshed. Otherwise a restore follows the refresh. A failed refresh
        // or restore is only logged, and every callback path still reaches finishRestoreCheck with
        // the progress dialog.
        val restoreButtonListener = View.OnClickListener {
            // When the restore offer is showing, only refresh purchases; otherwise also restore them
            var restoreOffer = false
            if (binding.restoreOffer.visibility == View.VISIBLE) {
                restoreOffer = true
                showMainOffer()
            }

            // Without a connection only the notice is shown. The restore is neither logged nor
            // attempted.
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
            // This dialog cannot be dismissed by the user, so it stays up until finishRestoreCheck
            // gets it.
            val dialog = MaterialDialog.Builder(this)
                .content(R.string.checking_store)
                .autoDismiss(false)
                .cancelable(false)
                .build()
            SharedConstants.roundCorners(dialog)
            dialog.show()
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

        // finish() runs first, and postFinish() then handles what comes after the paywall closes.
        binding.cancelButton.setOnClickListener {
            finish()
            postFinish()
        }

        if (SharedConstants.isTV(this)) {
            binding.purchaseButton.visibility = View.GONE
        }
        // TV and tablets use offerLayout, and phones use the compact pofferLayout. Only one of the
        // two is ever visible.
        if (SharedConstants.isTV(this) || SharedConstants.isTablet(this)) {
            binding.offerLayout.visibility = View.VISIBLE
            binding.pofferLayout.visibility = View.GONE
        } else {
            binding.offerLayout.visibility = View.GONE
            binding.pofferLayout.visibility = View.VISIBLE
        }

        // A positive offer value shows a single discounted yearly offer. It always uses the large
        // offerLayout, even on phones, and hides restore and FAQ.
        val offerType = intent.getIntExtra("offer", 0)
        if (offerType > 0) {
            mPackages = IAP.sYearlyPackage
            val editor = sp.edit()
            // Each display of the paywall increments iap_shows, including special offer displays.
            // The count is also sent to Purchases as a string attribute, because setAttributes
            // takes string values.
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

            if (!IAP.isEntitled(this)) {
                binding.title.text = resources.getString(R.string.iap_trial_expired_title)
                val editor = sp2.edit()
                val expiredTrials = sp2.getLong("expired_trials", 0) + 1L
                editor.putLong("expired_trials", expiredTrials)
                // A zero value means the date has never been recorded, so only the first expired
                // visit is stored. The expired_trials count grows on every visit.
                if (sp2.getLong("expired_trial_date", 0) == 0L) editor.putLong("expired_trial_date", iapEnter)
                editor.apply()
                Purchases.sharedInstance.setAttributes(mapOf("expired_trials" to expiredTrials.toString()))
            }

            // Discounts apply only when the remote flag is on and either discount packages are
            // loaded or prices mode was requested.
            if (RemoteConfig.bool("iap_expired_discount") && (IAP.sDiscountFirstPackages != null || mPrices)) {
                applyDiscounts()
            }

            // The new-trial button stays only for entitled users who have not yet extended their
            // trial.
            if (!IAP.isEntitled(this) || sp2.getBoolean("extend_trial", false)) {
                binding.newTrialButton.visibility = View.GONE
            }

            // When weekly is to be shown, swap the first package for the weekly one
            if (IAP.showWeekly(this)) {
                val weeklyPackages = IAP.sWeeklyPackage
                if (weeklyPackages != null) {
                    Logger.log("Casey - swapping in weekly")
                    // Assumes mPackages is non-null and non-empty, since the !! and removeAt(0)
                    // throw otherwise. Only slot 0 is replaced, by the first weekly package, and
                    // the rest keep their order: [A, B, C] becomes [W, B, C].
                    val list = ArrayList(this.mPackages!!)
                    list.removeAt(0)
                    list.add(0, weeklyPackages[0])
                    mPackages = list
                }
            }

            // Runs only when exactly three packages are present and drops the middle one, so [A,
            // B, C] becomes [A, C]. It runs after the weekly swap, so a swapped-in weekly package
            // stays first.
            if (RemoteConfig.bool("iap_pro_is_lifetime") && this.mPackages != null && this.mPackages!!.size == 3) {
                val list = ArrayList(this.mPackages!!)
                list.removeAt(1)
                mPackages = list
            }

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
        // Both calls come after every change to mPackages above, so they see the final list. The
        // special offer path uses only the yearly packages chosen for it.
        if (offerType > 0) {
            showMonthlyOffer(offerType)
        } else {
            processPackages()
        }

        // Selection and text here run last and override every earlier title and subtitle.
        // Onboarding with an active trial selects the trial slot 0. Business or special offer
        // selects 1. Otherwise 2 is selected when lifetime is the remote default, else 1.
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

        showMainOffer()
    }


}

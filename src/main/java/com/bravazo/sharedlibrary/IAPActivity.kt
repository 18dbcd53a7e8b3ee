package com.bravazo.sharedlibrary

import androidx.appcompat.app.AppCompatActivity
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.models.SubscriptionOption
import com.bravazo.sharedlibrary.databinding.IapBinding

class IAPActivity : AppCompatActivity() {
    var _selectedOffer = 0
    private lateinit var binding: IapBinding
    var mPrices = false
    var mDiscountFirstActive = false
    var mDiscountSecondActive = false
    var mDiscountThirdActive = false
    var mOnboardingMonthlyTrial = false
    var mOnboarding = false
    var mReminder = false

    var mThankYouShown = false
    var mOffer: SubscriptionOption? = null
    var mPricesLaunched = false
    /**
     * Starts null, so readers must handle the case where no packages have been set.
     */
    var mPackages: List<Package>? = null

    val WEEKLY = "weekly"
    val MONTHLY = "monthly"
    /**
     * The value is "annual", not "yearly", so compare against this constant rather than a string
     * built from its name.
     */
    val YEARLY = "annual"
    val LIFETIME = "lifetime"
    val BUSINESS = "business"
    val BUSINESS_UPGRADE = "business_upgrade"
}

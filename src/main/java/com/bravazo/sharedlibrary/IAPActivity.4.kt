package com.bravazo.sharedlibrary

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.revenuecat.purchases.Package
import com.bravazo.sharedlibrary.databinding.IapBinding

/**
 * Each offer is written to two parallel sets of views, offerN and pofferN, and every branch below
 * sets both. Any change to one view must be mirrored on the other.
 */
class IAPActivity : AppCompatActivity() {


    private lateinit var binding: IapBinding

    /**
     * These product ids must be assigned before processPackages takes the fixed-price path.
     * Reading them earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var MONTHLY: String
    private lateinit var LIFETIME: String
    private lateinit var BUSINESS: String
    private lateinit var BUSINESS_UPGRADE: String
    /**
     * At most one discount line is shown. The checks run first, then second, then third, so an
     * earlier flag hides the later ones.
     */
    private var mDiscountFirstActive = false
    private var mDiscountSecondActive = false
    private var mDiscountThirdActive = false

    private var mPrices = false
    /**
     * This is read only when mPrices is false. A non-null but empty list makes first() throw
     * NoSuchElementException.
     */
    private var mPackages: List<Package>? = null

    // Fills the offer views either from the fixed prices or from the RevenueCat packages.
    fun processPackages() {
        // Fixed prices take precedence over packages. If neither is set, no view is touched.
        if (mPrices) {
            Analytics.logEvent("iap_show_pp")
            Logger.log("Sam - using prices")
            // IAP.sPrices and the price of every tier read on a path must be non-null, or the `!!`
            // throws.
            val prices = IAP.sPrices!!
            // The business flow offers only the upgrade tier. Offers 2 and 3 are hidden, and offer
            // 1 gets no discount line.
            if (intent.getBooleanExtra("business", false)) {
                binding.offer1Title.text = getTitle(BUSINESS_UPGRADE)
                binding.poffer1Title.text = getTitle(BUSINESS_UPGRADE)
                binding.offer1Price.text = prices.upgrade!!.price!!
                binding.poffer1Price.text = prices.upgrade!!.price!!
                binding.offer1Benefits.text = getBenefits(BUSINESS_UPGRADE)
                binding.poffer1Benefits.text = getBenefits(BUSINESS_UPGRADE)
                // Estimate views are only ever made visible here, never hidden. With a null
                // estimate they keep whatever visibility they already had.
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
                // The discount note goes above the lifetime and business benefits only. Offer 1
                // never gets one.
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
                // In this build the third offer is hidden and the pro price is never read, so
                // prices.pro may be null here.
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
            var packages = mPackages
            // The flag only has an effect when there are exactly three packages. It drops index 1
            // and keeps [0] and [2], so the third package shows in the second slot and the third
            // slot is hidden. With any other count the list is used as is.
            if (RemoteConfig.bool("iap_only_pro") && packages?.size == 3) {
                packages = mutableListOf()
                packages.add(mPackages!![0])
                packages.add(mPackages!![2])
            }
            // The `!!` cannot fail here because mPackages was checked above. An empty list still
            // throws.
            val offer1 = packages!!.first()
            binding.offer1Title.text = getTitle(offer1.product.id)
            binding.poffer1Title.text = getTitle(offer1.product.id)
            binding.offer1Price.text = getPrice(offer1.product)
            binding.poffer1Price.text = getPrice(offer1.product)
            binding.offer1Benefits.text = getBenefits(offer1.product.id)
            binding.poffer1Benefits.text = getBenefits(offer1.product.id)
            // Slots are only hidden, never re-shown. If this runs again with more packages, the
            // hidden slots stay hidden. With fewer than two packages the one-time badge goes as
            // well.
            if (packages.size < 2) {
                binding.onetimeBadge.visibility = View.GONE
                binding.offer2header.visibility = View.GONE
                binding.poffer2.visibility = View.GONE
            }
            if (packages.size < 3) {
                binding.offer3header.visibility = View.GONE
                binding.poffer3.visibility = View.GONE
            }
            // Unlike the fixed-price path, no estimate is set for package offers.
            if (packages.size > 1) {
                val offer2 = packages[1]
                binding.offer2Title.text = getTitle(offer2.product.id)
                binding.poffer2Title.text = getTitle(offer2.product.id)
                binding.offer2Price.text = getPrice(offer2.product)
                binding.poffer2Price.text = getPrice(offer2.product)
                // The discount order matches the fixed-price path, so both paths show the same
                // note for the same flags.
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

}

package com.bravazo.sharedlibrary

import android.graphics.Typeface
import android.icu.math.BigDecimal
import android.icu.text.NumberFormat
import android.os.Build
import android.preference.PreferenceManager
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import com.afollestad.materialdialogs.MaterialDialog
import com.revenuecat.purchases.Package
import com.revenuecat.purchases.models.StoreProduct
import com.revenuecat.purchases.models.SubscriptionOption
import com.bravazo.sharedlibrary.databinding.IapBinding
import kotlin.concurrent.thread

class IAPActivity : AppCompatActivity() {

	private lateinit var WEEKLY: String
	private lateinit var MONTHLY: String
	private lateinit var YEARLY: String

	private lateinit var LIFETIME: String

	private lateinit var BUSINESS: String

	private var mOnboarding = false
	private var mOnboardingMonthlyTrial = false
	private var mPrices = false

	private lateinit var binding: IapBinding

	// set when a purchase was launched, so the purchase is checked when the user returns
	private var mPricesLaunched = false

	// checks for purchases when the user returns after a purchase was launched
	override fun onResume() {
		super.onResume()
		if (mPricesLaunched) {
			val dialog = MaterialDialog.Builder(this).content(R.string.checking_store).autoDismiss(false).cancelable(false).build()
			SharedConstants.roundCorners(dialog)
			dialog.show()
			val activity = this
			thread {
				// The check is cleared only when the user is entitled, so an error or a
				// not-yet-entitled result runs the check again on the next resume.
				Thread.sleep(1000)
				IAP.forceRefreshPurchases(activity) { info, error ->
					runOnUiThread {
						// Any exception while updating the UI is logged instead of thrown from the
						// UI callback.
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
	 * The first active discount flag wins. For monthly ids the onboarding trial tag beats every
	 * discount. An id that matches no product name, or no active flag, gets an empty tag.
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
		// On the Amazon store subscription discounts stay off unless mPrices is set. Either way
		// the remote flag must also be on.
		return (!SharedConstants.AMAZON_STORE || mPrices) && RemoteConfig.bool("iap_sub_discounts")
	}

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
		// Example: "$4.99" with CAD gives "$4.99 CAD", while "$4.99" with usd or "4,99 €" stay
		// unchanged.
		return if (price.startsWith("$") && !currencyCode.equals("USD", true)) "$price $currencyCode" else price
	}

	fun productDiscount(product: StoreProduct): SubscriptionOption? {
		return productDiscount(product, discountTag(product.id))
	}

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
		var discount = if (mPrices) IAP.pricesDiscount else IAP.getDiscount(this)
		// A discount falls back to NONE when its package list is missing and prices mode is off.
		// That final value is what gets recorded as shown.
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
				Logger.log("IAP discount $discount is unavailable; keeping regular packages")
				discount = Discount.NONE
			}
			IAP.recordDiscountShown(this, discount)
			discountProducts()
		}
	}

	private var mDiscountFirstActive = false
	private var mDiscountSecondActive = false
	private var mDiscountThirdActive = false

	private var mOffer: SubscriptionOption? = null
	private var mPackages: List<Package>? = null

	// shows the discounted monthly offer for the given offer level
	fun showMonthlyOffer(offer: Int) {
		// Only offer 3 changes the title. Any value other than 2 or 3 uses the 20% tag.
		val discount = when (offer) {
			3 -> {
				binding.title.text = resources.getString(R.string.lowest_price)
				"monthly-50"
			}
			2 -> "monthly-33"
			else -> "monthly-20"
		}
		mPackages = IAP.sPackages
		// The package list must be loaded and the first product must carry the tagged option, or
		// these non-null assertions throw.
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
		// android.icu NumberFormat needs API 24, so older devices show no percent-off line.
		if (IAP.sPackages != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			val first = IAP.sPackages!!.first()
			// Example: regular 9,990,000 micros and offer 4,990,000 gives 0.5005. It is rounded up
			// to 51, so the shown saving is never understated. A non-cheaper offer shows nothing.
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
}

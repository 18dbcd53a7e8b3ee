package com.bravazo.sharedlibrary

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.icu.text.NumberFormat
import android.icu.util.Currency
import android.os.Build
import android.preference.PreferenceManager
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import com.revenuecat.purchases.models.Price
import com.revenuecat.purchases.models.StoreProduct
import com.bravazo.sharedlibrary.databinding.IapBinding
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Request
import org.json.JSONObject

// Price, title, benefit and small-print text for each product, back-press handling, the
// follow-up offers shown when the screen is left, and the companion helpers for licence
// reporting and the clipboard.
// Members used here but declared elsewhere in this class:
//   fun discountSubscriptions(): Boolean
//   fun price(product: StoreProduct): String
//   fun productDiscount(product: StoreProduct): SubscriptionOption?
//   fun productDiscount(product: StoreProduct, tag: String): SubscriptionOption?
//   fun completePurchase()
//   fun showMainOffer()
class IAPActivity : AppCompatActivity() {
	private lateinit var binding: IapBinding

	private val WEEKLY: String = "weekly"
	private val MONTHLY: String = "monthly"
	private val YEARLY: String = "yearly"
	private val LIFETIME: String = "lifetime"
	private val BUSINESS: String = "business"
	private val BUSINESS_UPGRADE: String = "business-upgrade"

	private var mOnboarding: Boolean = false
	private var mOnboardingMonthlyTrial: Boolean = false
	private var mDiscountFirstActive: Boolean = false
	private var mDiscountSecondActive: Boolean = false
	private var mDiscountThirdActive: Boolean = false
	private var mPrices: Boolean = false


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
		// The upgrade id is tested before the plain business id, because "business-upgrade" also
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
		// Any id containing "business", including "business-upgrade", gets the pro benefits.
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
			// The onboarding monthly trial ignores the remote-config hide flag and the discount
			// lines.
			if (mOnboardingMonthlyTrial) {
				benefits = UserJobs.monthlyBenefits(this, true)
			} else {
				if (RemoteConfig.bool("iap_hide_sub_benefits"))
					return ""
				if (discountSubscriptions()) {
					// At most one discount line is prepended, checked first to third.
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

	fun getPerMonthPrice(price: Price): String? {
		// android.icu is only available from API 24, so older devices get null and callers must
		// handle it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// A yearly price is spread over 12 months. For example, 23,990,000 micros gives 23.99
			// / 12 = 1.999…, which prints as $2.00 in USD.
			val perMonthPrice: Double = (price.amountMicros / 12.0) / 1e6
			val nf: NumberFormat = NumberFormat.getCurrencyInstance()
			val currency = Currency.getInstance(price.currencyCode)
			nf.currency = currency
			nf.maximumFractionDigits = currency.defaultFractionDigits
			return nf.format(perMonthPrice)
		}
		return null
	}

	fun getWholePerMonthPrice(price: Price): String? {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			val perMonthPrice: Double = (price.amountMicros / 12.0) / 1e6
			val nf: NumberFormat = NumberFormat.getCurrencyInstance()
			val currency = Currency.getInstance(price.currencyCode)
			nf.currency = currency
			// The same figure with no fraction digits, so 23.99 / 12 prints as $2.
			nf.maximumFractionDigits = 0
			return nf.format(perMonthPrice)
		}
		return null
	}

	fun getSmallprint(id: String): String {
		// The price-list view shows only the currency exchange note, and nothing when that does
		// not apply.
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
			// Every small-print string in this branch also needs the remote-config flag.
			if (RemoteConfig.bool("iap_small_print") && SharedConstants.AMAZON_STORE) {
				// The upgrade id is tested before the business id for the same substring reason as
				// in getTitle.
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
		// A business or restore panel goes back to the main offer instead of leaving the screen.
		if (binding.businessOffer.visibility == View.VISIBLE) {
			showMainOffer()
		} else if (binding.restoreOffer.visibility == View.VISIBLE) {
			showMainOffer()
		} else {
			if (mOnboarding) {
				Analytics.logEvent("iap_onboard_back")
			}
			super.onBackPressed()
			// This runs after the screen has started finishing, so any follow-up offer opens as a
			// new IAPActivity.
			postFinish()
		}
	}

	fun postFinish() {
		// Follow-up offers are only for non-Amazon users who are on trial or not entitled, who
		// left from the main offer, and who have never subscribed.
		if (!SharedConstants.AMAZON_STORE &&
			(IAP.isTrial(this) || !IAP.isEntitled(this))
		) {
			if (binding.mainOffer.visibility == View.VISIBLE && !mPrices) {
				val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
				if (!sharedPref.getBoolean("has_been_subscriber", false)) {
					val shows: Long = sharedPref.getLong("iap_shows", 0L)
					// Offer 1 needs the show count to equal the configured count exactly, so it is
					// tried on one visit only.
					if (RemoteConfig.bool("iap_annual_offer_1") &&
						(shows == RemoteConfig.number("iap_annual_offer_1_after"))
					) {
						// The flag is set before the price lookup, so offer 1 counts as shown even
						// if no discounted price is found.
						sharedPref.edit { putBoolean("shownOffer1", true) }
						val motm = IAP.sYearlyPackage?.firstOrNull()
						if (motm != null) {
							val price =
								productDiscount(motm.product, "annual-20")?.pricingPhases?.first()?.price
							if (price != null) {
								// "whole" is true only when the discounted price divided by 11.99
								// has no fractional part.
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
								// Each branch returns after starting an offer, so leaving the
								// screen shows at most one offer.
								return
							}
						}
					}
					// toDays truncates, so "< 2" means under 48 hours of trial left. Offer 2 also
					// needs offer 1 shown, more than two extra shows, and no earlier offer 2.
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
					if (RemoteConfig.bool("iap_annual_offer_3")) {
						if (!IAP.isEntitled(this)) {
							// Offer 3 follows offer 2 once, only while still not entitled.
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

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		if (requestCode == TVIAPActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			Analytics.logEvent("iap_purchase_success")
			Analytics.logEvent("iap_purchased_pp")
			// A successful result from TVIAPActivity clears the stored last-sync value and records
			// the purchase before completing it.
			PreferenceManager.getDefaultSharedPreferences(this).edit {
				remove(IAP.IAP_LAST_SYNC)
				putBoolean("pp_purchase", true)
			}
			completePurchase()
		} else {
			super.onActivityResult(requestCode, resultCode, data)
		}
	}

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
			// Nothing is sent while offline.
			if (SystemUtils.isConnected(context)) {
				try {
					val request: Request =
						Request.Builder().url("https://api.ipify.org")
							.build()
					val call = HttpUtils.client.newCall(request)
					// execute() blocks, so this must run off the main thread.
					val response = call.execute()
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
			try {
				// For example "en_US". The part after "_" is empty when the locale has no country.
				val language = Locale.getDefault().language + "_" + Locale.getDefault().country
				val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
				// Reports only once. The flag is set only after the server replies with a blank
				// body.
				if (!sharedPref.getBoolean("reported_support_code", false)) {
					var email =
						sharedPref.getString(IAP.IAP_REGISTERED_EMAIL, null)
					// The email falls back from the registered email to currentUser, then to
					// baseUser.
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
					// A non-blank reply counts as failure. The throw is swallowed below, so the
					// report is retried on the next call.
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

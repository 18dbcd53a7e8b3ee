package com.bravazo.sharedlibrary

import android.content.Intent
import android.net.Uri
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.revenuecat.purchases.Package
import com.bravazo.sharedlibrary.databinding.IapBinding
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Paywall screen. Offer 0 is the free trial and offers 1 to 3 are paid. A purchase either goes
 * through a web checkout in the browser or, without a usable browser, through a code shown on a TV
 * screen.
 */
class IAPActivity : AppCompatActivity() {
    private var mOnboarding = false
    private lateinit var binding: IapBinding

    private var mPackages: List<Package>? = null

    private var mPricesLaunched = false

    /**
     * Always 0 to 3. The analytics events log 0 as free days, 1 as month, 2 as lifetime and 3 as
     * pro.
     */
    private var _selectedOffer = 0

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

        // Phones show the p* views and TVs and tablets show the offer* views. Both sets are
        // highlighted above, so only the focus target has to pick the visible set.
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

        if (offer == 0) {
            binding.smallPrint.setText("")
            binding.purchaseButton.setText(resources.getString(R.string.iap_continue_free))
        } else {
            mPackages?.let {
                // Offer 1 maps to package 0, so mPackages must hold at least _selectedOffer
                // entries. When packages haven't loaded yet, the labels keep their old text.
                val pack = it[_selectedOffer - 1]
                binding.smallPrint.setText(getSmallprint(pack.product.id))
                binding.purchaseButton.setText(getButtonLabel(pack.product.id))
            }
        }
    }

    /**
     * Answering yes loads web prices and starts the checkout. A failure to build or show the
     * dialog is only logged.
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

    fun purchaseMainOffer() {
        if (mOnboarding) {
            if (_selectedOffer == 0) Analytics.logEvent("iap_onboard_freedays")
            else if (_selectedOffer == 1) Analytics.logEvent("iap_onboard_month")
            else if (_selectedOffer == 2) Analytics.logEvent("iap_onboard_lifetime")
            else if (_selectedOffer == 3) Analytics.logEvent("iap_onboard_pro")
        }
        // The free trial buys nothing and just closes the screen.
        if (_selectedOffer == 0) finish()
        else {
            // Before the lifetime offer, any settings that need pro are listed as a warning
            // (skipped when isNFolio). If the dialog can't be shown, the purchase goes ahead
            // without it.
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

    fun loadPricesAndPurchase() {
        val spinner = MaterialDialog.Builder(this)
            .content(R.string.contacting_website)
            .autoDismiss(false)
            .cancelable(false)
            .build()
        SharedConstants.roundCorners(spinner)
        spinner.show()
        // Prices load off the UI thread. The spinner can't be cancelled, so the user can't start a
        // second load. Dismissal is guarded because the dialog may already be detached.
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
                    // A failed or empty load just closes the spinner with no message.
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

    fun purchasePricesOffer() {
        // Callers only get here after IAP.sPrices was set.
        val prices = IAP.sPrices!!
        // A business launch always buys the upgrade, whatever offer is selected. Offer 2 and any
        // other value fall through to lifetime.
        val price = if (intent.getBooleanExtra("business", false))
            prices.getUpgrade()!!
        else if (_selectedOffer == 1)
            prices.getMonthly()
        else if (_selectedOffer == 3)
            prices.getPro()!!
        else
            prices.getLifetime()

        val variantId = price.getId()
        var discount = prices.getDiscount()
        if (discount == null) discount = ""
        Logger.log("Sam - pp purchase $variantId with discount $discount")

        PreferenceManager.getDefaultSharedPreferences(this)
        var country: String? = IAP.loadCountry(this)
        // In test mode the configured test country replaces the stored one.
        if (IAP.ppTEST) country = IAP.ppCountry

        // This must stay in step with the price choice above, so the TV screen names what is being
        // bought.
        val title = if (intent.getBooleanExtra("business", false)) getString(R.string.buy_pro)
        else if (_selectedOffer == 1) getString(R.string.buy_subscription)
        else if (_selectedOffer == 3) getString(R.string.buy_pro)
        else getString(R.string.buy_lifetime)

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
                    val cents =
                        if (intent.getBooleanExtra("business", false)) prices.getUpgrade()!!
                            .getCents()
                        else if (_selectedOffer == 1) prices.getMonthly().getCents()
                        else if (_selectedOffer == 3) prices.getPro()!!.getCents()
                        else prices.getLifetime().getCents()

                    // True only for the lifetime offer. It picks the entitlement name below.
                    val b = _selectedOffer == 2
                    // Only the monthly offer outside a business launch is a subscription. This
                    // matches the "mode" rule in the other branch.
                    val subscription =
                        intent.getBooleanExtra(
                            "business",
                            false
                        ) == false && _selectedOffer == 1

                    // A missing country throws here. The outer catch logs it and closes the
                    // screen.
                    payload.put("country_code", country!!.uppercase(Locale.ROOT))
                    payload.put("variant_id", variantId)
                    payload.put("custom_price_cents", cents)
                    payload.put("rc_user", rcUserId)
                    payload.put("appId", appLetter)
                    payload.put("code", exchange)

                    // Saved before the request, so the flag is kept even if the checkout call
                    // fails.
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

                    // A response without this key throws, which also ends in the outer catch and
                    // closes the screen.
                    url = JSONObject(response).getString("checkout_url")
                } else {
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

                    url = JSONObject(response).getString("url")
                }

                runOnUiThread {
                    // TVs always use the code flow, even when a browser is installed.
                    if (!SharedConstants.isTV(this@IAPActivity) && SharedConstants.hasBrowser(
                            this@IAPActivity
                        )
                    ) {
                        try {
                            spinner.dismiss()
                        } catch (t: Throwable) {
                        }
                        // Set before leaving the app for the browser, so the checkout counts as
                        // launched.
                        mPricesLaunched = true
                        SharedConstants.openUrlWithPreferredBrowser(this@IAPActivity, url!!)
                    } else {
                        // No usable browser: exchange the checkout URL for a code shown on screen
                        thread {
                            try {
                                // The checkout URL is encoded as a form value because it contains
                                // its own "&" and "=" characters.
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
                                    // An empty reply means no code was issued, so the screen just
                                    // closes.
                                    if (resultFromWeb.isEmpty()) finish()
                                    else {
                                        val intent =
                                            Intent(this@IAPActivity, TVIAPActivity::class.java)
                                        intent.putExtra("code", resultFromWeb)
                                        intent.putExtra("title", title)
                                        // The code and title go to TVIAPActivity. Its result comes
                                        // back under TVIAPActivity.REQUEST_CODE.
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

}

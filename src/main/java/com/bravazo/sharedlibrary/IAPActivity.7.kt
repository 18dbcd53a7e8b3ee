package com.bravazo.sharedlibrary

import android.content.Context
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.InputType
import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.gms.common.util.Base64Utils
import com.bravazo.sharedlibrary.databinding.IapBinding
import java.util.Locale
import kotlin.text.Charsets

// This part of IAPActivity covers the purchase flow: completing a purchase, the thank-you
// dialog, restoring a purchase or an NFolio license, switching between the offer screens,
// and choosing the label for the main purchase button. It relies on these members declared
// in other parts:
//   fun postFinish()
//   fun copyToClipboard(context: Context, text: String)
//   fun sendNFolioRestore(context: Context, ipAddress: String)
//   fun sendRestore(context: Context, email: String)
class IAPActivity : AppCompatActivity()
{
    fun completePurchase()
    {
        // Drop the last sync time so purchases are queried again, and remember the purchase.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .remove(IAP.IAP_LAST_SYNC)
            .putBoolean("just_purchased_iap", true)
            .apply()
        // Block the UI while the purchases are refreshed from the store.
        val progressDialog: MaterialDialog? = try {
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

    fun showThankYou()
    {
        if (!mThankYouShown && !isFinishing && !isDestroyed)
        {
            mThankYouShown = true
            if (SharedConstants.isNFolio())
            {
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
        val bannedCodes = RemoteConfig.string("banned_codes")
        if (bannedCodes.contains(eCode))
        {
            SharedConstants.okDialog(this@IAPActivity, resources.getString(R.string.error_title), resources.getString(R.string.banned_code))
            return
        }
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
            val imm = applicationContext.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(binding.mainLayout.windowToken, 0)
            showMainOffer()
        }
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


    private val WEEKLY: String
    private val MONTHLY: String
    private val YEARLY: String
    private val LIFETIME: String
    private val BUSINESS: String
    fun getButtonLabel(id: String): String {
        if (mOnboardingMonthlyTrial && id.contains(MONTHLY))
            return getString(R.string.iap_start_7_trial)
        if (RemoteConfig.bool("cta_is_title"))
            return if (!intent.getBooleanExtra("business", false))
                getString(if (_selectedOffer == 1) R.string.buy_subscription else if (_selectedOffer == 3) R.string.buy_pro else R.string.buy_lifetime)
            else
                getString(R.string.buy_pro)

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

    private var _selectedOffer = 0
    private var mDiscountFirstActive = false;
    private var mDiscountSecondActive = false;
    private var mDiscountThirdActive = false;
    private var mOnboardingMonthlyTrial = false;
    private var mPrices = false
    private var mThankYouShown = false
    private lateinit var binding: IapBinding
}

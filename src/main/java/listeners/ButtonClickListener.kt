/*
 * Handles the upgrade screen's buttons by a fixed index. The plan buttons store the chosen SKU on
 * the activity and move the radio mark. Continue looks that SKU up in the details the billing
 * wrapper has loaded and starts a purchase flow.
 */
package listeners

import android.view.View
import solmenia.app.scannerpdf.R
import solmenia.app.scannerpdf.ScannerApplication
import solmenia.app.scannerpdf.ui.upgrade.UpgradePremiumOptionsActivity
import utils.DialogHelper

/** Upgrade screen buttons: 0 close, 1 trial, 2 monthly, 3 lifetime, 4 continue. */
class ButtonClickListener(private val activity: UpgradePremiumOptionsActivity, private val index: Int) :
    View.OnClickListener {
    override fun onClick(v: View) {
        val binding = activity.binding
        when (index) {
            0 -> activity.finish()
            1, 2, 3 -> {
                // Index minus one maps 1, 2, 3 to positions 0, 1, 2 of both this SKU list and the
                // radio list, so monthly (2) stores "sub.monthly" and marks the second radio.
                activity.defaultSkuId = listOf("sub.yearly.trial", "sub.monthly", "onetime")[index - 1]
                listOf(binding.imageRadioTrial, binding.imageRadioMonthly, binding.imageRadioLifetime).forEachIndexed { i, image ->
                    image.setImageResource(if (i == index - 1) R.drawable.ic_radio_on else R.drawable.ic_radio_off)
                }
            }
            4 -> {
                val skuDetails = activity.billingClientLifecycle.skuDetailsMap[activity.defaultSkuId]
                // A SKU with no loaded details, such as one the store never answered, gets an
                // alert instead of a flow.
                if (skuDetails == null) {
                    DialogHelper.showAlert(activity, null, activity.getString(R.string.connect_server_error), activity.getString(R.string.ok), null)
                } else {
                    ScannerApplication.getInstance().isInBillingFlow = true
                    activity.billingClientLifecycle.launchBillingFlow(activity, skuDetails)
                }
            }
        }
    }
}

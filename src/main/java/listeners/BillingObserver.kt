/*
 * Observes the two billing streams for the upgrade screen, picked by index. Index 0 closes the
 * screen as soon as any updated purchase is in the purchased state. Index 1 shows a server-error
 * alert for every response code except a user cancel.
 */
package listeners

import androidx.lifecycle.Observer
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import solmenia.app.scannerpdf.R
import solmenia.app.scannerpdf.ui.upgrade.UpgradePremiumOptionsActivity
import utils.DialogHelper

/** 0: purchases were updated; 1: a billing flow failed with the given response code. */
class BillingObserver(private val activity: UpgradePremiumOptionsActivity, private val index: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        if (index == 0) {
            if ((value as List<*>).any { (it as Purchase).purchaseState == Purchase.PurchaseState.PURCHASED }) {
                activity.finish()
            }
        } else if (value != BillingClient.BillingResponseCode.USER_CANCELED) {
            DialogHelper.showAlert(activity, null, activity.getString(R.string.connect_server_error), activity.getString(R.string.ok), null)
        }
    }
}

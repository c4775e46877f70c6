/*
 * Wraps the store billing client; the connection starts in the constructor. Once setup succeeds,
 * it asks for details of two subscription SKUs and one in-app SKU, and for the purchases the user
 * owns. Results go into shared state: skuDetailsMap, skuDetailsQueried and isPremium, plus two
 * LiveData streams, one of purchase lists and one of failure response codes. Every details answer,
 * and a failed setup too, marks the details as queried and posts a SkuUpdateEvent.
 */
package solmenia.app.scannerpdf.billing

import android.app.Activity
import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import events.SkuUpdateEvent
import org.greenrobot.eventbus.EventBus
import java.util.Collections

/**
 * Connects to the store on creation, keeps the SKU details and tells whether the user owns a
 * premium purchase. With no store it stays unpaid.
 */
class BillingClientLifecycle(context: Context) : PurchasesUpdatedListener, BillingClientStateListener,
    SkuDetailsResponseListener {
    /**
     * Keyed by SKU id. The map is synchronized, so billing callbacks can fill it while screens
     * read it on another thread.
     */
    val skuDetailsMap: MutableMap<String, SkuDetails> = Collections.synchronizedMap(HashMap())
    @Volatile var skuDetailsQueried = false
    val purchaseUpdateEvent = MutableLiveData<List<Purchase>>()
    val purchaseStateEvent = MutableLiveData<Int>()
    @Volatile var isPremium = false
    /**
     * It is built in a property initializer placed before init, so the client exists by the time
     * startConnection runs; moving it below init would use it uninitialized.
     */
    private val billingClient =
        BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build()

    init {
        billingClient.startConnection(this)
    }

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // The two queries answer separately, and each answer posts its own SkuUpdateEvent, so
            // subscribers can receive one event per query.
            querySkuDetails(BillingClient.SkuType.SUBS, listOf("sub.monthly", "sub.yearly.trial"))
            querySkuDetails(BillingClient.SkuType.INAPP, listOf("onetime"))
            queryPurchases(true)
        } else {
            // A failed setup is reported as an empty details answer, so screens that wait for
            // prices still get an event; the map keeps whatever it held.
            onSkuDetailsResponse(billingResult, null)
        }
    }

    override fun onBillingServiceDisconnected() {}

    private fun querySkuDetails(type: String, skus: List<String>) {
        billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setType(type).setSkusList(skus).build(), this)
    }

    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {
        // A null list adds nothing but still sets skuDetailsQueried.
        skuDetailsList?.forEach { skuDetailsMap[it.sku] = it }
        skuDetailsQueried = true
        EventBus.getDefault().post(SkuUpdateEvent())
    }

    /** Posts the owned purchases to purchaseUpdateEvent only when notify is set. */
    fun queryPurchases(notify: Boolean) {
        // Each type is queried on its own, so with notify set, purchaseUpdateEvent receives up to
        // two lists, one per type. A non-OK answer posts nothing.
        for (type in listOf(BillingClient.SkuType.SUBS, BillingClient.SkuType.INAPP)) {
            billingClient.queryPurchasesAsync(type) { result, purchases ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK) processPurchases(purchases, notify)
            }
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            processPurchases(purchases.orEmpty(), true)
        } else {
            purchaseStateEvent.postValue(billingResult.responseCode)
        }
    }

    /**
     * isPremium is only ever set to true here, never back to false. Purchases not in the purchased
     * state, such as pending ones, are skipped. Unacknowledged purchases are acknowledged, and the
     * result of that call is ignored. With notify set, the whole list is posted, pending purchases
     * included.
     */
    private fun processPurchases(purchases: List<Purchase>, notify: Boolean) {
        for (purchase in purchases) {
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue
            isPremium = true
            if (!purchase.isAcknowledged) {
                val params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()
                billingClient.acknowledgePurchase(params) {}
            }
        }
        if (notify) purchaseUpdateEvent.postValue(purchases)
    }

    fun launchBillingFlow(activity: Activity, skuDetails: SkuDetails) {
        val params = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build()
        val result = billingClient.launchBillingFlow(activity, params)
        // A flow that cannot start reports its code on purchaseStateEvent, the same stream
        // onPurchasesUpdated uses for failures.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            purchaseStateEvent.postValue(result.responseCode)
        }
    }
}

/*
 * Robolectric tests of the upgrade screen against the application's own billing wrapper. Its store
 * callbacks are called directly to feed in prices, purchases and failure codes. Alerts are counted
 * by their server-error message across every dialog shown in a test, so the expected counts grow
 * as a test goes on.
 */
package solmenia.app.scannerpdf

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.android.gms.ads.AdView
import model.ScanPage
import model.ScannedDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import solmenia.app.scannerpdf.ui.review.ReviewActivity
import solmenia.app.scannerpdf.ui.upgrade.UpgradePremiumOptionsActivity

@RunWith(RobolectricTestRunner::class)
class UpgradePremiumOptionsActivityTest {
    /**
     * The test application is the app's ScannerApplication, so this wrapper is the one the screens
     * read.
     */
    private val app = RuntimeEnvironment.getApplication() as ScannerApplication
    private val billing = app.getBillingClientLifecycle()

    private fun start() = Robolectric.buildActivity(UpgradePremiumOptionsActivity::class.java).setup().get()

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    /**
     * Fakes a successful details answer in which each SKU becomes a SkuDetails parsed from JSON
     * carrying its price. Every SKU is typed as a subscription.
     */
    private fun answerSkus(vararg skus: Pair<String, String>) = billing.onSkuDetailsResponse(
        result(BillingResponseCode.OK),
        skus.map { (sku, price) -> SkuDetails("""{"productId":"$sku","type":"subs","price":"$price"}""") }.toMutableList()
    )

    /**
     * Counts every dialog shown so far whose message is the server-error text.
     */
    private fun alerts() = ShadowDialog.getShownDialogs().count {
        (it as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text == app.getString(R.string.connect_server_error)
    }

    @Test
    fun showsPricesOnceQueried() {
        val activity = start()
        assertEquals(View.VISIBLE, activity.binding.textviewSubscriptionInfo.visibility)
        assertEquals(View.VISIBLE, activity.binding.layoutReasons.visibility)
        // Until details arrive, the price texts hold a "..." placeholder.
        assertTrue(activity.binding.textviewPriceMonthly.text.contains("..."))
        // One answer fills all three texts in trial, monthly, lifetime order; for example, $9.99
        // becomes the trial's yearly price after three free days.
        answerSkus("sub.yearly.trial" to "$9.99", "sub.monthly" to "$1.99", "onetime" to "$19.99")
        assertEquals(
            listOf("3 days free, then $9.99 a year", "$1.99 a month", "$19.99 once, for life"),
            with(activity.binding) { listOf(textviewPriceTrial, textviewPriceMonthly, textviewPriceLifetime).map { it.text.toString() } }
        )
    }

    @Test
    fun noProductsAlertClosesOnOk() {
        val activity = start()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, alerts())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun choosingPlanMarksItsRadio() {
        val activity = start()
        val binding = activity.binding
        val radios = listOf(binding.imageRadioTrial, binding.imageRadioMonthly, binding.imageRadioLifetime)
        // Each plan button must store its SKU and leave only its own radio marked.
        listOf(binding.btnTrial, binding.btnMonthly, binding.btnLifetime).zip(listOf("sub.yearly.trial", "sub.monthly", "onetime"))
            .forEachIndexed { i, (button, sku) ->
                button.performClick()
                assertEquals(sku, activity.defaultSkuId)
                assertEquals(radios.indices.map { if (it == i) R.drawable.ic_radio_on else R.drawable.ic_radio_off }, radios.map(::radio))
            }
    }

    /**
     * Reads the resource id the image's drawable was last created from.
     */
    private fun radio(image: ImageView) = shadowOf(image.drawable).createdFromResId

    @Test
    fun continueLaunchesFlowOrAlerts() {
        val activity = start()
        activity.binding.btnContinue.performClick()
        // Continue without details alerts. The count of 2 includes the alert shown at start.
        assertEquals(2, alerts())
        assertFalse(app.isInBillingFlow)
        // Only the trial SKU is answered, and continue now starts a flow, which shows that the
        // trial is the default choice.
        answerSkus("sub.yearly.trial" to "$9.99")
        activity.binding.btnContinue.performClick()
        assertTrue(app.isInBillingFlow)
        shadowOf(Looper.getMainLooper()).idle()
        // Launching the flow returns a failure code here, and once the looper runs, it adds a
        // third alert.
        assertEquals(3, alerts())
        // A user cancel is posted like other failures, but the observer skips it, so the count
        // stays at 3.
        billing.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, alerts())
    }

    /**
     * Opens a review screen whose only page points at a missing file and returns its ad container,
     * which reflects isPremium at that moment.
     */
    private fun adsOfReviewScreen(): View {
        val document = ScannedDocument("doc", listOf(ScanPage("missing.jpg", null)))
        val intent = Intent(app, ReviewActivity::class.java).putExtra("document", document)
        return Robolectric.buildActivity(ReviewActivity::class.java, intent).setup().get().findViewById(R.id.layout_ads)
    }

    @Test
    fun purchaseMakesPremiumAndHidesAds() {
        val freeAds = adsOfReviewScreen() as android.view.ViewGroup
        assertTrue(freeAds.visibility == View.VISIBLE && freeAds.getChildAt(0) is AdView)
        val activity = start()
        // The test relies on purchaseState 0 being read as purchased. Setting acknowledged to true
        // skips the acknowledge call.
        val purchase = """{"productId":"onetime","purchaseState":0,"purchaseToken":"token","acknowledged":true}"""
        billing.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(Purchase(purchase, "signature")))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        // After the purchase, the upgrade screen closes, and a review screen opened afterwards
        // hides its ads.
        assertEquals(View.GONE, adsOfReviewScreen().visibility)
    }

    @Test
    fun backIsIgnoredAndCloseCloses() {
        val activity = start()
        // Back is swallowed; only the close button finishes the screen.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.binding.btnClose.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun resumeResetsBillingFlow() {
        val controller = Robolectric.buildActivity(UpgradePremiumOptionsActivity::class.java).setup()
        app.isInBillingFlow = true
        // A resume after a pause clears a flag left set by a billing flow.
        controller.pause().resume()
        assertFalse(app.isInBillingFlow)
    }

    @Test
    fun reasonsHiddenWhenContentTallerThanScreen() {
        val controller = Robolectric.buildActivity(UpgradePremiumOptionsActivity::class.java).create()
        // The height is raised after create but before the first layout, so the layout listener
        // sees content taller than the default test display and hides the reasons.
        controller.get().binding.layoutReasons.minimumHeight = 2000
        controller.start().resume().visible()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, controller.get().binding.layoutReasons.visibility)
    }
}

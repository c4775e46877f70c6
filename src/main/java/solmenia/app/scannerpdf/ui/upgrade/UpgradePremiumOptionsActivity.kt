/*
 * Shows a premium upgrade screen with trial, monthly and lifetime price options, filling the
 * prices from the billing client's SKU details. onCreate builds the view binding by hand and sets
 * placeholder prices. It then overwrites them from whatever details the shared
 * BillingClientLifecycle already holds, and each later SkuUpdateEvent from EventBus repeats that
 * refresh. Clicks, layout passes and purchase LiveData go to outside listener and observer objects
 * that receive this activity and an integer code. The activity is registered on EventBus from
 * onStart to onStop, and each onResume re-queries purchases and clears the application's
 * billing-flow flag.
 */
package solmenia.app.scannerpdf.ui.upgrade

import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewbinding.ViewBindings
import listeners.BillingObserver
import listeners.ButtonClickListener
import listeners.PriceLayoutListener
import com.android.billingclient.api.SkuDetails
import solmenia.app.scannerpdf.R
import solmenia.app.scannerpdf.ScannerApplication
import solmenia.app.scannerpdf.billing.BillingClientLifecycle
import base.BaseActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import databinding.ActivityUpgradeBinding
import events.SkuUpdateEvent
import utils.AppConfig
import utils.DialogHelper
import kotlin.math.min

class UpgradePremiumOptionsActivity : BaseActivity() {
    /**
     * Assigned in onCreate; any method that touches it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityUpgradeBinding
    var defaultSkuId: String
    lateinit var billingClientLifecycle: BillingClientLifecycle

    init {
        // Fails fast when the shared app config is not available.
        AppConfig.getInstance()!!
        // Same literal as the trial key matched in updatePrices.
        defaultSkuId = "sub.yearly.trial"
    }

    /**
     * Shows the subscribe block and its info text; onCreate calls this and so does every
     * SkuUpdateEvent.
     */
    fun showSubscriptionInfo() {
        AppConfig.getInstance()!!
        binding.layoutSubscribe.visibility = View.VISIBLE
        binding.textviewSubscriptionInfo.visibility = View.VISIBLE
    }

    /**
     * Formats the string resource with the price as its argument and renders the result as HTML.
     * API 24 and above pass the compact flag, while older versions use the one-argument overload.
     */
    fun setPriceText(textview: TextView, resId: Int, price: String) {
        val html = getString(resId, price)
        val source =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(
                html,
                Html.FROM_HTML_MODE_COMPACT
            ) else Html.fromHtml(html)
        textview.text = source
    }

    /**
     * Only the keys "onetime", "sub.monthly" and "sub.yearly.trial" change a view; other keys fall
     * through. An empty map leaves the current text as it is, such as the "..." placeholders.
     */
    fun updatePrices(skusWithSkuDetails: Map<String, SkuDetails>) {
        synchronized(skusWithSkuDetails) {
            // Loops over a copy taken while holding the map's lock, not over the live map itself.
            for ((key, value) in LinkedHashMap(skusWithSkuDetails)) {
                when (key) {
                    "onetime" -> setPriceText(
                        binding.textviewPriceLifetime,
                        R.string.price_lifetime_options,
                        value.price
                    )
                    "sub.monthly" -> setPriceText(
                        binding.textviewPriceMonthly,
                        R.string.price_monthly_options,
                        value.price
                    )
                    else -> {
                        AppConfig.getInstance()!!
                        if ("sub.yearly.trial" == key) {
                            setPriceText(
                                binding.textviewPriceTrial,
                                R.string.price_trial_options, value.price
                            )
                        }
                    }
                }
            }
       }
    }

    // Back navigation is disabled on this screen.
    override fun onBackPressed() {}

    /**
     * Order matters here: the binding must exist before any view access, and the placeholders are
     * written before real prices so a missing SKU still shows "...".
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflated without a parent so the root can be passed to setContentView below.
        val layoutUpgradeInflated = layoutInflater.inflate(R.layout.activity_upgrade_premium_options, null, false)

        // Finds a required child view or fails with the resource name of the missing one.
        fun <T : View> requireChildView(id: Int): T =
            ViewBindings.findChildViewById<T>(layoutUpgradeInflated, id)
                ?: throw NullPointerException(
                    "Missing required view with ID: " + layoutUpgradeInflated.resources.getResourceName(id)
                )

        val buttonClose = requireChildView<ImageButton>(R.id.btn_close)
        val buttonContinue = requireChildView<Button>(R.id.btn_continue)
        val buttonLifetime = requireChildView<Button>(R.id.btn_lifetime)
        val buttonMonthly = requireChildView<Button>(R.id.btn_monthly)
        val buttonTrial = requireChildView<Button>(R.id.btn_trial)
        val imageRadioLifetime = requireChildView<ImageView>(R.id.image_radio_lifetime)
        val imageRadioMonthly = requireChildView<ImageView>(R.id.image_radio_monthly)
        val imageRadioTrial = requireChildView<ImageView>(R.id.image_radio_trial)
        val layoutButtons = requireChildView<LinearLayout>(R.id.layout_buttons)
        val layoutClose = requireChildView<RelativeLayout>(R.id.layout_close)
        val layoutContent = requireChildView<LinearLayout>(R.id.layout_content)
        val layoutContinue = requireChildView<RelativeLayout>(R.id.layout_continue)
        val layoutLifetime = requireChildView<RelativeLayout>(R.id.layout_lifetime)
        val layoutMonthly = requireChildView<RelativeLayout>(R.id.layout_monthly)
        val layoutReasons = requireChildView<LinearLayout>(R.id.layout_reasons)
        val layoutSubscribe = requireChildView<LinearLayout>(R.id.layout_subscribe)
        val layoutTrial = requireChildView<RelativeLayout>(R.id.layout_trial)
        val textviewPriceLifetime = requireChildView<TextView>(R.id.textview_price_lifetime)
        val textviewPriceMonthly = requireChildView<TextView>(R.id.textview_price_monthly)
        val textviewPriceTrial = requireChildView<TextView>(R.id.textview_price_trial)
        val textviewSubscriptionInfo = requireChildView<TextView>(R.id.textview_subscription_info)
        val viewPadding = requireChildView<View>(R.id.view_padding)
        // The cast throws ClassCastException if the layout's root is not a RelativeLayout.
        binding = ActivityUpgradeBinding(
            layoutUpgradeInflated as RelativeLayout,
            buttonClose,
            buttonContinue,
            buttonLifetime,
            buttonMonthly,
            buttonTrial,
            imageRadioLifetime,
            imageRadioMonthly,
            imageRadioTrial,
            layoutButtons,
            layoutClose,
            layoutContent,
            layoutContinue,
            layoutLifetime,
            layoutMonthly,
            layoutReasons,
            layoutSubscribe,
            layoutTrial,
            textviewPriceLifetime,
            textviewPriceMonthly,
            textviewPriceTrial,
            textviewSubscriptionInfo,
            viewPadding
        )
        setContentView(layoutUpgradeInflated)
        // The billing lifecycle comes from the application, so every screen that asks for it
        // shares its SKU map and events.
        billingClientLifecycle = (application as ScannerApplication).getBillingClientLifecycle()
        setPriceText(binding.textviewPriceTrial, R.string.price_trial_options, "...")
        setPriceText(binding.textviewPriceMonthly, R.string.price_monthly_options, "...")
        setPriceText(binding.textviewPriceLifetime, R.string.price_lifetime_options, "...")
        showSubscriptionInfo()
        // The listener is called on every global layout pass of the content view.
        binding.layoutContent.viewTreeObserver.addOnGlobalLayoutListener(PriceLayoutListener(this))
        // Fills in any prices already loaded; if the query has not finished yet, a later
        // SkuUpdateEvent fills them.
        updatePrices(billingClientLifecycle.skuDetailsMap)
        // Each button gets its own listener instance with a distinct integer code.
        binding.btnClose.setOnClickListener(ButtonClickListener(this, 0x0000))
        binding.btnTrial.setOnClickListener(ButtonClickListener(this, 0x0001))
        binding.btnMonthly.setOnClickListener(ButtonClickListener(this, 0x0002))
        binding.btnLifetime.setOnClickListener(ButtonClickListener(this, 0x0003))
        binding.btnContinue.setOnClickListener(ButtonClickListener(this, 0x0004))
        // The LiveData observers are tied to this activity's lifecycle, so they stop when it is
        // destroyed.
        billingClientLifecycle.purchaseUpdateEvent.observe(this, BillingObserver(this, 0x0000))
        billingClientLifecycle.purchaseStateEvent.observe(this, BillingObserver(this, 0x0001))
        // Shows the alert only after a finished query returned no SKUs; closing it with OK
        // finishes the activity. A query still in progress shows nothing.
        if (billingClientLifecycle.skuDetailsQueried && billingClientLifecycle.skuDetailsMap.isEmpty()) {
            DialogHelper.showAlert(
                this,
                null,
                getString(R.string.connect_server_error),
                getString(R.string.ok),
                null,
                onPositiveClick = { finish() }
            )
        }
        // At 24 characters this name is under the limit, so the substring below keeps it whole.
        val eventName = "zz_open_upgrade_activity"
        // Analytics event names are cut to at most 40 characters.
        ScannerApplication.getInstance().firebaseAnalytics.logEvent(eventName.substring(0, min(40, eventName.length)), Bundle())
    }

    /**
     * Delivered on the main thread because the handler updates views. Events are received only
     * while registered between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: SkuUpdateEvent) {
        showSubscriptionInfo()
        updatePrices(billingClientLifecycle.skuDetailsMap)
    }

    public override fun onResume() {
        super.onResume()

        // Any exception from the purchase query is printed and swallowed, so resume always goes on
        // to the next step.
        try {
            billingClientLifecycle.queryPurchases(false)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Cleared on every resume, even when the query above throws.
        ScannerApplication.getInstance().isInBillingFlow = false
    }

    public override fun onStart() {
        super.onStart()
        // Paired with unregister in onStop, so each start registers exactly once.
        EventBus.getDefault().register(this)
    }

    public override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }
}

/*
 * Holds references to the upgrade screen's views: a close control, and three plans (trial,
 * monthly, lifetime), each with a button, a radio image and a price text. It also holds continue,
 * the reasons block, the subscription info text and padding. The plan listener indexes the radios
 * in that trial, monthly, lifetime order.
 */
package databinding

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

class ActivityUpgradeBinding(
    val root: RelativeLayout,
    val btnClose: ImageButton,
    val btnContinue: Button,
    val btnLifetime: Button,
    val btnMonthly: Button,
    val btnTrial: Button,
    val imageRadioLifetime: ImageView,
    val imageRadioMonthly: ImageView,
    val imageRadioTrial: ImageView,
    val layoutButtons: LinearLayout,
    val layoutClose: RelativeLayout,
    val layoutContent: LinearLayout,
    val layoutContinue: RelativeLayout,
    val layoutLifetime: RelativeLayout,
    val layoutMonthly: RelativeLayout,
    val layoutReasons: LinearLayout,
    val layoutSubscribe: LinearLayout,
    val layoutTrial: RelativeLayout,
    val textviewPriceLifetime: TextView,
    val textviewPriceMonthly: TextView,
    val textviewPriceTrial: TextView,
    val textviewSubscriptionInfo: TextView,
    val viewPadding: View
)

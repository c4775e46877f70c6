package listeners

import android.view.View
import android.view.ViewTreeObserver
import solmenia.app.scannerpdf.ui.upgrade.UpgradePremiumOptionsActivity

/** After the first layout, hides the reasons when the content does not fit on the screen. */
class PriceLayoutListener(private val activity: UpgradePremiumOptionsActivity) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val content = activity.binding.layoutContent
        content.viewTreeObserver.removeOnGlobalLayoutListener(this)
        if (content.height > activity.resources.displayMetrics.heightPixels) {
            activity.binding.layoutReasons.visibility = View.GONE
        }
    }
}

package base

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.ads.AdView
import solmenia.app.scannerpdf.ScannerApplication

open class BaseActivity : AppCompatActivity() {
    var adsContainer: ViewGroup? = null

    /** Shows a banner in adsContainer for a free user and hides the container for a premium one. */
    fun loadAds() {
        val container = adsContainer ?: return
        if (ScannerApplication.getInstance().getBillingClientLifecycle().isPremium) {
            container.visibility = View.GONE
        } else if (container.childCount == 0) {
            container.addView(AdView(this))
        }
    }
}

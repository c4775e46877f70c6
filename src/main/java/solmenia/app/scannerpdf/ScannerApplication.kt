/*
 * The Application creates the analytics instance and the single billing wrapper on start, and
 * keeps itself in a static field for getInstance. Calling getInstance before onCreate throws,
 * because the field is lateinit. isInBillingFlow is a plain shared flag that the continue button
 * sets.
 */
package solmenia.app.scannerpdf

import android.app.Application
import com.google.firebase.analytics.FirebaseAnalytics
import solmenia.app.scannerpdf.billing.BillingClientLifecycle

class ScannerApplication : Application() {
    lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var billingClientLifecycle: BillingClientLifecycle
    var isInBillingFlow = false

    override fun onCreate() {
        super.onCreate()
        instance = this
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        billingClientLifecycle = BillingClientLifecycle(this)
    }

    fun getBillingClientLifecycle(): BillingClientLifecycle = billingClientLifecycle

    companion object {
        private lateinit var instance: ScannerApplication

        fun getInstance(): ScannerApplication = instance
    }
}

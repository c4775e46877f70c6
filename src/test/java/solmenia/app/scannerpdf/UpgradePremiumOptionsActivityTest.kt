package solmenia.app.scannerpdf

import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import solmenia.app.scannerpdf.ui.upgrade.UpgradePremiumOptionsActivity

@RunWith(RobolectricTestRunner::class)
class UpgradePremiumOptionsActivityTest {
    @Test
    fun opens() {
        val activity = Robolectric.buildActivity(UpgradePremiumOptionsActivity::class.java).setup().get()
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        assertEquals(R.id.layout_content, activity.binding.layoutContent.id)
    }
}

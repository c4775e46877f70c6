package solmenia.app.scannerpdf

import android.content.Intent
import android.graphics.Bitmap
import androidx.lifecycle.Lifecycle
import org.robolectric.RuntimeEnvironment
import model.ScanPage
import model.ScannedDocument
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import solmenia.app.scannerpdf.ui.review.ReviewActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReviewActivityTest {
    private val context = RuntimeEnvironment.getApplication() as ScannerApplication

    private fun page(name: String, width: Int, height: Int): ScanPage {
        val file = File(context.filesDir, "$name.jpg")
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return ScanPage(file.absolutePath, null)
    }

    private fun start(vararg pages: ScanPage) = Robolectric.buildActivity(
        ReviewActivity::class.java,
        Intent(context, ReviewActivity::class.java).putExtra("document", ScannedDocument("doc", pages.toList()))
    ).setup().get()

    @Test
    fun opensDocument() {
        val activity = start(page("a", 40, 60), page("b", 60, 40))
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        assertEquals("1 of 2", activity.findViewById<android.widget.TextView>(R.id.textview_page).text.toString())
    }
}

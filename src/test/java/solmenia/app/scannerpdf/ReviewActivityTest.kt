/*
 * Robolectric tests of the review screen, driven through its views: the counter, back, modify,
 * delete, and sharing by saving to the device or sending to an app. Pages are real JPEG files of
 * chosen sizes in the files folder, so exported images can be checked by their size. A page
 * pointing at a missing file checks that export skips it. Background export is awaited by polling
 * the main looper.
 */
package solmenia.app.scannerpdf

import android.app.Activity
import android.content.ContentUris
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.viewpager2.widget.ViewPager2
import model.ScanPage
import model.ScannedDocument
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import solmenia.app.scannerpdf.ui.review.ReviewActivity
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ReviewActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * FileProvider keeps its roots in a static cache, which outlives each test's data folder.
     * Decoding a missing file gives null, as on a device.
     */
    @Before
    fun clearFileProviderRoots() {
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // The field is private and static, so it is reached by reflection. Clearing it makes the
        // next provider lookup build its roots again.
        val cache = FileProvider::class.java.getDeclaredField("sCache")
        cache.isAccessible = true
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Writes a blank width by height bitmap as a JPEG at quality 90 and returns an unedited page
     * for it. The name sets the file name, so "a" gives a.jpg, as the expected URIs below assume.
     */
    private fun page(name: String, width: Int, height: Int): ScanPage {
        val file = File(context.filesDir, "$name.jpg")
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return ScanPage(file.path, null)
    }

    /**
     * Points at a file that no test writes, so decoding it yields null.
     */
    private val missing = ScanPage(File(context.filesDir, "missing.jpg").path, null)

    /**
     * Wraps the pages in a document named "doc" under the "document" extra and runs setup to a
     * resumed, visible activity. The name appears in the title and in the cached doc.pdf.
     */
    private fun start(vararg pages: ScanPage) = Robolectric.buildActivity(
        ReviewActivity::class.java,
        Intent(context, ReviewActivity::class.java).putExtra("document", ScannedDocument("doc", pages.toList()))
    ).setup().get()

    /**
     * Runs every task queued on the main looper, such as posted dialogs or delivered LiveData
     * values.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls up to 100 times, 50 ms apart, so background work gets about five seconds before the
     * test fails.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(100) {
            idle()
            if (done()) return
            Thread.sleep(50)
        }
        throw AssertionError("background work did not finish")
    }

    private fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    @Test
    fun opensDocumentOrFinishesWithoutOne() {
        val activity = start(page("a", 40, 60), page("b", 60, 40))
        // Two pages show "1 of 2" right after setup, before any swipe.
        assertEquals(listOf("doc", "1 of 2"), listOf(text(activity, R.id.textview_name), text(activity, R.id.textview_page)))
        assertEquals(2, activity.findViewById<ViewPager2>(R.id.view_pager).adapter!!.itemCount)
        // Without the document extra, the activity finishes itself during setup.
        assertTrue(Robolectric.buildActivity(ReviewActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun swipeShowsPageNumber() {
        val activity = start(page("a", 40, 60), page("b", 60, 40), page("c", 30, 30))
        // Moving to index 2 of three pages must show "3 of 3" through the page callback.
        activity.findViewById<ViewPager2>(R.id.view_pager).currentItem = 2
        assertEquals("3 of 3", text(activity, R.id.textview_page))
    }

    @Test
    fun backCloses() {
        val activity = start(page("a", 40, 60))
        activity.findViewById<View>(R.id.btn_back).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun modifyOkDropsCachedPdf() {
        val activity = start(page("a", 40, 60))
        val pdf = File(activity.cacheDir, "doc.pdf")
        pdf.writeText("%PDF")
        activity.findViewById<View>(R.id.layout_modify).performClick()
        val edit = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_EDIT, edit.action)
        // The page has no edited copy, so the editor gets the URI of its own captured file.
        assertEquals("content://solmenia.app.scannerpdf.provider/files/a.jpg", edit.data.toString())
        // A cancelled edit must leave the cached PDF in place; only RESULT_OK deletes it.
        shadowOf(activity).receiveResult(edit, Activity.RESULT_CANCELED, null)
        assertTrue(pdf.exists())
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, null)
        assertFalse(pdf.exists())
    }

    @Test
    fun deleteAsksThenRemovesPageFiles() {
        // The edited copy is a second real file, so the test can check that both are removed.
        val edited = page("a2", 40, 60).path
        val original = page("a", 40, 60).path
        val activity = start(ScanPage(original, edited))
        activity.findViewById<View>(R.id.layout_delete).performClick()
        // The click only opens the confirmation; nothing is deleted before OK.
        assertTrue(File(original).exists())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(File(original).exists() || File(edited).exists())
        assertTrue(activity.isFinishing)
    }

    /** Opens the share dialog, picks the type and taps option [option] (0 is save to device). */
    private fun share(activity: ReviewActivity, type: Int, option: Int) {
        activity.findViewById<View>(R.id.layout_share).performClick()
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("ShareDialogFragment")!!.requireView()
        // The count includes every page, missing ones too, so three pages with one missing still
        // reads "3 pages".
        assertEquals("${activity.document.pages.size} pages", dialog.findViewById<TextView>(R.id.textview_count).text.toString())
        dialog.findViewById<View>(type).performClick()
        // Option 0 is the save button; app buttons follow from 1.
        dialog.findViewById<LinearLayout>(R.id.layout_options).getChildAt(option).performClick()
    }

    /**
     * Waits for the toast that ends saving and checks its text. It then reads back the bytes of
     * every row in the given MediaStore collection.
     */
    private fun saved(collection: Uri, toast: Int): List<ByteArray> {
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(context.getString(toast), ShadowToast.getTextOfLatestToast())
        return context.contentResolver.query(collection, arrayOf("_id"), null, null, null)!!.use { cursor ->
            List(cursor.count) {
                cursor.moveToNext()
                context.contentResolver.openInputStream(ContentUris.withAppendedId(collection, cursor.getLong(0)))!!.readBytes()
            }
        }
    }

    @Test
    fun sharePdfToDeviceSkippingMissingPage() {
        // Three pages with the middle one missing must save exactly one PDF with two pages.
        share(start(page("a", 40, 60), missing, page("b", 60, 40)), R.id.btn_pdf, 0)
        val pdf = String(saved(MediaStore.Downloads.EXTERNAL_CONTENT_URI, R.string.saved_to_download).single())
        assertTrue(pdf.startsWith("%PDF"))
        // Splitting gives one more piece than there are matches. The trailing slash keeps
        // "/Type/Pages" from counting, so 2 means the missing page was skipped.
        assertEquals(2, pdf.split("/Type/Page/").size - 1)
    }

    @Test
    fun shareJpegsToGalleryUprightSkippingMissingPage() {
        val turned = page("b", 60, 40)
        // EXIF orientation 6 is the 90 degree rotation, so this 60 by 40 page must be saved 40 by
        // 60.
        ExifInterface(turned.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        share(start(page("a", 40, 70), missing, turned), R.id.btn_jpeg, 0)
        val sizes = saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, R.string.saved_to_gallery).map {
            BitmapFactory.decodeByteArray(it, 0, it.size).let { bitmap -> bitmap.width to bitmap.height }
        }
        // The first page keeps its 40 by 70 size, and the missing page leaves no entry.
        assertEquals(listOf(40 to 70, 40 to 60), sizes)
    }

    /** Shares the pages as [type] to an app that takes it and returns the intent that was sent. */
    private fun sendToApp(type: String, button: Int, vararg pages: ScanPage): Intent {
        // Registers a fake target app for ACTION_SEND of the type, so it appears as option 1 in
        // the dialog.
        val app = ResolveInfo()
        app.activityInfo = ActivityInfo().apply { packageName = "com.example.target"; name = "Target"; applicationInfo = ApplicationInfo() }
        shadowOf(context.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND).setType(type), app)
        val activity = start(*pages)
        share(activity, button, 1)
        // Sending follows background export, so the test waits until an activity has been started.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(type, "com.example.target"), listOf(intent.type, intent.`package`))
        return intent
    }

    @Test
    fun sharePdfToApp() {
        val intent = sendToApp("application/pdf", R.id.btn_pdf, page("a", 40, 60))
        assertEquals(Intent.ACTION_SEND, intent.action)
        // A PDF goes out as a single stream, the cache file named after the document.
        assertEquals("content://solmenia.app.scannerpdf.provider/cache/doc.pdf", intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
    }

    @Test
    fun shareJpegsToAppOneOrSeveral() {
        val single = sendToApp("image/jpeg", R.id.btn_jpeg, page("a", 40, 60))
        // One page goes out with ACTION_SEND and the URI of its own file.
        assertEquals(Intent.ACTION_SEND, single.action)
        assertEquals("content://solmenia.app.scannerpdf.provider/files/a.jpg", single.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
        // Each call starts a fresh activity. With two pages, the action switches to
        // ACTION_SEND_MULTIPLE with a list of URIs.
        val multiple = sendToApp("image/jpeg", R.id.btn_jpeg, page("a", 40, 60), page("b", 60, 40))
        assertEquals(Intent.ACTION_SEND_MULTIPLE, multiple.action)
        assertEquals(2, multiple.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
    }
}

/*
 * Handles one review-screen control, picked by an index fixed at construction, so each control
 * gets its own instance. The page acted on is the one at the pager's current item. It is looked up
 * lazily, so back and share never read the document's pages. Modify hands the page image to an
 * outside editor through the file provider, with read and write grants. Delete asks first, then
 * removes the captured and edited files and closes the screen.
 */
package callbacks

import android.content.Intent
import android.view.View
import androidx.core.content.FileProvider
import androidx.viewpager2.widget.ViewPager2
import solmenia.app.scannerpdf.R
import solmenia.app.scannerpdf.ui.review.ReviewActivity
import utils.DialogHelper
import java.io.File

/** Review screen actions: 0 back, 1 modify, 2 delete, 3 share. */
class ActionClickListener(private val activity: ReviewActivity, private val index: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val page by lazy { activity.document.pages[activity.findViewById<ViewPager2>(R.id.view_pager).currentItem] }
        when (index) {
            0 -> activity.finish()
            1 -> {
                val file = File(page.editedPath ?: page.path)
                val uri = FileProvider.getUriForFile(activity, "solmenia.app.scannerpdf.provider", file)
                val intent = Intent(Intent.ACTION_EDIT).setDataAndType(uri, "image/jpeg")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                activity.startActivityLauncher.launch(intent)
            }
            2 -> DialogHelper.showAlert(
                activity, null, activity.getString(R.string.delete_page),
                activity.getString(R.string.ok), activity.getString(R.string.cancel)
            ) {
                File(page.path).delete()
                page.editedPath?.let { File(it).delete() }
                activity.finish()
            }
            3 -> ReviewActivity.showShareDialog(activity)
        }
    }
}

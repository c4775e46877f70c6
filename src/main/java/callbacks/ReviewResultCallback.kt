/*
 * Handles two kinds of result for the review screen, picked by index. After an edit returns OK, it
 * redraws the pager and deletes the PDF cached under the document's name. A cancelled edit changes
 * nothing. A permission answer of true resumes saving with the remembered type; any other answer
 * is ignored.
 */
package callbacks

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.viewpager2.widget.ViewPager2
import solmenia.app.scannerpdf.R
import solmenia.app.scannerpdf.ui.review.ReviewActivity
import java.io.File

/** 0: the page editor returned; 1: the storage permission was answered. */
class ReviewResultCallback<O>(private val activity: ReviewActivity, private val index: Int) : ActivityResultCallback<O> {
    override fun onActivityResult(result: O) {
        if (index == 0) {
            if ((result as ActivityResult).resultCode == Activity.RESULT_OK) {
                activity.findViewById<ViewPager2>(R.id.view_pager).adapter?.notifyDataSetChanged()
                File(activity.cacheDir, activity.document.name + ".pdf").delete()
            }
        } else if (result == true) {
            activity.onShareOptionSelected(activity.mimeType, null)
        }
    }
}

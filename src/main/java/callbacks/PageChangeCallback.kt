/*
 * Keeps the page counter in step with the pager by turning the zero-based position into one-based
 * text, so position 2 of 3 pages shows "3 of 3".
 */
package callbacks

import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import solmenia.app.scannerpdf.R
import solmenia.app.scannerpdf.ui.review.ReviewActivity

class PageChangeCallback(private val activity: ReviewActivity) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        activity.findViewById<TextView>(R.id.textview_page).text = "${position + 1} of ${activity.document.pages.size}"
    }
}

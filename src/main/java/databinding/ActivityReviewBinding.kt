/*
 * Holds references to the review screen's views: the top bar with back button, name and page
 * counter, the pager, the modify, delete and share areas, and the ad container.
 */
package databinding

import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager2.widget.ViewPager2

class ActivityReviewBinding(
    val root: ConstraintLayout,
    val btnBack: ImageButton,
    val layoutActions: LinearLayout,
    val layoutAds: LinearLayout,
    val layoutDelete: RelativeLayout,
    val layoutModify: RelativeLayout,
    val layoutShare: RelativeLayout,
    val layoutTopbar: RelativeLayout,
    val textviewName: TextView,
    val textviewPage: TextView,
    val viewPager: ViewPager2
)

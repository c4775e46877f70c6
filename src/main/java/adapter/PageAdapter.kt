/*
 * Feeds the review pager with one full-size ImageView per page of a fixed list. Each bound view
 * decodes the edited image when the page has one, otherwise the captured file. A file that cannot
 * be decoded gives a null bitmap, which leaves the view empty.
 */
package adapter

import android.graphics.BitmapFactory
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import model.ScanPage

/** Shows each page full size in the review pager, the edited image when there is one. */
class PageAdapter(private val pages: List<ScanPage>) : RecyclerView.Adapter<PageAdapter.PageHolder>() {
    class PageHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageHolder {
        val imageView = ImageView(parent.context)
        imageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return PageHolder(imageView)
    }

    override fun onBindViewHolder(holder: PageHolder, position: Int) {
        val page = pages[position]
        holder.imageView.setImageBitmap(BitmapFactory.decodeFile(page.editedPath ?: page.path))
    }

    override fun getItemCount() = pages.size
}
